// Stand-in for the host platform: hears a progress bar's polls (the platform's spelling).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
