/*
 * Empty interface with no members; implementing it adds no methods.
 */
package kd.sit.hcsi.business.file.attach;

public interface SinSurFileBaseExcelService {
}
