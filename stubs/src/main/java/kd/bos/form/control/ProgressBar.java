// Stand-in for the host platform: a progress bar. Once started, the platform polls it (after each
// command of the start) until it is stopped; each poll asks the listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import stubs.platform.Output;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of a started bar: the listeners set the progress, which is shown. */
    public void poll() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        if (event.getProgress() != null) {
            percent = event.getProgress();
        }
        Output.add("progress " + getKey() + ": " + percent + "%");
    }
}
