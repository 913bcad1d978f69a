/*
 * Provides three independent lookups for calculation and declaration pages. getInsuranceStandardBy
 * walks each standard version's insurance-type entries and their item sub-entries to build a
 * version-by-item table of rounding types. The other two methods read an id from a page's custom
 * parameters. One then fetches the task's standard versions; the other fetches the declaration
 * record's status and display-scheme version.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 参保标准相关查询：标准中险种项目的舍位方式，计算明细页面任务的标准版本，申报名单页面的申报记录信息
 */
public class InsuranceStandardService {

    private InsuranceStandardService() {
    }

    /**
     * 参保标准版本id × 险种项目id → 标准中该项目的舍位方式（TruncationEnum 编码）；未设置舍位方式的项目不放入。
     * insurItemIds 为null时取全部项目
     */
    public static Table<Long, Long, String> getInsuranceStandardBy(Collection<Long> insurStdVIds, Collection<Long> insurItemIds) {
        Table<Long, Long, String> result = HashBasedTable.create();
        // Null or empty version ids return an empty table without querying.
        if (insurStdVIds == null || insurStdVIds.isEmpty()) {
            return result;
        }
        DynamicObject[] stdVDys = new HRBaseServiceHelper("sitbs_sinsurstd").loadDynamicObjectArray(
                new QFilter("id", "in", insurStdVIds).toArray());
        for (DynamicObject stdVDy : stdVDys) {
            Long stdVId = stdVDy.getLong("id");
            for (DynamicObject typeDy : stdVDy.getDynamicObjectCollection("stdentryentity")) {
                for (DynamicObject itemDy : typeDy.getDynamicObjectCollection("subentryentity")) {
                    Long itemId = itemDy.getLong("insuritem.id");
                    String roundType = itemDy.getString("roundtype");
                    // When one version lists the same item under several insurance types, the
                    // first non-empty rounding type wins. For example, item 7 with "2" in the
                    // first type and "1" in a later type maps to "2".
                    if (SITStringUtils.isEmpty(roundType) || (insurItemIds != null && !insurItemIds.contains(itemId))
                            || result.contains(stdVId, itemId)) {
                        continue;
                    }
                    result.put(stdVId, itemId, roundType);
                }
            }
        }
        return result;
    }

    /**
     * 计算明细页面（customParams 的 taskId）所属任务的参保标准版本id
     */
    public static List<Long> getInsurStdVIdsOfCalPerson(Map<String, Object> customParams) {
        Object taskId = customParams.get("taskId");
        if (taskId == null) {
            return new ArrayList<>(0);
        }
        // The task id is converted through its string form, so Long, Integer or numeric String
        // values all work. A non-numeric value throws NumberFormatException.
        return new ArrayList<>(SocialInsuranceCalHelper.getStandardVIdsBy(Long.valueOf(String.valueOf(taskId))));
    }

    /**
     * 申报名单页面（customParams 的 dclRecordId）的申报记录：ID、申报状态与申报展示方案版本
     */
    public static DclPersonCacheDTO getDclPersonCacheDTO(Map<String, Object> customParams) {
        DclPersonCacheDTO dto = new DclPersonCacheDTO();
        Object recordId = customParams.get("dclRecordId");
        // A null or empty record id returns a DTO with every field left unset.
        if (recordId == null || SITStringUtils.isEmpty(String.valueOf(recordId))) {
            return dto;
        }
        dto.setDclRecordId(Long.valueOf(String.valueOf(recordId)));
        DynamicObject recordDy = new HRBaseServiceHelper("hcsi_dclrecord").queryOriginalOne("id,dclstatus,dcldisplayscm.id",
                new QFilter("id", "=", dto.getDclRecordId()).toArray());
        if (recordDy != null) {
            dto.setDclStatus(recordDy.getString("dclstatus"));
            long scmVId = recordDy.getLong("dcldisplayscm.id");
            // A missing display-scheme reference reads as 0 and is stored as null.
            dto.setDclDisplayScmVId(scmVId == 0L ? null : scmVId);
        }
        return dto;
    }
}
