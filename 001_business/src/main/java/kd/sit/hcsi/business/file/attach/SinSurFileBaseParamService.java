package kd.sit.hcsi.business.file.attach;

import java.util.List;
import java.util.Map;

/**
 * Description: 参保档案基础模块参数校验service接口
 */
public interface SinSurFileBaseParamService {

    /**
     * 将API入参转化为参保基数信息
     * @param paramMaps API入参
     * @return 转化后的参保基数信息
     */
    List<SinSurFileBase> paramConvert(List<Map<String, Object>> paramMaps);

    /**
     * 校验导入参数
     * @param sinSurFileBases 福利缴纳信息
     * @return 校验返回结果
     */
    SinSurFileBaseResult checkParam(List<SinSurFileBase> sinSurFileBases);

}
