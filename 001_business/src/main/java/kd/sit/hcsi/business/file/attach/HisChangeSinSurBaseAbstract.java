/*
 * Runs the historical welfare-type change through the inherited invokeOp flow and turns the
 * collected failures into the reply map. hisChangeSinSurBases stores the parameter service before
 * invokeOp, and dealResult builds one result row per failed file base, answering "success" only
 * when nothing failed.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 历史险种变更
 */
public abstract class HisChangeSinSurBaseAbstract extends SinSurFileBaseAbstract implements HisChangeSinSurBaseService {
  /**
   * 功能描述: 历史险种变更
   *
   * @param sinSurFileBaseParamService 参数处理接口
   * @param params                     参数
   * @return 结果
   */
  @Override
  public Map<String, Object> hisChangeSinSurBases(SinSurFileBaseParamService sinSurFileBaseParamService,
                                                  List<Map<String, Object>> params) {
    // The inherited field is assigned first so it is already set whenever invokeOp runs.
    this.sinSurFileBaseParamService = sinSurFileBaseParamService;
    return invokeOp(params);
  }

  /**
   * 包装最终结果
   *
   * @param totalParam 参数
   * @return 结果
   */
  @Override
  protected Map<String, Object> dealResult(int totalParam) {
    // totalParam only sizes the list; rows come only from failures, so with no failures the reply
    // carries an empty list and the message "success".
    List<FailSinSurFileBase> failSinSurFileBases = sinSurFileBaseResult.getFailSinSurFileBases();
    List<Map<Object, Object>> results = new ArrayList<>(totalParam);
    if (CollectionUtils.isNotEmpty(failSinSurFileBases)) {
      for (FailSinSurFileBase failSinSurFileBase : failSinSurFileBases) {
        Map<Object, Object> result = new HashMap<>(16);
        // Each file base built by the Excel converter holds exactly one SinSurBase, so the first
        // one identifies the failed row; dataIndex is its row index as text.
        SinSurBase sinSurBase = failSinSurFileBase.getSinSurFileBase().getSinSurBases().get(0);
        result.put("uniqueCode", sinSurBase.getUniqueCode());
        result.put("message", failSinSurFileBase.getErrorMsg());
        result.put("errorCode", failSinSurFileBase.getErrorCode());
        result.put("fileNumber", sinSurBase.getSinSurFileNumber());
        result.put("dataIndex", String.valueOf(sinSurBase.getRowIndex()));
        results.add(result);
      }
      // Inside this branch the failure list is non-empty, so the message is "fail"; the first
      // argument is true in both returns, so callers tell failures apart only by the message and
      // the rows.
      return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(),
              CollectionUtils.isEmpty(failSinSurFileBases) ? "success" : "fail", results);
    }
    return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
  }
}
