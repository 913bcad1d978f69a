/*
 * Static helper operations for records of entity hcsi_sinsurfile (called "files" below) and the
 * records tied to them: hcsi_sinsurperson rows matched by person and place of welfare, and
 * current-version hcsi_sinsurfilestd and hcsi_sinsurbase rows. Some methods read, update or delete
 * these records through HRBaseServiceHelper. Others open multi-view or related-info pages in an
 * IFormView from page configuration fetched by remote service or cache. Person, employee and
 * certificate data comes from the hrpi listInfo service. deleteFileAll must find the deletable
 * hcsi_sinsurperson rows before it deletes the files, because that lookup reads the files being
 * deleted.
 */
package kd.sit.hcsi.business.file;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.oppplugin.sinsurfile.ISinSurFileBsedValidatorPlugin;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * Every method is static and the logger is the only field, so the class keeps no state between
 * calls.
 */
public class SinsurFileServiceHelper implements SinsurFileConstants {
    private static final Log logger = LogFactory.getLog(SinsurFileServiceHelper.class);

    /**
     * 加载提示信息
     *
     * @param view
     * @param controlKey
     */
    public static void setTipsByHrcs(IFormView view, String controlKey) {
        // Built up front but attached only when the hrcs service returns at least one prompt
        // string; with a null or empty result the control is left untouched.
        Tips tips = new Tips();
        List<String> tipsStr = (List<String>) SITMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{view.getModel().getDataEntityType().getName(), controlKey, view.getModel().getDataEntity()});

        if (CollectionUtils.isNotEmpty(tipsStr)) {
            // Only the first returned prompt is used, shown as plain text on hover with an icon
            // and no confirm step.
            tips.setContent(new LocaleString(tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            // The control named by controlKey must implement TipsSupport, or this cast throws
            // ClassCastException.
            TipsSupport control = (TipsSupport) view.getControl(controlKey);
            control.addTips(tips);
        }
    }

    /**
     * 查询社保档案
     *
     * @param fileId
     * @return
     */
    public static DynamicObject queryFile(Object fileId) {
        // Loads one file by primary key, selecting the property list BaseDataHisHelper gives for
        // hcsi_sinsurfile.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return serviceHelper.queryOne(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), fileId);
    }

    public static DynamicObject[] queryFile(List<Long> fileId) {
        // Loads full file objects for every id in the list with a single IN query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "in", fileId);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 打开档案基础信息
     *
     * @param fileDy
     * @param formView
     * @return
     */
    public static String openFileBase(DynamicObject fileDy, IFormView formView) {
        // Related ids are gathered first so the opened page gets them as a custom parameter. The
        // page config is looked up by the file's manage region with business type 20, and three
        // outcomes follow: no config shows an error, a config with cfgid opens the page, anything
        // else shows the service's resultMsg.
        Long pkId = fileDy.getLong("id");
        Map<String, String> relateFileIds = queryAllFileRelatedPkId(fileDy);
        Map<String, Object> params = new HashMap<>(16);
        params.put("taxregionid", fileDy.getLong("manageregion.id"));
        params.put("businesstype", "20");
        Map<String, Object> dynFileInfo = (Map<String, Object>) SITMServiceUtils.invokeSITService(
                "sitbs", "ISITBSService", "getPageCfgMapByTaxRegionId",
                new Object[]{params});

        // A null or empty reply means no multi-view scheme applies; the method then falls through
        // and returns null.
        if (Objects.isNull(dynFileInfo) || dynFileInfo.isEmpty()) {
            formView.showErrorNotification(ResManager.loadKDString("没有可用的多视图方案，请检查多视图配置。"
                    , "SinsurFileServiceHelper_1"
                    , "sit-itc-business"));
        } else if (!Objects.isNull(dynFileInfo.get("cfgid"))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(String.valueOf(dynFileInfo.get("formid")));
            // The page id joins the caller's page id with the file pk, e.g. page "p1" and pk 123
            // give "p1123", so each file gets its own id under the same parent view.
            formShowParameter.setPageId(formView.getPageId() + pkId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String name = fileDy.getString("person.name");
            formShowParameter.setCaption(
                    MessageFormat.format(
                            ResManager.loadKDString("人员社保档案 - {0}", "SinsurFileServiceHelper_0",
                                    "sit-hcsi-business")
                            , name));
            // These custom parameters are what the opened multi-view form reads: employee, file
            // id, cfgid, boid as main data id, entity number, status and the related-id map.
            formShowParameter.setCustomParam("employeeId", fileDy.get("employee.id"));
            formShowParameter.setCustomParam("sinsur_file_id", pkId);
            formShowParameter.setCustomParam("cfgid", dynFileInfo.get("cfgid"));
            formShowParameter.setCustomParam("mainDataId", fileDy.getLong("boid"));
            formShowParameter.setCustomParam("mainEntityNumber", "hcsi_sinsurfile");
            formShowParameter.setCustomParam("mainStatus", fileDy.getString("status"));
            formShowParameter.setCustomParam("relateFileIds", relateFileIds);
            formShowParameter.setCustomParam("status", fileDy.get("status"));
            // A file whose status is B is opened with isOnlyView set to true; other statuses omit
            // the flag.
            if (HRStringUtils.equals("B", fileDy.getString("status"))) {
                formShowParameter.setCustomParam("isOnlyView", "true");
            }
            formShowParameter.setCustomParam("name", name);
            formView.showForm(formShowParameter);
            // Only this branch returns a page id; both error branches return null.
            return formShowParameter.getPageId();
        } else {
            formView.showErrorNotification((String) dynFileInfo.get("resultMsg"));
        }
        return null;
    }


    /**
     * Builds a map from entity key to the related record id (as a string) for one file. The file's
     * own id is always present, the hcsi_sinsurperson id only when a current row matches both
     * person and place of welfare, and the hcsi_sinsurfilestd id only when that person row exists.
     */
    public static Map<String, String> queryAllFileRelatedPkId(DynamicObject fileDy) {
        Map<String, String> result = new HashMap<>(8);
        result.put("hcsi_sinsurfile", fileDy.getString("id"));

        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter qFilter = new QFilter("person", "=", fileDy.get("person.id"));
        QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "=", fileDy.get("welfarepayer.placeofwelfare.id"));
        // Restricts the person lookup to current history versions.
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject personDyObj = personHelper.loadDynamicObject(new QFilter[]{qFilter, placeofwelfareFilter});

        if (personDyObj != null) {
            result.put("hcsi_sinsurperson", personDyObj.getString("id"));

            // The file id is read as a string and parsed back to Long for the current-version std
            // lookup.
            DynamicObject fileSinSurStd = SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(Long.valueOf(fileDy.getString("id")));
            if (fileSinSurStd != null) {
                result.put("hcsi_sinsurfilestd", fileSinSurStd.getString("id"));
            }
        }
        return result;
    }

    public static Map<String, List<Long>> getFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        // With no data entities an empty mutable map is returned, so callers can iterate or add
        // without a null check.
        if (args.getDataEntities().length != 0) {
            return queryAllFileRelatedPkIds(args.getDataEntities());
        }
        return new HashMap<>();
    }

    /**
     * 查询社保档案下所有关联实体的主键
     *
     * @param sinSurFiles 社保档案bill
     * @return 实体主键
     */
    private static Map<String, List<Long>> queryAllFileRelatedPkIds(DynamicObject[] sinSurFiles) {
        // Builds a map from entity key to lists of related ids for a batch of files. Person ids
        // and places of welfare are collected into separate sets for the IN filters, while
        // keyOfPerson keeps the exact personId_placeId pairs that really occur together.
        Set<Long> personIds = new HashSet<>(16), placeOfWelfareIds = new HashSet<>(16);
        Set<String> keyOfPerson = Sets.newHashSetWithExpectedSize(sinSurFiles.length);
        int size = sinSurFiles.length;
        for (int i = 0; i < size; i++) {
            long personId = sinSurFiles[i].getLong("person.id");
            long placeId = sinSurFiles[i].getLong("welfarepayer.placeofwelfare.id");
            personIds.add(personId);
            placeOfWelfareIds.add(placeId);
            // Example: files (person 1, place 10) and (person 2, place 20) give keys "1_10" and
            // "2_20".
            keyOfPerson.add(personId + "_" + placeId);
        }

        // 人员社保档案
        QFilter qFilter = new QFilter("person", "in", personIds);
        QFilter placeOfWelfareFilter = new QFilter("placeofwelfare", "in", placeOfWelfareIds);
        // Only hcsi_sinsurperson rows with status A and in the current history version are
        // considered.
        QFilter statusFilter = new QFilter("status", "=", "A");
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        DynamicObject[] personDyObjs = personHelper
                .loadDynamicObjectArray(new QFilter[]{qFilter, placeOfWelfareFilter, statusFilter});
        Map<String, List<Long>> dataMap = new HashMap<>();
        if (personDyObjs != null && personDyObjs.length >= 1) {
            // The two IN filters are independent, so the query can return cross pairs such as
            // person 1 at place 20. Checking each row against keyOfPerson drops those, leaving
            // rows whose exact pair belongs to one of the files.
            List<Long> sinSurPersonIds = Arrays.stream(personDyObjs)
                    .filter(ele -> keyOfPerson
                            .contains(ele.getString("person.id") + "_" + ele.getString("placeofwelfare.id")))
                    .map(row -> row.getLong("id")).collect(Collectors.toList());
            // The hcsi_sinsurperson key is absent when the query finds nothing, whereas the std
            // and base keys below are always put, possibly with empty lists.
            dataMap.put("hcsi_sinsurperson", sinSurPersonIds);
        }

        List<Long> fileIds = Arrays.stream(sinSurFiles).map(ele -> ele.getLong("id")).collect(Collectors.toList());
        // 人员社保档案标准
        queryFileSinSurStd(fileIds, dataMap);
        // 人员社保档案明细
        queryFileSinSurBase(fileIds, dataMap);
        return dataMap;
    }

    /**
     * 人员社保档案明细
     *
     * @param fileIds
     * @param datas
     */
    private static void queryFileSinSurBase(List<Long> fileIds, Map<String, List<Long>> datas) {
        // Collects the ids of current-version hcsi_sinsurbase rows for the files and always stores
        // the list under hcsi_sinsurbase, even when empty, replacing any earlier value.
        List<Long> fileSinSurBaseIds = new ArrayList<>(10);
        DynamicObjectCollection fileSinSurBases = SinSurFileStdServiceHelper.queryCurrentVersionSinSurBase(fileIds);
        for (DynamicObject fileSinSurBase : fileSinSurBases) {
            fileSinSurBaseIds.add(fileSinSurBase.getLong("id"));
        }
        datas.put("hcsi_sinsurbase", fileSinSurBaseIds);
    }

    /**
     * 人员社保档案标准
     *
     * @param fileIds
     * @param datas
     */
    private static void queryFileSinSurStd(List<Long> fileIds, Map<String, List<Long>> datas) {
        // Same pattern as queryFileSinSurBase, for current-version hcsi_sinsurfilestd rows under
        // key hcsi_sinsurfilestd.
        List<Long> fileSinSurStdIds = new ArrayList<>(10);
        DynamicObjectCollection fileSinSurStds = SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(fileIds);
        for (DynamicObject fileSinSurStd : fileSinSurStds) {
            fileSinSurStdIds.add(fileSinSurStd.getLong("id"));
        }
        datas.put("hcsi_sinsurfilestd", fileSinSurStdIds);
    }

    /**
     * Adds the column value only when it is non-null, so a SQL NULL is not turned into 0 by
     * getLong. A SQLException is logged and swallowed, leaving the list unchanged.
     */
    private static void addInputPkIdList(List<Long> pkIds, String dbFieldId, ResultSet rs) {
        try {
            if (null != rs.getObject(dbFieldId)) {
                pkIds.add(rs.getLong(dbFieldId));
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Puts the list itself, not a copy, and only when it is non-empty, so empty results leave no
     * key in the map.
     */
    private static void inputIntoDatasMap(String entityId, Map<String, List<Long>> datas,
                                          List<Long> pkIds) {
        if (!pkIds.isEmpty()) {
            datas.put(entityId, pkIds);
        }
    }

    /**
     * Copies the column as a string under mapKey only when it is non-null; a SQLException is
     * logged and the map is left unchanged.
     */
    private static void putValueIfNotEmpty(Map<String, String> result, ResultSet rs, String fieldKey,
                                           String mapKey) {
        try {
            if (null != rs.getObject(fieldKey)) {
                result.put(mapKey, rs.getString(fieldKey));
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }

    /**
     * Loads every record of the given entity by id and sets its status to B. It updates them, then
     * calls saveTimeVersion on the same objects, so the history step sees the new status.
     */
    public static void auditFileRelatedData(String entityId, List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dyObjs = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject dyObj : dyObjs) {
            dyObj.set("status", "B");
        }
        serviceHelper.update(dyObjs);
        BaseDataHisHelper.saveTimeVersion(dyObjs, true);
    }

    /**
     * 刷新档案管理表单汇总表格
     */
    public static void refreshSalaryFileSummary(IFormView salaryFileView, IFormView view) {
        // The parent view's page cache maps form keys to page ids under "pageids". When a summary
        // page is registered, that child view is refreshed and its form actions are sent through
        // the calling view.
        SITPageCache pageCache = new SITPageCache(salaryFileView);
        Map<String, String> pageIdMap = (Map<String, String>) pageCache.get("pageids", Map.class);
        String previewPageId = pageIdMap.get("HCSI_SINSURFILE_SUMMARY");
        if (null != previewPageId) {
            IFormView previewView = salaryFileView.getView(previewPageId);
            previewView.updateView();
            view.sendFormAction(previewView);
        }
    }

    /**
     * Order matters: getCanDeletePerson reads the files by id, so it must run before deleteFile
     * removes them.
     */
    public static void deleteFileAll(List<Long> fileIdList) {
        // 待删除的人员
        DynamicObject[] personDys = getCanDeletePerson(fileIdList);
        // 删除档案
        deleteFile(fileIdList);
        // 删除人员
        deleteFilePerson(personDys);
    }


    private static void deleteFile(List<Long> fileIdList) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Rows are matched on boid, not on id.
        QFilter qIdFilter = new QFilter("boid", "in", fileIdList);
        fileServiceHelper.deleteByFilter(new QFilter[]{qIdFilter});
    }

    /**
     * 查询待删除的人员，查询规则：
     * <p>
     * 1、查询 id not in 待删除档案的id, and person in 待删除档案的人员id list 的其他档案
     * 2、获取查询到的其他档案的 人员id+福利归属地 组合
     * 3、从待删除档案的 人员id+福利归属地 组合中去掉第2步的组合，按剩余组合查询社保人员
     *
     * @param fileIdList
     * @return
     */
    private static DynamicObject[] getCanDeletePerson(List<Long> fileIdList) {
        // 查询待删除的档案
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Loads the files about to be deleted to learn their persons and places of welfare.
        QFilter idFilter = new QFilter("id", "in", fileIdList);
        DynamicObject[] fileDys = fileServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
                new QFilter[]{idFilter});

        //收集待删除档案的 人员id list和 福利归属地list
        List<Long> personIds = new ArrayList<>(10);
        List<Long> placeofwelfareIds = new ArrayList<>(10);
        Set<String> personKeySet = new HashSet<>(16);
        for (DynamicObject obj : fileDys) {
            Long personId = obj.getLong("person.id");
            Long placeofWelfareId = obj.getLong("welfarepayer.placeofwelfare.id");
            personIds.add(personId);
            placeofwelfareIds.add(placeofWelfareId);
            // Keys use the same personId_placeId form as queryAllFileRelatedPkIds.
            personKeySet.add(personId + "_" + placeofWelfareId);
        }

        // 查询剩余的档案
        QFilter idNotExistsFilter = new QFilter("id", "not in", fileIdList);
        QFilter employeeFilter = new QFilter("person", "in", personIds);
        QFilter placeOfWelfareFilter = new QFilter("welfarepayer.placeofwelfare", "in", placeofwelfareIds);
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] otherFileDys = fileServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
                new QFilter[]{idNotExistsFilter, employeeFilter, placeOfWelfareFilter});

        //收集存在的剩余档案中的 personId+placeOfWelfareId
        Set<String> hasOtherFileSet = new HashSet<>(16);
        // Example: deleting a file for person 1 at place 10 while another file for person 1 at
        // place 10 remains adds "1_10" here, so that person row is kept.
        for (DynamicObject obj : otherFileDys) {
            String personId = obj.getString("person.id");
            String placeOfWelfareStr = obj.getString("welfarepayer.placeofwelfare.id");
            hasOtherFileSet.add(personId + "_" + placeOfWelfareStr);
        }
        // 过滤人员
        personKeySet.removeAll(hasOtherFileSet);

        //移除存在剩余档案中的key后，收集剩下的key中的person id list和 福利归属地list
        personIds.clear();
        placeofwelfareIds.clear();
        for (String personKey : personKeySet) {
            // Ids are numeric, so splitting on "_" yields exactly the person id at index 0 and the
            // place id at index 1.
            String[] personKeyArr = personKey.split("_");
            String employeeIdStr = personKeyArr[0];
            String placeofwelfareStr = personKeyArr[1];
            personIds.add(Long.parseLong(employeeIdStr));
            placeofwelfareIds.add(Long.parseLong(placeofwelfareStr));
        }
        //查询社保人员
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        // Loads the current hcsi_sinsurperson rows for the remaining persons and places, which
        // deleteFilePerson then removes.
        QFilter employeeFilter2 = new QFilter("person", "in", personIds);
        QFilter placeOfWelfareFilter2 = new QFilter("placeofwelfare", "in", placeofwelfareIds);
        BaseDataHisHelper.addHisCurrFilter(employeeFilter2);
        return serviceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"),
                new QFilter[]{employeeFilter2, placeOfWelfareFilter2});
    }

    /**
     * 删除社保人员
     *
     * @param personDys
     */
    private static void deleteFilePerson(DynamicObject[] personDys) {
        // Nothing to delete returns early without invoking the operation service.
        if (personDys == null || personDys.length == 0) {
            return;
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Runs the platform "delete" operation locally on the loaded rows. Its result is only
        // logged, so a failed deletion neither throws nor reaches the caller.
        OperationResult result = opImpl.localInvokeOperation("delete", personDys, operateOption);

        logger.info("------------deletePaysetting,isSuccess={}", result.isSuccess());
        logger.info("------------deletePaysetting,getMessage={}", result.getMessage());
    }


    public static void abandonFile(List<Long> idList) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Only the status column is loaded; each listed file gets status E and the batch is
        // written back in one update.
        QFilter qIdFilter = new QFilter("id", "in", idList);
        DynamicObject[] salaryFileDyobjs = fileServiceHelper.query("status", new QFilter[]{qIdFilter});
        for (DynamicObject salaryFileDyobj : salaryFileDyobjs) {
            salaryFileDyobj.set("status", "E");
        }
        fileServiceHelper.update(salaryFileDyobjs);
    }


    public static void setPersonViewPerCreByEmployeeId(IFormView view, Long employeeId) {
        // Resolves the employee to its person and fills the certificate fields from that person's
        // major current certificate.
        setPerCerInfo(view, queryPersonPerCreByEmployeeId(employeeId));
    }

    public static void setPersonViewPerCreByPersonId(IFormView view, Long personId) {
        setPerCerInfo(view, queryPersonPerCreByPersonId(personId));
    }

    /**
     * Writes certificate type and number into the form model; a null map clears both fields.
     */
    private static void setPerCerInfo(IFormView view, Map<String, Object> perCreMap) {
        if (perCreMap != null) {
            view.getModel().setValue("certificatetype", perCreMap.get("credentialstype_id"));
            view.getModel().setValue("certificatenumber", perCreMap.get("number"));
        } else {
            view.getModel().setValue("certificatetype", null);
            view.getModel().setValue("certificatenumber", null);
        }
    }

    public static String queryPersonCertificateNumberByEmployeeId(Long employeeId) {
        // An employee id of 0 short-circuits to null without any service call.
        if (employeeId == 0) {
            return null;
        }

        Map<String, Object> percreMap = queryPersonPerCreByEmployeeId(employeeId);
        if (percreMap != null) {
            // Returns the number field of the major current certificate record as a string.
            return String.valueOf(percreMap.get("number"));
        }
        return null;

    }

    public static Map<String, Object> queryPersonPerCreByEmployeeId(Long employeeId) {
        if (employeeId == 0) {
            return null;
        }
        // Loads only id and person.id of the employee, then delegates to the person-based
        // certificate lookup.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject employeeDy = serviceHelper.queryOne("id,person.id", employeeId);
        Long personId = employeeDy.getLong("person.id");
        return queryPersonPerCreByPersonId(personId);
    }

    public static Map<String, Object> queryPersonById(Long id) {
        // Fetches hrpi_person by id through listInfo and returns the first entry, or null when the
        // result is null or empty.
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_person", id, null, null);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result.get(0);

    }

    public static Map<String, Object> queryEmployeeById(Long id) {
        // Same as queryPersonById, for hrpi_employee.
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_employee", id, null, null);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result.get(0);

    }

    public static Map<String, Object> queryPersonPerCreByPersonId(Long personId) {
        if (personId == 0) {
            return null;
        }

        // Fetches all hrpi_percre records related to the person, passing the person id as the
        // relation id.
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_percre", null, null, personId);

        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }

        for (Map<String, Object> percre : result) {
            // Returns the first record flagged both iscurrentversion and ismajor; if none has
            // both, the result is null.
            if ((Boolean) percre.get("iscurrentversion") && (Boolean) percre.get("ismajor")) {
                return percre;
            }
        }

        return null;
    }

    /**
     * Calls listInfo of the hrpi IHRPIPersonSyncService with arguments in the fixed order entity
     * name, id, boId, relationId; callers fill id for direct lookups and relationId for records
     * tied to a person or employee.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> invokePersonListInfo(String entityName, Long id, Long boId,
                                                                  Long relationId) {
        String appId = "hrpi";
        String serviceName = "IHRPIPersonSyncService";
        String methodName = "listInfo";
        Object[] paras = new Object[]{entityName, id, boId, relationId};
        return (List<Map<String, Object>>) SITMServiceUtils.invokeHRMPService(appId, serviceName, methodName, paras);
    }

    public static Map<String, Object> queryPersonEmpentrelByEmployeeId(Long employeeId) {

        // The employee id is passed as the relation id; the first current-version hrpi_empentrel
        // record is returned, or null if none is current.
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_empentrel", null, null, employeeId);

        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }

        for (Map<String, Object> percre : result) {
            if ((Boolean) percre.get("iscurrentversion")) {
                return percre;
            }
        }

        return null;

    }


    private static Map<String, List<Map<String, Object>>> getPageCfg(IFormView view) {
        // The cfgid custom parameter placed by openFileBase selects the cached combined page
        // config. Its PageJson string is parsed into lists of page maps keyed by section, such as
        // toppage and siderentry.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Long cfgId = HRJSONUtils.getLongValOfCustomParam(customParams.get("cfgid"));
        Map<String, Object> dynFileAllCnf = CombinePageCfgCacheService.getInstance().getCfg(cfgId);

        String pageJson = (String) dynFileAllCnf.get("PageJson");
        Map<String, List<Map<String, Object>>> pageConfig = (Map<String, List<Map<String, Object>>>) SerializationUtils
                .fromJsonString(
                        pageJson,
                        Map.class);
        return pageConfig;
    }

    /**
     * 显示关联信息
     *
     * @param currentNumber
     * @param view
     */
    public static void showRelatedPage(String currentNumber, IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();

        Map<String, List<Map<String, Object>>> pageConfig = getPageCfg(view);
        List<Map<String, Object>> topPageList = pageConfig.get("toppage");
        List<Map<String, Object>> siderPageList = pageConfig.get("siderentry");
        Map<String, Object> currentSider = null;
        // The loop does not stop at a match, so if several sider entries share the number the last
        // one wins.
        for (Map<String, Object> siderMap : siderPageList) {
            String number = String.valueOf(siderMap.get("number"));
            if (currentNumber.equals(number)) {
                currentSider = siderMap;
            }
        }
        // An unknown number leaves the view unchanged.
        if (null == currentSider) {
            return;
        }

        FormShowParameter pageFormShowParameter = new FormShowParameter();
        // The related page reuses the current form's custom params, then adds the chosen entry
        // number, the parent page id, and both page lists as JSON strings for
        // sitbs_siderrelatepage.
        pageFormShowParameter.setCustomParams(formShowParameter.getCustomParams());
        pageFormShowParameter.setCustomParam("currentRelatePage", String.valueOf(currentSider.get("number")));
        pageFormShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        pageFormShowParameter.setCustomParam("toppage", SerializationUtils.toJsonString(topPageList));
        pageFormShowParameter.setCustomParam("parentpageid", view.getPageId());
        pageFormShowParameter.setCustomParam("siderentry", SerializationUtils.toJsonString(siderPageList));
        pageFormShowParameter.setFormId("sitbs_siderrelatepage");
        // 名称
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String name = (String) customParams.get("name");
        String caption = ResManager.loadKDString("人员社保档案关联信息", "SinsurFileServiceHelper_2",
                "sit-hcsi-formplugin");
        // The caption gets " - name" appended only when the name param set by openFileBase is
        // non-empty.
        if (StringUtils.isEmpty(name)) {
            pageFormShowParameter.setCaption(caption);
        } else {
            pageFormShowParameter.setCaption(caption + " - " + name);
        }
        view.showForm(pageFormShowParameter);

    }


    public static Set<Long> getAlreadyCalFileIds(List<Long> ids) {
        // Returns the boids, among the given ids, that are referenced by any hcsi_calperson row
        // through sinsurfilev.boid; the set collapses duplicates.
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection persons = personHelper.queryOriginalCollection("sinsurfilev.boid",
                new QFilter("sinsurfilev.boid", "in", ids).toArray());
        return persons.stream().map(person -> person.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
    }


    public static Set<Long> getAlreadyDclFileIds(List<Long> ids) {
        // Same check against hcsi_dclperson, matching on sinsurfile.id instead of a boid.
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_dclperson");
        DynamicObjectCollection persons = personHelper.queryOriginalCollection("sinsurfile.id",
                new QFilter("sinsurfile.id", "in", ids).toArray());
        return persons.stream().map(person -> person.getLong("sinsurfile.id")).collect(Collectors.toSet());
    }

    /**
     * 回收编码
     *
     * @param codeRuleFiles
     */
    public static void recycleNumbers(List<DynamicObject> codeRuleFiles) {
        // Null or empty input returns at once.
        if (codeRuleFiles == null || codeRuleFiles.size() <= 0) {
            return;
        }

        List<String> numbers = codeRuleFiles.stream().map(codeRuleFile -> codeRuleFile.getString("number")).collect(
                Collectors.toList());
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Numbers that already exist on stored files are still in use and are removed from the
        // caller's list, which must therefore be mutable. Example: inputs A and B with A already
        // stored leaves only B to be recycled.
        DynamicObjectCollection dbFiles = fileHelper.queryOriginalCollection("number",
                new QFilter("number", "in", numbers).toArray());
        Set<String> dbNumbers = dbFiles.stream().map(dbFile -> dbFile.getString("number")).collect(Collectors.toSet());
        codeRuleFiles.removeIf(coleRuleFile -> dbNumbers.contains(coleRuleFile.getString("number")));

        if (codeRuleFiles.size() > 0) {
            // Recycles the remaining numbers for hcsi_sinsurfile under the current request's org
            // id, passing objects and numbers in the same order.
            CodeRuleServiceHelper.recycleBatchNumber("hcsi_sinsurfile",
                    codeRuleFiles.toArray(new DynamicObject[0]),
                    String.valueOf(RequestContext.get().getOrgId()),
                    codeRuleFiles.stream().map(coldRuleFile -> coldRuleFile.getString("number")).toArray(String[]::new));
        }
    }

    /**
     * 设置人员社保档案的默认值
     *
     * @param SinSurFiles 社保档案
     */
    public static void setSinSurFileDefaultValue(DynamicObject[] SinSurFiles) {
        // Sets each file's name from its employee's person name and, for files whose isescrowstaff
        // is false, copies welfarepayer into welfarepayertheory. Persons of files whose
        // personindexid is still 0 are collected so setPersonIndexId can fill them in one query.
        Set<Long> personIds = new HashSet<>(SinSurFiles.length);
        for (DynamicObject dataEntity : SinSurFiles) {
            dataEntity.set("name", dataEntity.get("employee.person.name"));
            if (!dataEntity.getBoolean("isescrowstaff")) {
                dataEntity.set("welfarepayertheory", dataEntity.get("welfarepayer"));
            }
            if (dataEntity.getLong("personindexid") == 0) {
                personIds.add(dataEntity.getLong("person.id"));
            }
        }
        setPersonIndexId(SinSurFiles, personIds);
    }

    private static void setPersonIndexId(DynamicObject[] SinSurFiles, Set<Long> personIds) {
        // An empty set means every file already has an index, so no query is made.
        if (personIds == null || personIds.size() == 0) {
            return;
        }
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        String selectProperties = "id,personindexid";
        // Reads only id and personindexid of the needed persons, keyed by id for lookup per file.
        DynamicObject[] personColl =
                personHelper.queryOriginalArray(selectProperties,
                        new QFilter("id", "in", personIds).toArray()
                );

        Map<Long, DynamicObject> personIdToObjMap = new HashMap<>(16);
        for (DynamicObject person : personColl) {
            personIdToObjMap.put(person.getLong("id"), person);
        }
        for (DynamicObject dataEntity : SinSurFiles) {
            long personId = dataEntity.getLong("person.id");
            DynamicObject person = personIdToObjMap.get(personId);
            // Files that already hold a non-zero personindexid are left alone.
            if (dataEntity.getLong("personindexid") != 0) {
                continue;
            }
            if (person == null) {
                // A person not found gets personindexid -1 and an error log, so the file no longer
                // holds 0.
                logger.error("person id {} not query", personId);
                dataEntity.set("personindexid", -1L);
            } else {
                dataEntity.set("personindexid", person.getLong("personindexid"));
            }
        }
    }

    /**
     * 匹配员工
     *
     * @param entityDyObj 档案
     * @param empObjs     员工对象
     * @param isNew       是否新增实体
     * @param dataSrc     数据来源
     * @return 员工实体的值
     */
    public static BaseResult<?> matchEmployee(DynamicObject entityDyObj, List<DynamicObject> empObjs, boolean isNew,
                                              String dataSrc) {
        // The employee field may hold a loaded object or a raw Long id; any other value, including
        // null, leaves empId at 0.
        Object employee = entityDyObj.get("employee");
        long empId = 0;
        if (employee instanceof DynamicObject) {
            empId = ((DynamicObject) employee).getLong("id");
        } else if (employee instanceof Long) {
            empId = (Long) employee;
        }

        // When an employee is already set and sinsurstatus is not "normal", the candidate with
        // that id is returned as-is without any date check.
        if (empId != 0 && !HRStringUtils.equals("normal", entityDyObj.getString("sinsurstatus"))) {
            for (DynamicObject empObj : empObjs) {
                if (empObj.getLong("id") == empId) {
                    return BaseResult.success(empObj);
                }
            }
        }
        // 按照开始日期升序排序
        empObjs.sort((o1, o2) -> {
            Date startDate1 = o1.getDate("startdate");
            Date startDate2 = o2.getDate("startdate");
            if (startDate1 == null && startDate2 == null) {
                return 0;
            }
            if (startDate1 == null) {
                return 1;
            }
            if (startDate2 == null) {
                return -1;
            }
            return startDate1.compareTo(startDate2);
        });


        DynamicObject latestEmp = null;
        Date bsed = entityDyObj.getDate("bsed");
        Set<String> dataRanges = Sets.newLinkedHashSetWithExpectedSize(empObjs.size());
        // Re-matching by date range applies to records loaded from the database when dataSrc is
        // PAGE, and to every IMPORT; all other cases use the latest-start rule below.
        boolean reMatch = (entityDyObj.getDataEntityState().getFromDatabase() && "PAGE".equals(dataSrc)) || "IMPORT".equals(dataSrc);
        for (DynamicObject empObj : empObjs) {
            Date startDate = empObj.getDate("startdate");
            // 任职日期 包含开始和结束日期、
            Date endDate = empObj.getDate("enddate");
            // A new entity accepts any candidate, while an existing one only accepts candidates of
            // its own person.
            boolean match = isNew || entityDyObj.getLong("person.id") == empObj.getLong("person.id");
            if (!match) {
                logger.info("Trace by Alder: not match: {}, {}", entityDyObj.getLong("person.id"), empObj.getLong("person.id"));
            }
            if (match) {
                if (reMatch) {
                    // 重新匹配时按社保开始日期匹配任职区间
                    if (startDate != null && SitDateUtil.isCover(bsed, startDate, endDate)) {
                        entityDyObj.set("employee", empObj);
                        if (isNew) {
                            // 新增的数据处理人员
                            entityDyObj.set("person", empObj.getDynamicObject("person"));
                        }
                        return BaseResult.success(empObj);
                    } else {
                        // Ranges that do not cover bsed are kept as "[yyyy-MM-dd~yyyy-MM-dd]"
                        // strings; the linked set keeps start order and drops repeats for the
                        // failure message.
                        StringBuilder builder = new StringBuilder("[");
                        builder.append(SITDateTimeUtils.format(startDate, "yyyy-MM-dd"))
                                .append('~')
                                .append(SITDateTimeUtils.format(endDate, "yyyy-MM-dd"))
                                .append(']');
                        dataRanges.add(builder.toString());
                    }
                } else if (bsed != null && startDate != null && !bsed.before(startDate)) {
                    latestEmp = empObj;
                }
            }
        }
        // The latest-start candidate is accepted only when it is the employee already set;
        // otherwise the call fails, listing the collected ranges joined by commas, and none are
        // listed outside re-match mode.
        if (handleLastEmp(entityDyObj, isNew, empId, latestEmp)) {
            return BaseResult.success(latestEmp);
        }

        return BaseResult.fail(Joiner.on(",").join(dataRanges));
    }

    /**
     * Returns true and writes the employee, plus the person for new entities, only when latestEmp
     * exists and its id equals the current employee id.
     */
    private static boolean handleLastEmp(DynamicObject entityDyObj, boolean isNew, long empId, DynamicObject latestEmp) {
        if (latestEmp != null) {
            logger.info("Trace by Alder: latestEmp matched: {}, {} of {} - {}", latestEmp.getLong("person.id"), latestEmp.getLong("id"), entityDyObj.getString("number"), empId);
            if (latestEmp.getLong("id") == empId) {
                // 兼顾当前实体
                entityDyObj.set("employee", latestEmp);
                if (isNew) {
                    // 新增的数据处理人员
                    entityDyObj.set("person", latestEmp.getDynamicObject("person"));
                }
                return true;
            }
        }
        return false;
    }


    /**
     * 校验修改时间
     *
     * @param view
     * @param args
     */
    public static void checkModifyTime(IFormView view, BeforeDoOperationEventArgs args) {
        // Compares the form's modify time with the stored record's, loaded by pk with the form id
        // as the entity name. A missing record or a newer stored time shows an error and cancels
        // the operation.
        Date fileModifyTime = view.getModel().getDataEntity().getDate("modifytime");
        Object fileId = view.getModel().getDataEntity().getPkValue();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(view.getFormShowParameter().getFormId());
        DynamicObject file = helper.queryOne(fileId);
        if (file == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("数据已发生变化，请退出后重新编辑。",
                            "SinsurFileServiceHelper_3", "sit-hcsi-formplugin"));
            args.setCancel(true);
            return;
        }
        Date dbModifyTime = file.getDate("modifytime");
        // If either time is null the comparison is skipped and the operation goes ahead.
        if (fileModifyTime != null && dbModifyTime != null) {
            if (dbModifyTime.after(fileModifyTime)) {
                view.showErrorNotification(
                        ResManager.loadKDString("数据已发生变化，请退出后重新编辑。",
                                "SinsurFileServiceHelper_3", "sit-hcsi-formplugin"));
                args.setCancel(true);
            }
        }
    }

    public static boolean isNotValidator() {
        // The default implementation returns false, so without a registered replacement the method
        // returns false.
        ISinSurFileBsedValidatorPlugin defaultPlugin = new ISinSurFileBsedValidatorPlugin() {
            @Override
            public boolean isNotValidator() {
                return false;
            }
        };
        // An AtomicBoolean carries the result out of the lambda, since a captured local must be
        // effectively final.
        AtomicBoolean isNotValidator = new AtomicBoolean(false);
        // Creates the extension proxy keyed by the interface name plus "#isNotValidator"; a
        // replacement registered under that key decides the returned value.
        HRPluginProxy<ISinSurFileBsedValidatorPlugin> hrPluginProxy = HRPlugInProxyFactory
                .create(defaultPlugin, ISinSurFileBsedValidatorPlugin.class,
                        ISinSurFileBsedValidatorPlugin.class.getName() + "#isNotValidator", null);
        // 取缺省实现并且处理结果
        hrPluginProxy.callReplaceIfPresent(replacePlugin -> {
            isNotValidator.set(((ISinSurFileBsedValidatorPlugin) replacePlugin).isNotValidator());
            return null;
        });
        return isNotValidator.get();
    }

}
