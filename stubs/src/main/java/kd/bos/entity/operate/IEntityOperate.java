// Stand-in for the host platform: an operation on an entity, run from a page.
package kd.bos.entity.operate;

public interface IEntityOperate {
    /** Whether the list is left as it is after the operation (else it is refreshed). */
    void setCancelRefresh(boolean cancelRefresh);
}
