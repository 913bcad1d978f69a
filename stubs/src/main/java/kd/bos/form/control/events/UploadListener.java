// Stand-in for the host platform: hears the uploads of a control.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent event);
}
