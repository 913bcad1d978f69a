/*
 * Checks declaration rule records before they are saved. validate first gathers every
 * display-scheme id and welfare-type id used by any entry of any record, and checks each group
 * against the database with one query. It then walks each record. The header fields number, name
 * and country must be filled in; if one is missing, only that error is reported and the record's
 * entries are skipped. Otherwise each entry's business name is trimmed in place, and the entries
 * are grouped by modify type to check that the referenced base data exists, that welfare types are
 * present when the flag is "1", and that each modify type's entries agree on flags and do not
 * repeat a welfare type.
 */
package kd.sit.hcsi.opplugin.validator.declare.rule;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.enums.DclModifyTypeEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 申报规则-保存校验器
 */
public class DclRuleSaveValidator extends AbstractValidator implements SocialInsuranceDeclareConstants {

    /**
     * 单据头中的必录字段
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList("number", "name", "country");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns before either database query runs.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 获取分录中申报展示项目Id在申报展示项目基础资料中存在的Ids
        Set<Long> existsDclScmIds = getExistsDclScmIds(dataEntities);
        // 获取分录中待遇类型在待遇类型基础资料中存在的Ids
        Set<Long> existsInsurTypeIds = getExistsInsurTypeIds(dataEntities);
        // The two existence sets are built once for the whole batch and shared by every record, so
        // each entry needs only an in-memory lookup.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject ruleDy = dataEntity.getDataEntity();
            // 单据头必录字段: 编号、名称和国家地区
            StringJoiner errMsgSj = MandatoryHelper.checkMandatoryField(ruleDy, MANDATORY_FIELDS);
            // A non-empty joiner means at least one header field failed the check. The record gets
            // one error, and continue skips all of its entry checks.
            if (errMsgSj.length() != 0) {
                this.addErrorMessage(dataEntity, HCSIErrInfoEnum.COMMON_PROP_FIELD_IS_NULL.getErrInfo(errMsgSj.toString()));
                continue;
            }
            // Holds, per modify type code and in first-seen order, every non-empty flag value with
            // duplicates kept, so the later pass can detect both mixed flags and extra entries
            // without welfare types. For example, three entries flagged "1", "0", "0" give the
            // list [1, 0, 0].
            Map<String, List<String>> modifyTypeAndHasWelfareTypeSetMap = Maps.newLinkedHashMapWithExpectedSize(16);
            // 键是申报变更类型（代码）的具体枚举类的DclModifyTypeEnum的code字段，值为该申报变更类型下输入的待遇类型Id的集合
            Map<String, Set<Long>> modifyTypeAndWelfareTypeIdSetMap = Maps.newHashMapWithExpectedSize(16);
            // 修改类型重复的集合
            Set<String> repeatModifyTypeSet = Sets.newLinkedHashSetWithExpectedSize(16);
            DynamicObjectCollection ruleEntries = ruleDy.getDynamicObjectCollection("entryentity");
            // i is zero-based, and messages report i + 1, so the first entry shows as row 1.
            for (int i = 0; i < ruleEntries.size(); i++) {
                DynamicObject ruleEntry = ruleEntries.get(i);
                // 去掉申报业务名称前后两边的空格
                String dclBizName = ruleEntry.getString("dclbusinessname");
                // The trim writes back into the entity being saved, so the stored name loses its
                // outer spaces even when other checks fail.
                if (dclBizName != null) {
                    ruleEntry.set("dclbusinessname", dclBizName.trim());
                }
                // 申报变更类型
                String modifyType = ruleEntry.getString("modifytype");
                // 是否选择待遇类型
                String hasWelfareType = ruleEntry.getString("haswelfaretype");
                // 申报展示项目
                long dclScmId = ruleEntry.getLong("dcldisplayscm.id");
                // The error is fatal, but the loop goes on, so the same entry can collect more
                // errors below.
                if (!existsDclScmIds.contains(dclScmId)) {
                    // 申报展示项目不存在
                    addFatalErrorMessage(dataEntity, HCSIErrInfoEnum.DCL_RULE_ENT_SCM_NOT_EXISTS.getErrInfo(i + 1));
                }
                // 分录属性集合
                DataEntityPropertyCollection properties = ruleEntry.getDataEntityType().getProperties();
                // 修改类型不为空时
                if (SITStringUtils.isNotEmpty(modifyType)) {
                    // 将申报变更类型下的是否选择待遇类型标识缓存起来
                    if (SITStringUtils.isNotEmpty(hasWelfareType)) {
                        // Only entries with both a modify type and a non-empty flag are recorded;
                        // an entry with an empty flag takes part in no per-type flag check.
                        modifyTypeAndHasWelfareTypeSetMap
                                .computeIfAbsent(modifyType, key -> new ArrayList<>(16))
                                .add(hasWelfareType);
                    }
                    // Only the flag value "1" needs welfare types; any other value skips the
                    // welfare-type checks for this entry.
                    if (SITStringUtils.equals("1", hasWelfareType)) {
                        DynamicObjectCollection welfareTypeMul = ruleEntry.getDynamicObjectCollection("welfaretypemul");
                        // 待遇类型为空时提示错误信息
                        if (CollectionUtils.isEmpty(welfareTypeMul)) {
                            // 带引号的待遇类型字段名
                            String errField = SInsuranceInfoEnum.COMMON_QUOTES.getErrInfo(((IDataEntityProperty) properties.get("welfaretypemul")).getDisplayName().getLocaleValue());
                            // 分录待遇类型必录
                            addFatalErrorMessage(dataEntity, HCSIErrInfoEnum.DCL_RULE_ENT_MUST_INPUT.getErrInfo(i + 1, errField));
                        } else {
                            // This set serves only the existence check. The repeat check below
                            // walks the raw rows, so a type listed twice in one entry is still
                            // caught.
                            Set<Long> currInsurTypeIds = welfareTypeMul
                                    .stream()
                                    // 待遇类型Id
                                    .map(welfareTypeDy -> welfareTypeDy.getLong("fbasedataid.id"))
                                    .collect(Collectors.toSet());
                            // containsAll fails if even one id is missing, and the entry then gets
                            // a single message no matter how many ids are absent.
                            if (!existsInsurTypeIds.containsAll(currInsurTypeIds)) {
                                // 待遇类型不存在
                                addFatalErrorMessage(dataEntity, HCSIErrInfoEnum.DCL_RULE_ENT_INSURTYPE_NOT_EXISTS.getErrInfo(i + 1));
                            }
                            // The set is shared by all entries with the same modify type in this
                            // record, so ids build up across entries.
                            Set<Long> welfareTypeIdSet = modifyTypeAndWelfareTypeIdSetMap.computeIfAbsent(modifyType, key -> new HashSet<>(16));
                            welfareTypeMul.forEach(welfareType -> {
                                long welfareTypeId = welfareType.getLong("fbasedataid.id");
                                // The check runs before the add. Suppose entry 1 lists types A and
                                // B and entry 2 lists B under the same modify type: on entry 2, B
                                // is already in the set, so that modify type is marked as
                                // repeated. Being a set, it yields one message per modify type.
                                if (welfareTypeIdSet.contains(welfareTypeId)) {
                                    // 存在重复的修改类型
                                    repeatModifyTypeSet.add(modifyType);
                                }
                                welfareTypeIdSet.add(welfareTypeId);
                            });
                        }
                    }
                }
            }
            // Maps modify type codes to message enums. A code with no mapping yields a null
            // errField, which is passed into the message as is.
            Map<String, HCSIErrInfoEnum> codeAndDescMap = DclModifyTypeEnum.getCodeAndDescMap();
            for (Map.Entry<String, List<String>> entry : modifyTypeAndHasWelfareTypeSetMap.entrySet()) {
                List<String> hasWelfareTypeList = entry.getValue();
                // A set size above one means this type's entries carry different flag values, such
                // as "1" and "0".
                HashSet<String> hasWelfareTypeSet = new HashSet<>(hasWelfareTypeList);
                // 错误信息中“申报变更类型”模板
                String errField = codeAndDescMap.get(entry.getKey()) != null ? codeAndDescMap.get(entry.getKey()).getErrInfo() : null;
                // 是否选择待遇类型中无选择待遇类型和有选择待遇类型
                if (hasWelfareTypeSet.size() > 1) {
                    // 同一申报变更类型下待遇类型既有选择项又有无选择项
                    addFatalErrorMessage(dataEntity, HCSIErrInfoEnum.DCL_RULE_ENT_POINT_INSUR_TYPE_ERROR.getErrInfo(errField));
                }
                // 选择待遇类型为否的有多条
                if (hasWelfareTypeList.stream().filter(hasWelfareType -> !"1".equals(hasWelfareType)).count() > 1) {
                    // 同一申报变更类型下未选择待遇类型的分录多于一条
                    addFatalErrorMessage(dataEntity, HCSIErrInfoEnum.DCL_RULE_ENT_NOT_POINT_INSUR_TYPE_MORE_THAN_ONE.getErrInfo(errField));
                }
            }
            // Repeat errors come after the flag errors, in the order the repeats were first found,
            // since the set is linked.
            repeatModifyTypeSet.forEach(repeatModifyType -> {
                String errMsg = codeAndDescMap.get(repeatModifyType) != null ? codeAndDescMap.get(repeatModifyType).getErrInfo() : null;
                // 同一申报变更类型下待遇类型重复
                addFatalErrorMessage(dataEntity, HCSIErrInfoEnum.DCL_RULE_ENT_POINT_INSUR_TYPE_REPEATED.getErrInfo(errMsg));
            });
        }
    }

    /**
     * Collects the display-scheme ids of every entry across all records into one set, so a single
     * query covers the batch.
     */
    private Set<Long> getExistsDclScmIds(ExtendedDataEntity[] dataEntities) {
        Set<Long> dclScmIds = Arrays.stream(dataEntities)
                .flatMap(dataEntity -> dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").stream())
                .map(ruleEntry -> ruleEntry.getLong("dcldisplayscm.id"))
                .collect(Collectors.toSet());
        // 申报展示项目
        return getExistsEntityIdsInDb("hcsi_dcldisplayscm", dclScmIds);
    }

    /**
     * Takes welfare-type rows from every entry, including entries whose flag is not "1".
     */
    private Set<Long> getExistsInsurTypeIds(ExtendedDataEntity[] dataEntities) {
        Set<Long> insurTypeIds = Arrays.stream(dataEntities)
                .flatMap(dataEntity -> dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").stream())
                .flatMap(ruleEntry -> ruleEntry.getDynamicObjectCollection("welfaretypemul").stream())
                .map(welfareType -> welfareType.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        return getExistsEntityIdsInDb("sitbs_welfaretype", insurTypeIds);
    }

    /**
     * Queries only the id column with an "in" filter over the given ids. Any id missing from the
     * result is treated as non-existent by the callers.
     */
    private Set<Long> getExistsEntityIdsInDb(String entityName, Set<Long> dclScmIds) {
        DynamicObjectCollection entityDys = HRBaseServiceHelper.create(entityName)
                .queryOriginalCollection("id", new QFilter("id", "in", dclScmIds).toArray());
        return entityDys.stream().map(dclScmDy -> dclScmDy.getLong("id")).collect(Collectors.toSet());
    }

}
