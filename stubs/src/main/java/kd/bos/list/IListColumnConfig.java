// Stand-in for the host platform: the field a list column shows.
package kd.bos.list;

public interface IListColumnConfig {
    String getListFieldKey();
}
