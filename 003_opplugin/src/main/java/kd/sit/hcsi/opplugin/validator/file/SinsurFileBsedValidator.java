/*
 * Validates the effective date (bsed) of each social-insurance file in the operation against the
 * employment start and end dates on its linked employee record, adding a fatal error to each
 * failing entity. validate picks one of two variants by the helper's isNotValidator flag. Both
 * variants first check every entity locally. That pass errors at once on a missing date, or on an
 * out-of-range date from other sources, and it collects PAGE, IMPORT, API and SYNC entities with
 * normal status whose date falls outside the range. The collected entities are then re-matched
 * against all current-version employment records of their persons, fetched in one query, through
 * SinsurFileServiceHelper.matchEmployee. The variants differ only in how a failed re-match is
 * reported: validateBsed always adds an error, while validateBsedWithoutEndDate adds one for new
 * records saved by save or donothing_savevalidator and otherwise only when the date precedes the
 * person's earliest start date.
 */
package kd.sit.hcsi.opplugin.validator.file;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 校验社保档案生效日期
 * 校验生效日期不能早于用工开始日期
 */
public class SinsurFileBsedValidator extends AbstractValidator {

    public SinsurFileBsedValidator() {
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch adds no errors and runs no query.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // A true isNotValidator flag selects the variant whose failed re-match falls back to the
        // earliest-start-date check; false selects the variant that adds an error on every failed
        // re-match.
        if (SinsurFileServiceHelper.isNotValidator()) {
            validateBsedWithoutEndDate(dataEntities);
        } else {
            validateBsed(dataEntities);
        }
    }

    // 校验生效日期在人员的用工开始、结束日期范围内
    private void validateBsed(ExtendedDataEntity[] dataEntities) {
        // Either option variable may be absent and is then null; a null dataSrc matches none of
        // the re-match sources, so an out-of-range normal file then fails immediately, and
        // changeSinsurStatus only changes the wording of the non-normal error.
        String changeSinSurStatus = this.getOption().getVariableValue("changeSinsurStatus", null);
        String dataSrc = this.getOption().getVariableValue("dataSrc", null);
        // Maps each deferred entity to its person id; several entities may share one person.
        Map<ExtendedDataEntity, Long> needUpdateEmployeeMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Loaded once per batch; {0} and {1} receive the employment start and end dates formatted
        // as yyyy-MM-dd.
        String msgTplWithDate = ResManager.loadKDString(
                "“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“[{0} ~ {1}]”。",
                "SinsurFileBsedValidator_24",
                "sit-hcsi-opplugin");
        // Errors from this loop are added in batch order; deferred entities get their verdict only
        // after the employee query below.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            // A missing bsed is a fatal error and skips every other check for that entity,
            // including re-matching.
            if (effectDate == null) {
                addFatalErrorMessage(entity,
                        ResManager.loadKDString("生效日期不能为空。", "SinsurFileSaveValidator_4",
                                "sit-hcsi-opplugin"));
            } else {
                Date startDate = dataEntity.getDate("employee.startdate");
                Date endDate = dataEntity.getDate("employee.enddate");
                // 正常缴纳  需要保证生效日期在人员开始结束日期内
                // 停缴 只要求生效日期要晚于人员开始日期
                String sinSurStatus = dataEntity.getString("sinsurstatus");
                // Any status other than normal, including null, takes the else branch, which never
                // looks at the end date.
                if ("normal".equals(sinSurStatus)) {

                    // 生效日期不在范围内时，页面、导入、接口、同步来源重新匹配任职信息，其余情况直接报错
                    if (!SitDateUtil.isCover(effectDate, startDate, endDate)) {

                        // A null or unlisted dataSrc gives false here, so the error is added at
                        // once with the range read from the entity's current employee fields.
                        boolean needUpdate = "PAGE".equals(dataSrc) || "IMPORT".equals(dataSrc) || "API".equals(dataSrc)
                                || "SYNC".equals(dataSrc);
                        if (needUpdate) {
                            needUpdateEmployeeMap.put(entity, dataEntity.getLong("person.id"));
                        } else {
                            addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate,
                                    SITDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                                    SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
                        }
                    }
                } else {
                    // Only a bsed that dayBefore reports as before the start date fails; since the
                    // end date is ignored here, a date after it passes.
                    if (SITDateTimeUtils.dayBefore(effectDate, startDate)) {
                        // The presence of the changeSinsurStatus variable, whatever its value,
                        // selects the shorter message; both messages put the start date in {0}.
                        if (changeSinSurStatus != null) {
                            addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能早于用工开始日期：{0}。",
                                    "SinsurFileSaveValidator_5",
                                    "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                        } else {
                            addFatalErrorMessage(entity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。",
                                    "SinsurFileSaveValidator_0",
                                    "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                        }
                    }
                }
            }
        }
        // With nothing deferred, no database query is run.
        if (CollectionUtils.isEmpty(needUpdateEmployeeMap)) {
            return;
        }
        // 按人员查询当前版本的任职信息，重新匹配生效日期所在的区间
        HashSet<Long> personIds = Sets.newHashSet(needUpdateEmployeeMap.values());
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        // The in filter takes the deduplicated person ids, so a person shared by several files is
        // queried once.
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        // Both filters must hold, so a person whose rows are all non-current gets no list in
        // employeeMap and receives the not-found error below.
        DynamicObject[] query = employeeServiceHelper.query("id,startdate,enddate,person.id",
                new QFilter[] {personFilter, currentFilter});
        // Groups rows by person id; persons without rows are absent from the map, not mapped to an
        // empty list.
        Map<Long, List<DynamicObject>> employeeMap =
                Arrays.stream(query).collect(Collectors.groupingBy(ele -> ele.getLong("person.id")));
        String msgTplWithoutEmp = ResManager.loadKDString(
                "在档案生效日期{0}未找到有效的人员，请检查社保档案生效日期、人员档案中的职业信息中的[用工开始日期,用工结束日期]是否正确",
                "SinsurFileBsedValidator_21",
                "sit-hcsi-opplugin");
        String msgTplWithEmp = ResManager.loadKDString(
                "“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_22", "sit-hcsi-opplugin");
        // Each deferred entity leaves this loop with either an error or a successful match; a
        // successful match adds nothing.
        for (Map.Entry<ExtendedDataEntity, Long> entry : needUpdateEmployeeMap.entrySet()) {
            Long personId = entry.getValue();
            ExtendedDataEntity entity = entry.getKey();
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");

            List<DynamicObject> employees = employeeMap.get(personId);
            if (CollectionUtils.isEmpty(employees)) {
                // 找不到该人员的任职信息时，直接报错
                addFatalErrorMessage(entity,
                        MessageFormat.format(msgTplWithoutEmp,
                                SITDateTimeUtils.format(effectDate, "yyyy-MM-dd")));
                continue;
            }
            // matchEmployee receives the entity, that person's current rows, false and the source;
            // only its success flag and message are used here.
            BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(dataEntity, employees, false, dataSrc);
            if (!result.isSuccess()) {
                if (dataEntity.getDataEntityState().getFromDatabase() && "PAGE".equals(dataSrc)
                        || "IMPORT".equals(dataSrc)) {
                    addFatalErrorMessage(entity,
                            MessageFormat.format(msgTplWithEmp, result.getMessage()));
                    // continue keeps the range message below from being added a second time, so
                    // only the matcher's message is shown.
                    continue;
                }
                // The range is read again from the entity's employee fields at this point, after
                // the matcher has run.
                Date startDate = dataEntity.getDate("employee.startdate");
                Date endDate = dataEntity.getDate("employee.enddate");
                addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate,
                        SITDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                        SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
            }
        }

    }

    // 校验生效日期在人员的用工开始、结束日期范围内，匹配失败时以最早的用工开始日期判定
    private void validateBsedWithoutEndDate(ExtendedDataEntity[] dataEntities) {
        String changeSinSurStatus = this.getOption().getVariableValue("changeSinsurStatus", null);
        String dataSrc = this.getOption().getVariableValue("dataSrc", null);
        Map<ExtendedDataEntity, Long> needUpdateEmployeeMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        String msgTplWithDate = ResManager.loadKDString(
                "“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“[{0} ~ {1}]”。",
                "SinsurFileBsedValidator_24",
                "sit-hcsi-opplugin");
        // This first loop follows the same rules as the one in validateBsed: a null date fails,
        // normal status gets the range check with deferral by source, and other statuses get the
        // start-date check.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            if (effectDate == null) {
                addFatalErrorMessage(entity,
                        ResManager.loadKDString("生效日期不能为空。", "SinsurFileSaveValidator_4",
                                "sit-hcsi-opplugin"));
            } else {
                Date startDate = dataEntity.getDate("employee.startdate");
                Date endDate = dataEntity.getDate("employee.enddate");
                // 正常缴纳  需要保证生效日期在人员开始结束日期内
                // 停缴 只要求生效日期要晚于人员开始日期
                String sinSurStatus = dataEntity.getString("sinsurstatus");
                if ("normal".equals(sinSurStatus)) {

                    // 生效日期不在范围内时，页面、导入、接口、同步来源重新匹配任职信息，其余情况直接报错
                    if (!SitDateUtil.isCover(effectDate, startDate, endDate)) {

                        boolean needUpdate = "PAGE".equals(dataSrc) || "IMPORT".equals(dataSrc) || "API".equals(dataSrc)
                                || "SYNC".equals(dataSrc);
                        if (needUpdate) {
                            needUpdateEmployeeMap.put(entity, dataEntity.getLong("person.id"));
                        } else {
                            addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate,
                                    SITDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                                    SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
                        }
                    }
                } else {
                    if (SITDateTimeUtils.dayBefore(effectDate, startDate)) {
                        if (changeSinSurStatus != null) {
                            addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能早于用工开始日期：{0}。",
                                    "SinsurFileSaveValidator_5",
                                    "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                        } else {
                            addFatalErrorMessage(entity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。",
                                    "SinsurFileSaveValidator_0",
                                    "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isEmpty(needUpdateEmployeeMap)) {
            return;
        }
        // 按人员查询当前版本的任职信息，重新匹配生效日期所在的区间
        HashSet<Long> personIds = Sets.newHashSet(needUpdateEmployeeMap.values());
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        DynamicObject[] query = employeeServiceHelper.query("id,startdate,enddate,person.id",
                new QFilter[] {personFilter, currentFilter});
        Map<Long, List<DynamicObject>> employeeMap =
                Arrays.stream(query).collect(Collectors.groupingBy(ele -> ele.getLong("person.id")));
        String msgTplWithoutEmp = ResManager.loadKDString(
                "在档案生效日期{0}未找到有效的人员，请检查社保档案生效日期、人员档案中的职业信息中的[用工开始日期,用工结束日期]是否正确",
                "SinsurFileBsedValidator_21",
                "sit-hcsi-opplugin");
        String msgTplWithEmp = ResManager.loadKDString(
                "“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_22", "sit-hcsi-opplugin");
        for (Map.Entry<ExtendedDataEntity, Long> entry : needUpdateEmployeeMap.entrySet()) {
            Long personId = entry.getValue();
            ExtendedDataEntity entity = entry.getKey();
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");

            List<DynamicObject> employees = employeeMap.get(personId);
            if (CollectionUtils.isEmpty(employees)) {
                // 找不到该人员的任职信息时，直接报错
                addFatalErrorMessage(entity,
                        MessageFormat.format(msgTplWithoutEmp,
                                SITDateTimeUtils.format(effectDate, "yyyy-MM-dd")));
                continue;
            } else {
                // 取最早的用工开始日期
                Date firstStartDate = null;
                // Keeps the minimum startdate over the person's current rows; for example, rows
                // starting on day 10 and day 3 leave day 3, so an unmatched bsed on day 5 passes
                // and one on day 2 fails.
                for (DynamicObject employee : employees) {
                    Date startdate = employee.getDate("startdate");
                    if (firstStartDate == null || startdate.before(firstStartDate)) {
                        firstStartDate = startdate;
                    }
                }

                // Called with the same arguments as in validateBsed; only the handling of a
                // failure differs.
                BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(dataEntity, employees, false, dataSrc);
                // On failure, only new records (state not fromDatabase) under the save or
                // donothing_savevalidator keys get the range message; stored records and other
                // operations fall to the earliest-start check.
                if (!result.isSuccess()) {
                    // 新增保存时提示可填入的范围，其余情况只校验不早于最早的用工开始日期
                    if ((SITStringUtils.equals(this.getOperateKey(), "save")
                            || SITStringUtils.equals(this.getOperateKey(), "donothing_savevalidator"))
                            && !dataEntity.getDataEntityState().getFromDatabase()) {
                        // An empty matcher message falls back to the range taken from the entity's
                        // current employee dates.
                        if (SITStringUtils.isNotEmpty(result.getMessage())) {
                            addFatalErrorMessage(entity,
                                    MessageFormat.format(msgTplWithEmp, result.getMessage()));
                        } else {
                            Date startDate = dataEntity.getDate("employee.startdate");
                            Date endDate = dataEntity.getDate("employee.enddate");
                            addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate,
                                    SITDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                                    SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
                        }
                    } else {
                        // A null firstStartDate skips the check; a failed match with bsed on or
                        // after the earliest start date adds no error.
                        if (firstStartDate != null && SITDateTimeUtils.dayBefore(effectDate, firstStartDate)) {
                            // 匹配不上任何区间时，以最早的用工开始日期判定
                            addFatalErrorMessage(entity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。",
                                    "SinsurFileSaveValidator_0",
                                    "sit-hcsi-opplugin", SITDateTimeUtils.format(firstStartDate, "yyyy-MM-dd")));
                        }
                    }

                }

            }
        }
    }
}
