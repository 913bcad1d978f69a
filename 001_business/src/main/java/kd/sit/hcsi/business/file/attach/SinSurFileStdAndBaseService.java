/*
 * Declares one save operation taking a parameter service and raw maps, returning a result map.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.List;
import java.util.Map;

public interface SinSurFileStdAndBaseService {
    Map<String, Object> saveSinSurFileStdAndBases(SinSurFileBaseParamService paramService, List<Map<String, Object>> params);
}
