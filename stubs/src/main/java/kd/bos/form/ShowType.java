// Stand-in for the host platform: how a page is shown (InCurrentForm replaces the current page).
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InCurrentForm
}
