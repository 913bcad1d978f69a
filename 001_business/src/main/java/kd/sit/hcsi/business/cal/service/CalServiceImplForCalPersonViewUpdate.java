/*
 * For calType "5" this reuses the task-based view update flow. It replaces only the step that
 * refreshes the task and report, calling a helper method whose comment says sealed persons are
 * kept.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

/**
 * 计算自助生成。更新任务和报表数据时，要做额外操作：不排除已封存人员。
 */
public class CalServiceImplForCalPersonViewUpdate extends CalServiceImplForViewUpdate {
    public CalServiceImplForCalPersonViewUpdate(String pageId, Set<Long> taskIds, Map<String, Object> extendParams) {
        super(pageId, taskIds, extendParams);
        // Overwrites the "4" that the parent constructor set, since that constructor runs first.
        calType = "5";//修改为计算自助生成的业务类型：5
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject insuranceTaskDy, long reportId, List<DynamicObject> hisFileList) {
        return SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport(insuranceTaskDy, reportId, hisFileList);//调用不排除已封存人员的更新方法
    }
}
