// Stand-in for the host platform: the user's answer to a confirm box (OK or Yes gives Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
