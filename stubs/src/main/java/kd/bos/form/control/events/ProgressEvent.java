// Stand-in for the host platform: a progress bar asks its listeners for the progress (0..100).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private Integer progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    /** The progress a listener set, or null. */
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
