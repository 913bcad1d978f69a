/*
 * Keeps declaration records (hcsi_dclrecord) in step with their person lists. It recomputes a
 * record's status from its persons. It also builds the generation objects that either refill one
 * record's list or create empty records for a period. Both builders validate first and return an
 * Optional IDclRecordType, and the caller runs its generateRecord afterwards. An empty Optional
 * means there is nothing to generate. Records are read and saved through HRBaseServiceHelper, and
 * new records are saved one at a time.
 */
package kd.sit.hcsi.business.declare.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.constants.DclConstants;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.DclPersonViewRecordType;
import kd.sit.hcsi.business.declare.service.type.DclRecordViewRecordType;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;

/**
 * <p>社保申报名单记录服务</p>
 */
public class DclRecordService {
    private static final Log LOG = LogFactory.getLog(DclRecordService.class);

    private DclRecordService() {
    }

    /**
     * 名单标记申报/撤销申报后，按名单的申报状态回写申报记录的申报状态：
     * 无名单为E（空），名单全部已申报为A，全部未申报为C，否则为B（部分申报）；已废弃（D）的记录不回写。
     *
     * @param dclRecordId 申报记录ID
     * @param opKey 操作：donothing_mark_declare、donothing_undeclare
     */
    public static void writeBackDclRecordStatus(long dclRecordId, String opKey) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject dclRecordDy = recordHelper.queryOne("id,dclstatus", dclRecordId);
        // A missing record or an abandoned one (D) keeps its status, and no person query runs.
        if (dclRecordDy == null || "D".equals(dclRecordDy.getString("dclstatus"))) {
            return;
        }
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_dclperson");
        // Two existence checks are enough to pick the status: one for persons marked A, one for
        // persons with any other status. Example: persons A, A, C give hasDeclared true and
        // hasUndeclared true, so the status is B; no persons at all gives E.
        QFilter declaredFilter = new QFilter("dclrecord", "=", dclRecordId);
        declaredFilter.and("dclstatus", "=", "A");
        boolean hasDeclared = personHelper.isExists(declaredFilter.toArray());
        QFilter undeclaredFilter = new QFilter("dclrecord", "=", dclRecordId);
        undeclaredFilter.and("dclstatus", "!=", "A");
        boolean hasUndeclared = personHelper.isExists(undeclaredFilter.toArray());
        String dclStatus;
        if (!hasDeclared && !hasUndeclared) {
            dclStatus = "E";
        } else if (!hasUndeclared) {
            dclStatus = "A";
        } else if (!hasDeclared) {
            dclStatus = "C";
        } else {
            dclStatus = "B";
        }
        LOG.info("DclRecordService.writeBackDclRecordStatus: dclRecordId is {}, opKey is {}, dclstatus {} -> {}",
                dclRecordId, opKey, dclRecordDy.getString("dclstatus"), dclStatus);
        // The update runs only when the computed status differs from the stored one, so calling
        // again with unchanged persons writes nothing.
        if (!dclStatus.equals(dclRecordDy.getString("dclstatus"))) {
            dclRecordDy.set("dclstatus", dclStatus);
            recordHelper.updateOne(dclRecordDy);
        }
    }

    /**
     * 申报名单视图的更新名单：按申报记录的参保单位、期间、申报名单规则和申报业务名称重新生成名单
     *
     * @param pageId 申报名单页面ID，用于浮动进度
     * @param dclPersonCacheDTO 当前页面的申报记录
     * @return 生成方式；申报记录不存在时为空
     */
    public static Optional<IDclRecordType> getDclPersonListView(String pageId, DclPersonCacheDTO dclPersonCacheDTO) {
        // A missing DTO or record id returns empty instead of failing, so the caller generates
        // nothing.
        if (dclPersonCacheDTO == null || dclPersonCacheDTO.getDclRecordId() == null) {
            return Optional.empty();
        }
        DynamicObject dclRecordDy = new HRBaseServiceHelper("hcsi_dclrecord").loadSingle(dclPersonCacheDTO.getDclRecordId());
        if (dclRecordDy == null) {
            LOG.info("DclRecordService.getDclPersonListView: dclRecordId {} not exists", dclPersonCacheDTO.getDclRecordId());
            return Optional.empty();
        }
        // 已废弃或已锁定的申报记录不能更新名单
        if ("D".equals(dclRecordDy.getString("dclstatus")) || "1".equals(dclRecordDy.getString("lockstatus"))) {
            throw new KDBizException(HCSIErrInfoEnum.DCL_PERSON_IS_LOCKED_OR_ABANDONMENT.getErrInfo());
        }
        // 申报记录的申报业务名称须仍在其申报名单规则中
        DynamicObject ruleEntryDy = getDclRuleEntry(dclRecordDy.getLong("sinsurdclrule.id"),
                dclRecordDy.getString("dclbusinessname"));
        // A null entry covers three cases: the record has no rule (id 0), it has no business name,
        // or the rule no longer holds an entry with that name.
        if (ruleEntryDy == null) {
            throw new KDBizException(HCSIErrInfoEnum.DCL_PERSON_RULE_VERSION_INVALID.getErrInfo());
        }
        // Only the id, insured company id and period id are carried into the DTO.
        DclRecordDTO dclRecordDTO = toDclRecordDTO(dclRecordDy);
        return Optional.of(new DclPersonViewRecordType(pageId, dclRecordDTO));
    }

    /**
     * 申报记录视图的补申报：按期间为每个参保单位的申报名单规则的每个申报业务名称新增申报记录（空名单）
     *
     * @param pageId 申报记录列表页面ID，用于浮动进度
     * @param periodId 社保期间ID
     * @param companyIds 参保单位ID
     * @param errMsgs 未生成的参保单位或记录的提示信息
     * @return 生成方式；无记录新增时为空
     */
    public static Optional<IDclRecordType> getDclRecordListView(String pageId, long periodId, Collection<Long> companyIds,
                                                                List<String> errMsgs) {
        DynamicObject periodDy = new HRBaseServiceHelper("sitbs_sinsurperiod").loadSingle(periodId);
        if (periodDy == null) {
            errMsgs.add(HCSIErrInfoEnum.DCL_RECORD_PERIOD_NOT_EXISTS.getErrInfo());
            return Optional.empty();
        }
        // Only companies whose standard reference, looked up as of the period's end date, yields a
        // welfarepayer id may go on; each company is checked against this set below.
        Set<Long> stdCompanyIds = Arrays.stream(SocialInsuranceCalHelper.getCompanyRefStdDy(companyIds, periodDy.getDate("enddate")))
                .map(companyRefStdDy -> companyRefStdDy.getLong("welfarepayer.id")).collect(Collectors.toSet());
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_dclrecord");
        List<DclRecordDTO> dclRecordDTOs = new ArrayList<>(16);
        // Each company is handled on its own. A failure adds a message to errMsgs and skips only
        // that company, so one call can report errors for some companies and create records for
        // others.
        for (DynamicObject companyDy : new HRBaseServiceHelper("sitbs_welfarepayer").loadDynamicObjectArray(companyIds.toArray())) {
            String companyName = companyDy.getString("name");
            if (!stdCompanyIds.contains(companyDy.getLong("id"))) {
                errMsgs.add(HCSIErrInfoEnum.DCL_RECORD_STANDARD_NOT_EXISTS.getErrInfo(companyName));
                continue;
            }
            DynamicObject ruleDy = new HRBaseServiceHelper("hcsi_sinsurdclrule").loadSingle(companyDy.getLong("sinsurdclrule.id"));
            // The rule must exist, have status C and have enable 1; otherwise this company gets no
            // record.
            if (ruleDy == null || !"C".equals(ruleDy.getString("status")) || !"1".equals(ruleDy.getString("enable"))) {
                errMsgs.add(HCSIErrInfoEnum.DCL_RECORD_DCL_RULE_NOT_EXISTS.getErrInfo(companyName));
                continue;
            }
            for (DynamicObject ruleEntryDy : ruleDy.getDynamicObjectCollection("entryentity")) {
                // Names are joined as company-period-business name, e.g. company "North", period
                // "P1", business "Pension" give "North-P1-Pension". A repeated name is reported
                // and skipped, while the other entries of the same rule continue.
                String name = String.join("-", companyName, periodDy.getString("name"), ruleEntryDy.getString("dclbusinessname"));
                if (DclRecordHelper.isNameRepeated(name)) {
                    errMsgs.add(HCSIErrInfoEnum.DCL_RECORD_NAME_REPEATED.getErrInfo(name));
                    continue;
                }
                DynamicObject recordDy = recordHelper.generateEmptyDynamicObject();
                // The number is taken from the hcsi_dclrecord code rule, applied to the new object
                // before its other fields are set.
                recordDy.set("number", CodeRuleServiceHelper.getNumber("hcsi_dclrecord", recordDy, null));
                recordDy.set("name", name);
                // New records start empty (E) and unlocked (0); their persons come from the
                // returned generation type.
                recordDy.set("dclstatus", "E");
                recordDy.set("lockstatus", "0");
                recordDy.set(DclConstants.INSURED_COMPANY, companyDy);
                recordDy.set(DclConstants.PERIOD, periodDy);
                recordDy.set("sinsurdclrule", ruleDy);
                recordDy.set("dclbusinessname", ruleEntryDy.getString("dclbusinessname"));
                recordDy.set("dcldisplayscm", ruleEntryDy.get("dcldisplayscm"));
                // Each record is saved before its DTO is built, one save per rule entry.
                recordHelper.saveOne(recordDy);
                dclRecordDTOs.add(toDclRecordDTO(recordDy));
            }
        }
        // If no record was built, for example because every company failed validation, the result
        // is empty and errMsgs holds the reasons.
        return dclRecordDTOs.isEmpty() ? Optional.empty() : Optional.of(new DclRecordViewRecordType(pageId, dclRecordDTOs));
    }

    /**
     * Copies only the record id, the insured company id and the period id, reading the references
     * through their ".id" paths.
     */
    private static DclRecordDTO toDclRecordDTO(DynamicObject dclRecordDy) {
        DclRecordDTO dclRecordDTO = new DclRecordDTO();
        dclRecordDTO.setDclRecordId(dclRecordDy.getLong("id"));
        dclRecordDTO.setCompanyId(dclRecordDy.getLong(DclConstants.INSURED_COMPANY + ".id"));
        dclRecordDTO.setPeriodId(dclRecordDy.getLong(DclConstants.PERIOD + ".id"));
        return dclRecordDTO;
    }

    /**
     * 申报名单规则中申报业务名称对应的分录，规则或名称不存在时为null
     */
    private static DynamicObject getDclRuleEntry(long dclRuleId, String dclBusinessName) {
        // A rule id of 0 means the record has no rule, and a null name cannot match.
        if (dclRuleId == 0L || dclBusinessName == null) {
            return null;
        }
        DynamicObject dclRuleDy = new HRBaseServiceHelper("hcsi_sinsurdclrule").loadSingle(dclRuleId);
        if (dclRuleDy == null) {
            return null;
        }
        // Only the passed name is trimmed; entry names are compared as stored, and the first
        // matching entry wins.
        return dclRuleDy.getDynamicObjectCollection("entryentity").stream()
                .filter(entryDy -> dclBusinessName.trim().equals(entryDy.getString("dclbusinessname")))
                .findFirst().orElse(null);
    }
}
