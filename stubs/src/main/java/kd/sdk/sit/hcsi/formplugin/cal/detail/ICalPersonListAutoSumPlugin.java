// Stand-in for the host platform's extension SDK: extension point deciding whether the calculation
// person list sums its columns.
package kd.sdk.sit.hcsi.formplugin.cal.detail;

public interface ICalPersonListAutoSumPlugin {
    boolean isAutoSum();
}
