package kd.sit.hcsi.business.file.attach;

import java.util.List;
import java.util.Map;

/**
 * Contract for recording historical insured-base changes. paramService controls how raw params are
 * converted.
 */
public interface HisChangeSinSurBaseService {

    /**
     *
     * 集成中心历史变动参保记录实现表
     *
     * @param paramService 参保档案转换参数接口
     * @param params 传入的参数集合
     * @return 调用结果
     */
    Map<String, Object> hisChangeSinSurBases(SinSurFileBaseParamService paramService, List<Map<String, Object>> params);
}
