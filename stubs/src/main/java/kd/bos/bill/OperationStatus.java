// Stand-in for the host platform: the status a bill page is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    VIEW
}
