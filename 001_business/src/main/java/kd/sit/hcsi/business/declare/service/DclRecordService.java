package kd.sit.hcsi.business.declare.service;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.constants.DclConstants;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.service.type.DclPersonViewRecordType;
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
        if (dclRecordDy == null || "D".equals(dclRecordDy.getString("dclstatus"))) {
            return;
        }
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_dclperson");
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
        if (ruleEntryDy == null) {
            throw new KDBizException(HCSIErrInfoEnum.DCL_PERSON_RULE_VERSION_INVALID.getErrInfo());
        }
        DclRecordDTO dclRecordDTO = new DclRecordDTO();
        dclRecordDTO.setDclRecordId(dclRecordDy.getLong("id"));
        dclRecordDTO.setDclRecordName(dclRecordDy.getString("name"));
        dclRecordDTO.setCompanyId(dclRecordDy.getLong(DclConstants.INSURED_COMPANY + ".id"));
        dclRecordDTO.setCompanyName(dclRecordDy.getString(DclConstants.INSURED_COMPANY + ".name"));
        dclRecordDTO.setPeriodId(dclRecordDy.getLong(DclConstants.PERIOD + ".id"));
        dclRecordDTO.setDclRuleId(dclRecordDy.getLong("sinsurdclrule.id"));
        dclRecordDTO.setDclBusinessName(ruleEntryDy.getString("dclbusinessname"));
        dclRecordDTO.setModifyType(ruleEntryDy.getString("modifytype"));
        dclRecordDTO.setHasWelfareType(ruleEntryDy.getString("haswelfaretype"));
        List<Long> welfareTypeIds = ruleEntryDy.getDynamicObjectCollection("welfaretypemul").stream()
                .map(welfareTypeDy -> welfareTypeDy.getLong(DclConstants.MUL_BASE_DATA_ID))
                .collect(Collectors.toList());
        dclRecordDTO.setWelfareTypeIds(welfareTypeIds);
        dclRecordDTO.setDclDisplayScmVId(ruleEntryDy.getLong("dcldisplayscm.id"));
        dclRecordDTO.setRecordType(DclConstants.GENERATE_RECORD_FOR_DCL_PERSON_VIEW);
        return Optional.of(new DclPersonViewRecordType(pageId, dclRecordDTO));
    }

    /**
     * 申报名单规则中申报业务名称对应的分录，规则或名称不存在时为null
     */
    private static DynamicObject getDclRuleEntry(long dclRuleId, String dclBusinessName) {
        if (dclRuleId == 0L || dclBusinessName == null) {
            return null;
        }
        DynamicObject dclRuleDy = new HRBaseServiceHelper("hcsi_sinsurdclrule").loadSingle(dclRuleId);
        if (dclRuleDy == null) {
            return null;
        }
        return dclRuleDy.getDynamicObjectCollection("entryentity").stream()
                .filter(entryDy -> dclBusinessName.trim().equals(entryDy.getString("dclbusinessname")))
                .findFirst().orElse(null);
    }
}
