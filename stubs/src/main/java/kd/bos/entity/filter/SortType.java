// Stand-in for the host platform: how a list column may be sorted.
package kd.bos.entity.filter;

public enum SortType {
    ASC,
    DESC,
    NotOrder
}
