/*
 * Replaces the list's standard export for three entities with a modal export-progress form, then
 * fills in the exported rows itself. beforeDoOperation cancels the three export operations, stores
 * the target entity number and the selected primary keys in the page cache, and opens the progress
 * form. When no rows were selected, beforeQueryOfExport stores the ids that match the list filters
 * instead. afterQueryOfExport then rewrites the queried rows for each entity. The cache keys
 * "entitynumber", "selectedRowIds" and "batchs" are the shared state, so the operation step must
 * run before the query events, and person rows are read in slices of 1000 ids.
 */
package kd.sit.hcsi.formplugin.web.file;

import com.google.common.collect.HashBasedTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileExportListPlugin extends AbstractListPlugin implements SinsurFileConstants {
    private final static Log LOGGER = LogFactory.getLog(SinsurFileExportListPlugin.class);

    /**
     * Action id of the close callback attached to the progress form.
     */
    private static final String CALLBACK_EXPORT = "callBack_export";

    /**
     * Queries the file entity; the ids in "selectedRowIds" are ids of this entity, whichever
     * entity is being exported.
     */
    private final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");

    private final HRBaseServiceHelper fileImpHelper = new HRBaseServiceHelper("hcsi_sinsurfile_imp");

    private final HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");

    /**
     * Template id for each export entity; an entity not in the map sends "0".
     */
    private static final Map<String, String> TEMPLATEID_MAP = new HashMap<>(16);

    /**
     * Maps a field to "entity.property", which getPrivacyValue splits on the dot to find the
     * metadata used for masking.
     */
    public static final Map<String, String> PRIVACY_MAP = new HashMap<>(16);

    /**
     * Per-instance metadata cache, filled lazily in getPrivacyValue so rows after the first skip
     * the lookup.
     */
    public final Map<String, MainEntityType> mainEntityTypeMap=new HashMap<>(16);

    /**
     * Entry fields that setPersonData fills explicitly, either with masked values or from
     * differently named source fields; the generic copy loop skips them so raw values never
     * overwrite them.
     */
    private static Set<String> areadydealProps = new HashSet<>(16);
    static {
        areadydealProps.add("registertype");
        areadydealProps.add("category");
        areadydealProps.add("sinsuraccount");
        areadydealProps.add("housingfundac");
        areadydealProps.add("commentp");
        areadydealProps.add("bsedp");

        TEMPLATEID_MAP.put("hcsi_sinsurfile_imp", "1492790074075512832");
        TEMPLATEID_MAP.put("hcsi_sinsurfile", "1492795595725733888");
        TEMPLATEID_MAP.put("hcsi_sinsurperson", "1492796983587373056");

        PRIVACY_MAP.put("category","hcsi_sinsurperson.category");
        PRIVACY_MAP.put("sinsuraccount","hcsi_sinsurperson.sinsuraccount");
        PRIVACY_MAP.put("housingfundac","hcsi_sinsurperson.housingfundac");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        long startTime = System.currentTimeMillis();
        super.beforeDoOperation(args);
        // 清空导出的实体numbr
        this.getView().getPageCache().remove("entitynumber");
        // The cached entity number was cleared just above, so the query hooks only act when one of
        // the three export cases below sets it again.
        FormOperate fo = (FormOperate)args.getSource();
        String operateKey = fo.getOperateKey();
        switch (operateKey) {
            case "exportlist":
                // Cancelling stops the standard export; the progress form opened next drives the
                // export of the chosen entity instead.
                args.setCancel(true);
                showPersonExportDataProgressView("hcsi_sinsurfile");
                break;
            case "exportlistwithperson":
                args.setCancel(true);
                showPersonExportDataProgressView("hcsi_sinsurfile_imp");
                break;
            case "exportlistperson":
                args.setCancel(true);
                showPersonExportDataProgressView("hcsi_sinsurperson");
                break;
            default:
                break;
        }
        LOGGER.info(" SinsurFileExportListPlugin run time: {}", System.currentTimeMillis() - startTime);
    }

    /**
     * 导出进度条显示
     * 
     * @param entitynumber 导出的实体numbr
     */
    private void showPersonExportDataProgressView(String entitynumber) {
        // The progress form inherits the app id of the current list view.
        FormShowParameter currentFormShowParameter = this.getView().getFormShowParameter();
        FormShowParameter formShowParameterExport = new FormShowParameter();
        formShowParameterExport.setFormId("bos_exportdataprogress");
        formShowParameterExport.getOpenStyle().setShowType(ShowType.Modal);
        // 取到当前所属应用id
        formShowParameterExport.setCustomParam("ServiceAppId", currentFormShowParameter.getServiceAppId());
        // 弹出进度框是否将页面充满
        formShowParameterExport.setCustomParam("fillparent", null);
        // 要导出的实体number
        formShowParameterExport.setCustomParam("entitynumber", entitynumber);
        // 要导出的实体的实体显示名
        String entityName = EntityMetadataCache.getDataEntityType(entitynumber).getDisplayName().toString();
        formShowParameterExport.setCustomParam("entityname", entityName);
        // 导出excle要使用的模板id
        formShowParameterExport.setCustomParam("templateId", TEMPLATEID_MAP.getOrDefault(entitynumber, "0"));

        formShowParameterExport.setCustomParam("byList", null);
        // 导出文件类型，判断是列表导出还是模板导出
        formShowParameterExport.setCustomParam("EXPORT_LIST_TYPE", "IMPT");
        formShowParameterExport.setCustomParam("billViewExport", Boolean.FALSE);
        // The callback is bound to this plugin under CALLBACK_EXPORT.
        formShowParameterExport.setCloseCallBack(new CloseCallBack(this, CALLBACK_EXPORT));
        // 弹出进度条
        this.getView().showForm(formShowParameterExport);
        // 保存导出的实体numbr
        this.getView().getPageCache().put("entitynumber", entitynumber);

        // The selected primary keys are captured as JSON; an empty selection stores an empty
        // array, which beforeQueryOfExportForPerson treats as "use the list filters".
        IListView listView = (IListView)this.getView();
        Object[] ids = listView.getSelectedRows().getPrimaryKeyValues();
        this.getView().getPageCache().putBigObject("selectedRowIds", SerializationUtils.toJsonString(ids));
        // Removing the counter resets paging, so the first queryPersonByBatch call starts at index
        // 0.
        this.getView().getPageCache().remove("batchs");
    }

    /**
     * @param event 导出事件
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent event) {
        IPageCache pageCache = this.getView().getPageCache();
        String entityNumber = pageCache.get("entitynumber");
        // Only the two person-related exports need the id list; the file export keeps the
        // platform's own query result.
        if ("hcsi_sinsurfile_imp".equals(entityNumber) || "hcsi_sinsurperson".equals(entityNumber)) {
            beforeQueryOfExportForPerson(event);
        }
    }

    /**
     * 处理 社保信息导入完整表、人员 选择行的导出数据
     *
     * @param event 导出数据事件，未选择行时按其过滤条件查询
     */
    private void beforeQueryOfExportForPerson(BeforeQueryOfExportEvent event) {
        QFilter[] filters = event.getFilters();
        // 查询当前导出对象
        IPageCache pageCache = this.getView().getPageCache();
        String entitynumber = pageCache.get("entitynumber");
        if ("hcsi_sinsurperson".equals(entitynumber) || "hcsi_sinsurfile_imp".equals(entitynumber)) {
            String selectedRowIdStr = pageCache.getBigObject("selectedRowIds");
            List<Long> selectedRowIds = SerializationUtils.fromJsonStringToList(selectedRowIdStr, Long.class);
            // With nothing selected, every file id matching the list filters is stored; for
            // example, 2500 matches are later sliced by queryPersonByBatch into 0–999, 1000–1999
            // and 2000–2499.
            if (selectedRowIds == null || selectedRowIds.isEmpty()) {
                DynamicObjectCollection fileDys =
                    fileHelper.queryOriginalCollection("id", filters);
                List<Long> ids = fileDys.stream()
                    .map(ele -> ele.getLong("id"))
                    .collect(Collectors.toList());
                pageCache.putBigObject("selectedRowIds",
                    SerializationUtils.toJsonString(ids));
                // Clears the batch counter so slicing of the new id list starts from the
                // beginning.
                pageCache.remove("batchs");
            }
        }
    }

    /**
     *  导出数据事件监听，设置导出数据
     * @param event 导出数据事件
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent event) {
        // 查询当前导出对象
        IPageCache pageCache = this.getView().getPageCache();
        String entitynumber = pageCache.get("entitynumber");
        if ("hcsi_sinsurperson".equals(entitynumber)) {
            // 处理 @社保人员信息表
            afterQueryOfExportForPerson(event);
        } else if ("hcsi_sinsurfile_imp".equals(entitynumber)) {
            // 处理 @社保信息导入完整表
            afterQueryOfExportForWithPerson(event);
        } else if ("hcsi_sinsurfile".equals(entitynumber)) {
            // 处理 @社保信息导入表
            DynamicObject[] fileDys = event.getQueryValues();
            for (DynamicObject fileDy : fileDys) {
                String name = fileDy.getString("employee.person.name");
                // The name is copied only when it is non-empty and the row's type actually has a
                // personname property; otherwise set would target a missing field.
                if (!StringUtils.isEmpty(name) && fileDy.getDataEntityType().getProperties().containsKey("personname")) {
                    fileDy.set("personname", name);
                }
            }
        }
    }

    /**
     * 处理 社保信息导入完整表
     *
     * @param event 导出事件
     */
    private void afterQueryOfExportForWithPerson(AfterQueryOfExportEvent event) {
        DynamicObject[] dys = event.getQueryValues();
        //  查询社保信息导入表里的社保人员、分组信息，然后在设置明细值,人员姓名特殊处理
        Map<String, DynamicObject> personMap = getPersonMap(dys);
        for (DynamicObject dy : dys) {
            setPersonData(dy, personMap);
        }
        event.setQueryValues(dys);
        // Custom order keeps the rows in the array order given here.
        event.setCustomOrder(true);
    }

    /**
     * 设置人员相关信息值
     *
     * @param fileDy    导入社保信息
     * @param personMap 社保人员信息
     */
    private void setPersonData(DynamicObject fileDy, Map<String, DynamicObject> personMap) {
        String name = fileDy.getString("employee.person.name");
        if (!StringUtils.isEmpty(name) && fileDy.getDataEntityType().getProperties().containsKey("personname")) {
            fileDy.set("personname", name);
        }
        // The key concatenates the person id and the welfare place id as strings, e.g. "12" +
        // "345" gives "12345", which is the same format getPersonMap builds, so the lookups match.
        String key = fileDy.getString("employee.person.id") + fileDy.getString("welfarepayer.placeofwelfare.id");
        DynamicObject personDy = personMap.get(key);
        // A file row with no matching person record is exported with only personname filled and no
        // person entry.
        if (personDy == null) {
            return;
        }
        // 设置人员姓名
        if (!StringUtils.isEmpty(name) && personDy.getDataEntityType().getProperties().containsKey("personname")) {
            personDy.set("personname", name);
        }
        // 特殊处理部分值
        DynamicObject personEntry = fileImpHelper.generateEmptyEntryDynamicObject("hcsi_sinsurperson");
        personEntry.set("registertype", personDy.get("registertype"));
        Object privacyValueCategory = getPrivacyValue(personDy.get("category"), "category", personDy);
        personEntry.set("category", privacyValueCategory);
        Object privacyValueSinsuraccount = getPrivacyValue(personDy.get("sinsuraccount"), "sinsuraccount", personDy);
        personEntry.set("sinsuraccount", privacyValueSinsuraccount);
        Object privacyValueHousingfundac = getPrivacyValue(personDy.get("housingfundac"), "housingfundac", personDy);
        personEntry.set("housingfundac", privacyValueHousingfundac);
        // The source fields bsed and comment land in the entry fields bsedp and commentp; these
        // are listed in areadydealProps for that reason.
        personEntry.set("bsedp", personDy.get("bsed"));
        personEntry.set("commentp", personDy.get("comment"));
        // 其他字段批量填充
        EntryType entryType = (EntryType) personEntry.getDynamicObjectType();
        Map<String, IDataEntityProperty> fields = entryType.getFields();
        // Every other entry field is copied by identical name from the person record.
        for (String field : fields.keySet()) {
            if (!areadydealProps.contains(field)) {
                personEntry.set(field, personDy.get(field));
            }
        }
        fileDy.getDynamicObjectCollection("hcsi_sinsurperson").add(personEntry);
    }

    /**
     * 按隐私配置对字段值脱敏
     */
    private Object getPrivacyValue(Object dataVal, String field, DynamicObject dataObj) {
        // A field without a PRIVACY_MAP entry, such as registertype, is returned unchanged.
        Object desensitizeValue = dataVal;
        String privacyInfo = PRIVACY_MAP.get(field);
        if (SITStringUtils.isNotEmpty(privacyInfo)) {
            // For example, "hcsi_sinsurperson.sinsuraccount" yields entity "hcsi_sinsurperson" and
            // key "sinsuraccount".
            String[] privacyInfoArr = privacyInfo.split("\\.");
            String entityId = privacyInfoArr[0];
            String key = privacyInfoArr[1];
            MainEntityType mainEntityType = mainEntityTypeMap.get(entityId);
            if (mainEntityType == null) {
                mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                mainEntityTypeMap.put(entityId, mainEntityType);
            }
            IDataEntityProperty property = mainEntityType.findProperty(key);
            // A basedata value is replaced by the value of its display property before masking, so
            // the export gets text rather than the referenced object.
            if (property instanceof BasedataProp && desensitizeValue != null) {
                desensitizeValue = ((DynamicObject) desensitizeValue).get(((BasedataProp) property).getDisplayProp());
            }
            // Masking uses the current language, the "EXPORT" scene and the whole record, and its
            // result replaces the value.
            desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
                "EXPORT", dataObj, desensitizeValue);
        }
        return desensitizeValue;
    }

    /**
     * 查询出导出单据实体对应社保人员信息
     *
     * @param files 社保信息导入数据
     * @return 社保人员信息
     */
    private Map<String, DynamicObject> getPersonMap(DynamicObject[] files) {
        Map<String, DynamicObject> personMap = new HashMap<>(16);
        DynamicObject[] dys = queryPerson(files);
        for (DynamicObject dy : dys) {
            // Keys use the same person-plus-place format as setPersonData; if two records share a
            // key, the later one replaces the earlier.
            String key = dy.getString("person.id") + dy.getString("placeofwelfare.id");
            personMap.put(key, dy);
        }
        return personMap;
    }

    /**
     * 处理 @社保人员信息表
     *
     * @param event 导出事件
     */
    private void afterQueryOfExportForPerson(AfterQueryOfExportEvent event) {
        // 查询需要导出的社保人员记录集合
        DynamicObject[] personDys = queryPersonByBatch();
        // 人员姓名 & 工号 特殊处理
        for (DynamicObject personDy : personDys) {
            String name = personDy.getString("person.name");
            if (!StringUtils.isEmpty(name) && personDy.getDataEntityType().getProperties().containsKey("personname")) {
                personDy.set("personname", name);
            }
            String number = personDy.getString("person.number");
            if (!StringUtils.isEmpty(number) && personDy.getDataEntityType().getProperties().containsKey("employee")) {
                DynamicObject employee = personDy.getDynamicObject("employee");
                // When no file row supplied an employee for this person and place, a placeholder
                // of the property's type is built, with the person record's id as its id, so a
                // number can still be shown.
                if (employee == null) {
                    BasedataProp property = (BasedataProp) ((DynamicObjectType) personDy.getDataEntityType()).getProperty("employee");
                    employee = new DynamicObject((DynamicObjectType) property.getComplexType());
                    employee.set("id", personDy.getLong("id"));
                    personDy.set("employee", employee);
                }
                // The employee number is taken from person.number, overwriting the value on any
                // employee object carried over from the file row.
                employee.set("empnumber", number);
            }
        }

        // 返回最终导出的记录集合
        event.setQueryValues(personDys);
        // 使用自定义的记录顺序
        event.setCustomOrder(true);
    }

    /**
     * 查询社保人员信息
     *
     * @param files 社保信息导入数据
     * @return 社保人信息
     */
    private DynamicObject[] queryPerson(DynamicObject[] files) {
        // 根据导入的社保单据信息查询社保人员
        List<Long> fileIds = Arrays.stream(files).map(ele -> ele.getLong("id"))
            .collect(Collectors.toList());
        // File rows are re-read by id to get their person and welfare place, which the exported
        // rows may not carry.
        DynamicObject[] fileDys = fileHelper.query("person.id,welfarepayer.placeofwelfare.id",
            new QFilter("id", "in", fileIds).toArray());
        Map<Long, Set<Long>> personPlaceMap = new HashMap<>(16);
        for (DynamicObject fileDy : fileDys) {
            // Builds person id → set of welfare place ids, adding each place under its person.
            Set<Long> placeSet = personPlaceMap.getOrDefault(fileDy.getLong("person.id"), new HashSet<>(16));
            placeSet.add(fileDy.getLong("welfarepayer.placeofwelfare.id"));
            personPlaceMap.put(fileDy.getLong("person.id"), placeSet);
        }

        QFilter employeeFilter = new QFilter("person", "in", personPlaceMap.keySet());
        // Records whose status is "E" are excluded.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] persons =
            personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[] {employeeFilter, statusFilter});
        // 只导出 人员、福利发放地相匹配的数据
        return Arrays.stream(persons).filter(ele -> {
            Set<Long> placeIds = personPlaceMap.get(ele.getLong("person.id"));
            return placeIds != null && placeIds.contains(ele.getLong("placeofwelfare.id"));
        }).toArray(DynamicObject[]::new);
    }

    /**
     * 
     * @return 按rowid + 分组查询人员信息
     */
    private DynamicObject[] queryPersonByBatch() {
        IPageCache pageCache = this.getView().getPageCache();
        String selectedRowIdStr = pageCache.getBigObject("selectedRowIds");
        List<Long> selectedRowIds = SerializationUtils.fromJsonStringToList(selectedRowIdStr, Long.class);
        // Without a cached counter, the first slice (batch 0) is read.
        int batchNum = 0;
        String batchs = pageCache.get("batchs");
        if (SITStringUtils.isNotEmpty(batchs)) {
            batchNum = Integer.parseInt(batchs);
        }
        // Batch 0 covers indices 0–1000 and batch 2 of 2500 ids covers 2000–2500, because the end
        // index is capped at the list size.
        int startIndex = batchNum * 1000;
        // 1000 一次查询
        int endIndex = (batchNum + 1) * 1000;
        endIndex = Math.min(endIndex, selectedRowIds.size());
        List<Long> batchIds = selectedRowIds.subList(startIndex, endIndex);
        // 只有单据有工号，后续要查找员工信息，需查询出来
        DynamicObject[] fileDys =
            fileHelper.query("person.id,employee.id,employee.empnumber,welfarepayer.placeofwelfare.id",
                new QFilter("id", "in", batchIds).toArray());
        Map<Long, Set<Long>> personPlaceMap = new HashMap<>(16);
        // Table keyed by person id and place id that holds the employee from the file row.
        HashBasedTable<Long, Long, DynamicObject> employeeMap = HashBasedTable.create();
        for (DynamicObject fileDy : fileDys) {
            long personId = fileDy.getLong("person.id");
            long placeId = fileDy.getLong("welfarepayer.placeofwelfare.id");
            Set<Long> placeSet = personPlaceMap.getOrDefault(personId, new HashSet<>(16));
            placeSet.add(placeId);
            personPlaceMap.put(personId, placeSet);
            DynamicObject employee = fileDy.getDynamicObject("employee");
            if (employee != null) {
                employeeMap.put(personId, placeId, employee);
            } else {
                // A later file row without an employee removes the entry for that pair, so the
                // last file row for each pair decides the employee.
                employeeMap.remove(personId, placeId);
            }
        }
        QFilter employeeFilter = new QFilter("person", "in", personPlaceMap.keySet());
        QFilter statusFilter = new QFilter("status", "!=", "E");
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] persons =
            personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[] {employeeFilter, statusFilter});
        // 只导出 人员、福利发放地相匹配的数据
        List<DynamicObject> personList = Arrays.stream(persons).filter(ele -> {
            long personId = ele.getLong("person.id");
            long placeId = ele.getLong("placeofwelfare.id");
            Set<Long> placeIds = personPlaceMap.get(personId);
            boolean result =  placeIds != null && placeIds.contains(placeId);
            // 因为社保人员表没有工号,需要将其分组id对应的员工放到社保人员信息对应属性上
            if (result) {
                // The employee may be null here; afterQueryOfExportForPerson then builds a
                // placeholder for it.
                ele.set("employee", employeeMap.get(personId, placeId));
            }
            return result;
        }).collect(Collectors.toList());
        // Advances the counter so the next call reads the next 1000 ids.
        pageCache.put("batchs", String.valueOf(batchNum + 1));
        // Only matched person records are returned, so the count can differ from the slice size.
        return personList.toArray(new DynamicObject[0]);
    }
}
