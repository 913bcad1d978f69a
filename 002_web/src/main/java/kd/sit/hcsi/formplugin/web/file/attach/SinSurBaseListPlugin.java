/*
 * Lists social insurance base records and runs their Excel import. setFilter narrows rows by the
 * passed-in file id and by the user's permitted orgs. beforePackageData loads each page's
 * contribution values into a shared map, and packageData then formats cells from that map. On the
 * history view, the list drops its operation columns and rebuilds the version-status filter. An
 * import starts from an operation that opens a modal dialog, and its close callback then reads the
 * workbook, checks the header against the expected template, turns rows into parameter maps and
 * runs the import on a thread pool. Progress and results go into an app cache keyed by the import
 * log id, and into the import log.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPool;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sit.hcsi.business.file.HcsiSinsurBaseImportLogHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.datatype.DoubleConverter;

/**
 * 基数维护列表插件
 */
public class SinSurBaseListPlugin extends AbstractListPlugin {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurBaseListPlugin.class);

    /**
     * Maps each loaded base record's primary key to its contribution values, keyed by list field
     * key. getInsurencePropValue fills it for the current page before packageData reads it per
     * cell. Entries are added per page and never removed, so a record loaded again just replaces
     * its own entry.
     */
    private Map<Object, Map<String, String>> SIN_SUR_BASE_INSURENCE_PROP_VALUE = new HashMap<>(16);

    /**
     * For each import type, the highest sheet row number that readExcelData still treats as
     * header. Type "1" needs six non-empty header rows (checkExcelDesc checks size 6 and reads
     * rows 4 and 5). Type "2" needs four (rows 2 and 3), which fits thresholds 5 and 3 when rows
     * count from zero.
     */
    private static Map<String, Integer> typeHeaderRowMap = new HashMap<>(2);

    static {
        typeHeaderRowMap.put("1", 5);
        typeHeaderRowMap.put("2", 3);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // A null filter list leaves nothing to extend, so neither the file, org nor sort settings
        // are applied.
        if (qFilters == null) {
            return;
        }
        // 移除默认的HR过滤条件
        BaseDataHisHelper.removeDefaultHRQFilter(getView(), qFilters);

        // 按传入的档案过滤
        Long sinSurFileId = (Long)getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        // Both null and 0 mean the list was opened without a file, so every file's bases stay
        // visible.
        if (sinSurFileId != null && sinSurFileId != 0) {
            qFilters.add(new QFilter("sinsurfile", "=", sinSurFileId));
        }

        // Restricts rows to the user's permitted orgs. All-org permission adds no org filter, and
        // an empty org list matches no rows.
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurbase", "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            if (hasPermOrgs != null && hasPermOrgs.size() > 0) {
                qFilters.add(new QFilter("sinsurfile.org", "in", hasPermOrgs));
            } else {
                qFilters.add(new QFilter("id", "=", 0L));
            }
        }

        // This server-side order is the only one the user gets, because beforeCreateListColumns
        // marks every column as not sortable.
        setFilterEvent.setOrderBy("sinsurfile.number asc,welfaretype.name desc,hisversion desc");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only these two F7 fields get extra filters; any other field keeps the platform's default
        // selection list.
        switch (fieldName) {
            case "sinsurfile.org.id":
                HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("hcsi", "hcsi_sinsurfile");
                if (!permOrgs.hasAllOrgPerm()) {
                    args.getQfilters().add(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
                }
                break;
            case "sinsurfile.welfarepayer.id":
                Set<Long> welfarePayerSetByPermItem = SITPermissionServiceHelper.getWelfarePayerSetByPermItem("hcsi", "hcsi_sinsurfile");
                // A null or empty payer set adds no filter, so every payer stays selectable in
                // that case.
                if (welfarePayerSetByPermItem != null && welfarePayerSetByPermItem.size() > 0) {
                    args.getQfilters().add(new QFilter("id", "in", welfarePayerSetByPermItem));
                }
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Lookup (selection) lists skip the history handling and keep all columns and buttons.
        if (!isLookup()) {
            boolean isHisList = isHisList(this.getView());
            if (isHisList) {
                // 历史列表移除操作列
                this.removeOperationColumn(args);
                // 隐藏部分功能按钮
                this.getView().setVisible(Boolean.FALSE, new String[]{"confirmchange", "deletehisbtn"});
                // The tblclosehis button is hidden only when removeHrDatastatusFilter is passed;
                // the same parameter makes filterContainerInit keep the default filters.
                if (BaseDataHisHelper.isHisList(this.getView())
                        && this.getView().getFormShowParameter().getCustomParam("removeHrDatastatusFilter") != null) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tblclosehis"});
                }
            }
        }

        // 不排序
        List<IListColumn> columnList = args.getListColumns();
        // Applies to every column, including those left after removeOperationColumn.
        for (IListColumn iListColumn : columnList) {
            iListColumn.setOrder(SortType.NotOrder.name());
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        String option = (String)this.getView().getFormShowParameter().getCustomParam("option");
        // 查看历史版本时重建过滤条件
        if (HRStringUtils.equals(option, "showhisversion") && BaseDataHisHelper.isHisList(this.getView())
            && this.getView().getFormShowParameter().getCustomParam("removeHrDatastatusFilter") == null) {
            List<FilterColumn> filterColumns = args.getCommonFilterColumns();
            // Clearing first leaves the version-status column as the only common filter on the
            // history view.
            filterColumns.clear();

            // 单独添加版本状态的条件
            CommonFilterColumn commonFilterColumn = new CommonFilterColumn();
            commonFilterColumn.setFieldName("datastatus");
            commonFilterColumn
                .setCaption(new LocaleString(ResManager.loadKDString("版本状态", "HisLineTimeTplListPlugin_0", "hrmp-hbp-formplugin", new Object[0])));

            ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
            // 版本状态过滤条件
            List<ComboItem> combos = new ArrayList<>(10);
            // Builds the options from the datastatus combo field of the bill's own entity
            // metadata, so they follow whatever status values that entity defines.
            List<ValueMapItem> valueMapItemList =
                ((ComboProp)EntityMetadataCache.getDataEntityType(parameter.getBillFormId()).getFields().get("datastatus")).getComboItems();
            valueMapItemList.forEach(valueMapItem -> {
                ComboItem item = new ComboItem();
                item.setCaption(valueMapItem.getName());
                item.setValue(valueMapItem.getValue());
                combos.add(item);
            });

            commonFilterColumn.setComboItems(combos);
            // Preselects three statuses, to-be-effective, effecting and invalided, so the view
            // opens with those versions without the user picking them.
            List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
            defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue());
            defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue());
            defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
            commonFilterColumn.setDefaultValues(defaultValues);

            commonFilterColumn.setMulti(true);
            commonFilterColumn.setMustInput(false);
            commonFilterColumn.setCustom(true);
            filterColumns.add(commonFilterColumn);
            // Drops any customfilter entry left in the page cache by earlier filtering on this
            // page.
            if (Objects.nonNull(this.getPageCache().get("customfilter"))) {
                this.getPageCache().remove("customfilter");
            }
        }
    }

    /**
     * Called once per page before packageData runs for each cell. It gathers the page's row ids
     * and loads all their contribution values with one query, logging the elapsed milliseconds.
     */
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection dynamicObjectCollection = event.getPageData();
        List<Object> sinSurBaseIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            sinSurBaseIds.add(dynamicObject.getLong("id"));
        }
        long startTime = System.currentTimeMillis();
        getInsurencePropValue(sinSurBaseIds);
        long endTime = System.currentTimeMillis();
        LOGGER.info("险种基数设置列表加载耗时：{}", endTime - startTime);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        DynamicObject rowData = event.getRowData();
        Object pkValue = rowData.getPkValue();
        ColumnDesc columnDesc = (ColumnDesc)event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case "personalcontribution":
            case "companycontribution":
                // Looks up the row's entry by primary key, then the value by column key. An empty
                // value gives a blank cell. Otherwise it is converted to a number and formatted
                // with the pattern ###,##0.00, so 12345.6 shows as 12,345.60.
                String insurencePropValue = SIN_SUR_BASE_INSURENCE_PROP_VALUE.get(pkValue).get(fieldKey);
                if (HRStringUtils.isEmpty(insurencePropValue)) {
                    event.setFormatValue(null);
                    break;
                }
                DoubleConverter doubleConverter = new DoubleConverter();
                event.setFormatValue(doubleConverter.format(doubleConverter.convert(insurencePropValue), "###,##0.00"));
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only these two operation keys are intercepted; every other operation goes on as normal.
        switch (operateKey) {
            case "donothing_import":
                openImportView();
                break;
            case "donothing_importlog":
                openImportLogView();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // Matches the action id registered by openImportView, so this branch runs only when
            // the import dialog closes.
            case "hcsi_surbaseimport":
                Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
                // If the dialog returns no data, or isOk is false, nothing is read or imported.
                if (event.getReturnData() == null || !((Boolean)returnData.get("isOk"))) {
                    return;
                }

                String url = String.valueOf(returnData.get("url"));
                String fullPath = String.valueOf(returnData.get("fullPath"));
                String type = String.valueOf(returnData.get("type"));
                Long coanddimrefId = (Long)returnData.get("coanddimrefId");
                Long sinSurStdId = (Long)returnData.get("sinSurStdId");

                // readExcelData fills both lists; a read failure leaves them empty, which later
                // fails the template check.
                List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
                List<Map<Integer, String>> dataRows = Lists.newArrayListWithCapacity(10);
                this.readExcelData(url, dataHead, dataRows, type);

                SinsurBaseImportService importService = new SinsurBaseImportService();
                Map<String, String> descMap = new HashMap<>(2);
                Map<Integer, DynamicObject> columnWelfareTypeIdMap = new HashMap<>(16);
                Map<String, Long> sinsurWelfareDyMap = new HashMap<>(16);
                // Only type "1" builds the welfare map, and it also fills columnWelfareTypeIdMap.
                // Other types pass the empty map on to doImport.
                if (SITStringUtils.equals("1", type)) {
                    sinsurWelfareDyMap = importService.assembleSinsurWelfareDyMap(sinSurStdId, coanddimrefId, columnWelfareTypeIdMap);
                }

                List<Map<String, String>> errDataList = Collections.synchronizedList(new ArrayList<>(10));
                // Per checkHeaderNumberAndName, element 0 holds the expected column numbers and
                // element 1 the names. descMap receives the values that checkExcelDesc compares
                // against.
                List<List<Map<String, Object>>> headerList = importService.getHeaderListByType(coanddimrefId, sinSurStdId, type, descMap);
                boolean check = this.checkExcelTemplate(importService, dataHead, dataRows, descMap, headerList, type, errDataList);
                // checkExcelTemplate adds an error entry before every false return, so a failed
                // check always shows its first message and stops here.
                if (!check) {
                    // 如果校验坐标不通过，需要提示然后直接结束
                    if (!SITListUtil.isEmpty(errDataList)) {
                        this.getView().showErrorNotification(errDataList.get(0).get("errMsg"));
                        return;
                    }
                }

                this.doImport(fullPath, type, coanddimrefId, sinSurStdId, dataHead, dataRows, sinsurWelfareDyMap);
                break;
            default:
                break;
        }
    }

    /**
     * Any failure while reading is logged and the collected rows are discarded, so the caller's
     * template check fails.
     */
    public void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, String type) {
        // The stream is closed by try-with-resources even when the handler throws, and the catch
        // below then clears whatever was collected.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url);) {
            new ExcelReader().read(in, new SheetHandler() {
                public void handleRow(SheetHandler.ParsedRow row) {
                    Map<Integer, String> data = row.getData();
                    // Rows with no cells are skipped entirely, so blank sheet rows count toward
                    // neither list.
                    if (data != null && data.size() > 0) {
                        // A type missing from typeHeaderRowMap makes this lookup throw, which the
                        // catch turns into two empty lists.
                        if (row.getRowNum() <= typeHeaderRowMap.get(type)) {
                            dataHead.add(data);
                        } else {
                            dataRow.add(data);
                        }
                    }
                }
            });
        } catch (Throwable ex) {
            LOGGER.error(ex);
            dataHead.clear();
            dataRow.clear();
        }
    }

    /**
     * doImport adds logId to these parameters and shows the form after the background job has been
     * submitted.
     */
    private FormShowParameter openImportingView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_surbaseimportprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    private void openImportView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_surbaseimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback's action id must match the case in closedCallBack, or the dialog's result
        // is ignored.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_surbaseimport"));
        this.getView().showForm(showParameter);
    }

    private void openImportLogView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_surbaseimportlog");
        // Opens the import log entity in the generic list form as a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private boolean isHisList(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // Either parameter is enough to count the view as a history list.
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
    }

    private void removeOperationColumn(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        Iterator iterator = columnList.iterator();

        while (iterator.hasNext()) {
            IListColumn next = (IListColumn)iterator.next();
            String listFieldKey = next.getListFieldKey();
            // Removes the operation column and the enable column. Using the iterator's remove
            // keeps the loop valid while the list shrinks.
            if ("listoperatecol".equals(listFieldKey) || "enable".equals(listFieldKey)) {
                iterator.remove();
            }
        }
    }

    /**
     * Uses one query for all ids, loading only each entry's insurance property and numeric value.
     * An entry's numvalue is stored under every key of FILED_INSURANCE_TYPE_ATTR_MAP whose id
     * equals its property id; later entries with the same property overwrite earlier ones. A
     * record without entries gets an empty map.
     */
    private void getInsurencePropValue(List<Object> sinSurBaseIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        DynamicObject[] query =
            hrBaseServiceHelper.query("entryentity.insuranceprop,entryentity.numvalue", new QFilter[] {new QFilter("id", "in", sinSurBaseIds)});
        for (DynamicObject dynamicObject : query) {
            Map<String, String> InsurencePropValue = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet().forEach(stringLongEntry -> {
                    if (stringLongEntry.getValue().equals(entry.getLong("insuranceprop.id"))) {
                        InsurencePropValue.put(stringLongEntry.getKey(), entry.getString("numvalue"));
                    }
                });
            }
            SIN_SUR_BASE_INSURENCE_PROP_VALUE.put(dynamicObject.getPkValue(), InsurencePropValue);
        }
    }

    /**
     * Returns false unless the form was opened with a ListShowParameter whose lookup flag is set.
     */
    private boolean isLookup() {
        boolean isLookup = false;
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

    private String getBillNo(String formId, String pageid) {
        // Builds IMPORT_<formId>_<pageId> and caps it at 50 characters. With hcsi_sinsurbase the
        // prefix is 23 characters, leaving 27 for the page id before the cut.
        String cacheKey = String.format("IMPORT_%s_%s", formId, pageid);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    private boolean checkExcelTemplate(SinsurBaseImportService importService, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
        Map<String, String> descMap, List<List<Map<String, Object>>> headerList, String type, List<Map<String, String>> errDataList) {
        // For type "1" the description cells are checked before the header. The first failure adds
        // one error entry for row 0 and returns false.
        if (SITStringUtils.equals("1", type)) {
            // 类型为1时校验描述项
            String errMsg = this.checkExcelDesc(descMap, dataHead);
            if (!SITStringUtils.isEmpty(errMsg)) {
                errDataList.add(importService.assembleErrMap(0, true, "", errMsg));
                return false;
            }
        }

        // check number and name
        String checkMsg = this.checkHeaderNumberAndName(dataHead, headerList, type);
        if (!SITStringUtils.isEmpty(checkMsg)) {
            errDataList.add(importService.assembleErrMap(0, true, "", checkMsg));
            return false;
        }

        return true;
    }

    private String checkExcelDesc(Map<String, String> descMap, List<Map<Integer, String>> dataHead) {
        String errMsg = "";
        // The description check needs at least 6 header rows, non-empty first cells in rows 0
        // and 1, and quoted text in the three description cells. Otherwise it reports a generic
        // wrong-template message.
        if (dataHead.size() < 6 || dataHead.get(0) == null || SITStringUtils.isEmpty(dataHead.get(0).get(0)) || dataHead.get(1) == null
            || SITStringUtils.isEmpty(dataHead.get(1).get(0)) || !hasQuotedText(dataHead.get(0).get(0))
            || !hasQuotedText(dataHead.get(1).get(0)) || !hasQuotedText(dataHead.get(1).get(1))) {
            errMsg = ResManager.loadKDString("引入模板有误，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_0", "sit-hcsi-formplugin", new Object[0]);
        } else {
            String welfareNameStr = dataHead.get(0).get(0);
            String sinsurStdNameStr = dataHead.get(1).get(0);
            String coanddimrefStr = dataHead.get(1).get(1);
            // Takes the text between the “ and ” marks in the template cell. Both marks were
            // checked above.
            String welfareName = welfareNameStr.substring(welfareNameStr.indexOf(0x201c) + 1, welfareNameStr.indexOf(0x201d));
            String sinsurStdName = sinsurStdNameStr.substring(sinsurStdNameStr.indexOf(0x201c) + 1, sinsurStdNameStr.indexOf(0x201d));
            String coanddimref = coanddimrefStr.substring(coanddimrefStr.indexOf(0x201c) + 1, coanddimrefStr.indexOf(0x201d));
            // Each failed comparison overwrites errMsg, so when several fail the last one's
            // message is returned. A dataStatus of -2 replaces all of them.
            if (!SITStringUtils.equals(welfareName, descMap.get("welFarePayerName"))) {
                errMsg = MessageFormat
                    .format(ResManager.loadKDString("填写的参保单位：“{0}”与所选的参保单位：“{1}”不符，请检查后重新填写。", "SinSurBaseImportingPlugin_2", "sit-hcsi-formplugin", new Object[0]),
                        welfareName, descMap.get("welFarePayerName"));
            }
            if (!SITStringUtils.equals(sinsurStdName, descMap.get("sinSurStdName"))) {
                errMsg = MessageFormat
                    .format(ResManager.loadKDString("填写的参保标准：“{0}”与所选的参保标准：“{1}”不符，请检查后重新填写。", "SinSurBaseImportingPlugin_3", "sit-hcsi-formplugin", new Object[0]),
                        sinsurStdName, descMap.get("sinSurStdName"));
            }
            if (!SITStringUtils.equals(coanddimref, descMap.get("coanddimref"))) {
                errMsg = MessageFormat.format(
                    ResManager.loadKDString("填写的关联参保标准：“{0}”与所选的关联参保标准：“{1}”不符，请检查后重新填写。", "SinSurBaseImportingPlugin_6", "sit-hcsi-formplugin",
                        new Object[0]),
                    coanddimref, descMap.get("coanddimref"));
            }
            if (SITStringUtils.equals("-2", descMap.get("dataStatus"))) {
                errMsg = ResManager.loadKDString("引入选择的参保单位关联参保标准版本已删除，请检查。", "SinSurBaseImportingPlugin_7", "sit-hcsi-formplugin",
                    new Object[0]);
            }
        }
        return errMsg;
    }

    private boolean hasQuotedText(String str) {
        // Compares first occurrences only: a closing mark must follow the first opening mark, so
        // text with the closing mark first fails.
        return str != null && str.indexOf(0x201c) >= 0 && str.indexOf(0x201d) > str.indexOf(0x201c);
    }

    private String checkHeaderNumberAndName(List<Map<Integer, String>> excelHeaderList, List<List<Map<String, Object>>> headerDataList, String type) {
        // Element 0 supplies the expected column numbers and element 1 the column names; both are
        // compared by column index.
        List<Map<String, Object>> headerNumberList = headerDataList.get(0);
        List<Map<String, Object>> headerNameList = headerDataList.get(1);
        Map<Integer, String> excelHeaderNumberMap;
        Map<Integer, String> excelHeaderNameMap;
        if (SITStringUtils.equals("1", type)) {
            // Safe for type "1" because checkExcelDesc has already rejected fewer than six header
            // rows.
            excelHeaderNumberMap = excelHeaderList.get(4);
            excelHeaderNameMap = excelHeaderList.get(5);
        } else {
            SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent = new SinSurFileBaseImportAddExcelColumnEvent(headerDataList);
            // The extension event is raised with the expected header list before any comparison,
            // and before the size check below.
            SinSurFileStdServiceHelper.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            // Guards the reads of rows 2 and 3, since other types are not checked by
            // checkExcelDesc.
            if (excelHeaderList.size() < 4) {
                return ResManager.loadKDString("引入模板有误，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_0", "sit-hcsi-formplugin", new Object[0]);
            }
            excelHeaderNumberMap = excelHeaderList.get(2);
            excelHeaderNameMap = excelHeaderList.get(3);
        }
        // Numbers are checked first; name mismatches are reported only when all numbers match.
        String errMsg = this.checkHeader(headerNumberList, excelHeaderNumberMap);
        if (!SITStringUtils.isEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = this.checkHeader(headerNameList, excelHeaderNameMap);
        if (!SITStringUtils.isEmpty(errMsg)) {
            return errMsg;
        }
        return errMsg;
    }

    /**
     * Each sheet cell's column index selects the expected entry at that position. A leading
     * asterisk is stripped before comparing, but the error quotes the cell as written. For
     * example, cell "*Amount" in column 2 passes when entry 2 has value "Amount". Expected columns
     * missing from the sheet raise no error.
     */
    private String checkHeader(List<Map<String, Object>> headerDataList, Map<Integer, String> excelHeaderMap) {
        String errMsg = "";
        if (excelHeaderMap == null) {
            errMsg = ResManager.loadKDString("表头为空，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_3", "sit-hcsi-formplugin", new Object[0]);
            return errMsg;
        }
        for (Map.Entry<Integer, String> entry : excelHeaderMap.entrySet()) {
            Integer index = entry.getKey();
            String value = entry.getValue();
            String name = value.startsWith("*") ? value.substring(1) : value;
            Map<String, Object> dataMap = index < headerDataList.size() ? headerDataList.get(index) : null;
            if (dataMap != null && SITStringUtils.equals(dataMap.get("value") + "", name)) {
                continue;
            } else {
                errMsg = MessageFormat.format(ResManager.loadKDString("表头“{0}”有误，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_5", "sit-hcsi-formplugin",
                    new Object[0]), value);
                return errMsg;
            }
        }
        return errMsg;
    }

    /**
     * Builds one parameter map per data row, keyed by the number header row (row 4 for type "1",
     * row 2 otherwise). A cell missing from a row is stored as null.
     */
    private List<Map<String, Object>> doImport(List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRows, String type,
        Map<String, Long> sinsurWelfareDyMap) {
        List<Map<String, Object>> params = new ArrayList<>(dataRows.size());
        Map<Integer, String> dataHeadKey;
        int dataIndex;
        if (SITStringUtils.equals("1", type)) {
            dataHeadKey = dataHead.get(4);
            // dataIndex is the row number reported for errors. It starts at 7 or 5, one past the
            // header threshold plus one, and rises by one per data row. Blank sheet rows are
            // skipped earlier, so it only follows the sheet while none are blank.
            dataIndex = 7;
        } else {
            dataHeadKey = dataHead.get(2);
            dataIndex = 5;
        }
        for (Map<Integer, String> dataRow : dataRows) {
            Map<String, Object> param = new HashMap<>(dataHeadKey.size());
            for (Map.Entry<Integer, String> entry : dataHeadKey.entrySet()) {
                Integer column = entry.getKey();
                String key = entry.getValue();
                param.put(key, dataRow.get(column));
            }

            if (SITStringUtils.equals("1", type)) {
                // Type "1" copies the same welfare entries into every row.
                param.putAll(sinsurWelfareDyMap);
            } else {
                Map<String, Object> attribute = new HashMap<>(16);
                for (Map.Entry<Integer, String> integerStringEntry : dataHead.get(2).entrySet()) {
                    Integer key = integerStringEntry.getKey();
                    // Other types also put the cells of columns past index 8 into a nested
                    // attribute map, keyed by their number header.
                    if (key > 8) {
                        attribute.put(dataHead.get(2).get(key), dataRow.get(key));
                    }
                }
                param.put("attribute", attribute);
            }
            param.put("index", dataIndex);
            dataIndex++;
            params.add(param);
        }
        return params;
    }

    /**
     * Runs on the pool thread after the import. An error workbook is written only when errors
     * exist; otherwise an empty path is cached under the log id. With 10 rows and 3 errors,
     * successCnt is 7 and errSize is 3. The log then receives a JSON summary marked complete.
     */
    private void genErrDataExcel(List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList,
        String fullPath, Object logId, String type, Long coanddimrefId, long sinSurStdId) {
        SinsurBaseImportService importService = new SinsurBaseImportService();
        String errPath = "";
        if (errDataList.size() > 0) {
            errPath = importService.genErrDataExcel(dataHead, dataRow, errDataList, type, coanddimrefId, sinSurStdId);
        }

        ISITAppCache appCache = SITAppCache.get(SinSurFileBaseHelper.getAppCacheKey(logId));
        appCache.put("importErrorFilePath", errPath);

        int successCnt = dataRow.size() - errDataList.size();
        int errSize = dataRow.size() - successCnt;
        Map<String, Object> dataMap = new HashMap<>(16);
        Map<String, Object> infoMap = new HashMap<>(16);

        String errMsg = this.assembleErrMsg(errDataList, errSize);

        infoMap.put("errFile", errPath);
        infoMap.put("srcFile", fullPath);
        infoMap.put("failed", errSize);
        infoMap.put("total", dataRow.size());
        infoMap.put("errMsg", errMsg);
        dataMap.put("complete", Boolean.TRUE);
        dataMap.put("info", infoMap);
        HcsiSinsurBaseImportLogHelper.logAll(logId, JSON.toJSONString(dataMap), dataRow.size(), errSize);
    }

    private String assembleErrMsg(List<Map<String, String>> errDataList, int errSize) {
        StringBuilder sb = new StringBuilder();
        String indexMsg = ResManager.loadKDString("第{0}行 ", "SinSurBaseImportingPlugin_1", "sit-hcsi-formplugin", new Object[0]);

        // No errors give an empty message.
        if (SITListUtil.isEmpty(errDataList)) {
            return sb.toString();
        }

        // A single entry flagged isAll "1" applies one message to errSize rows, numbered from 4.
        // With errSize 2 and message M the result is "row 4 M", a line break, then "row 5 M".
        // Otherwise each entry uses its own dataIndex.
        if (errDataList.size() == 1 && SITStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
            String errMsg = errDataList.get(0).get("errMsg");
            int index = 4;
            for (int i = 0; i < errSize; i++) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(MessageFormat.format(indexMsg, index)).append(errMsg);
                index++;
            }
        } else {
            for (Map<String, String> map : errDataList) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(MessageFormat.format(indexMsg, map.get("dataIndex"))).append(map.get("errMsg"));
            }
        }

        return sb.toString();
    }

    /**
     * Order matters here: logId goes into the progress form's parameters before the background
     * task copies them, and the cache counters are seeded before the pool job can update them.
     * Rows are converted on the calling thread, and the progress form is shown only after the job
     * is submitted.
     */
    private void doImport(String fullPath, String type, Long coanddimrefId, Long sinSurStdId, List<Map<Integer, String>> dataHead, List<Map<Integer,
        String>> dataRows, Map<String, Long> sinsurWelfareDyMap) {
        FormShowParameter formShowParameter = openImportingView();
        String billFormName = ResManager.loadKDString("社保基数引入", "SinSurBaseListPlugin_0", "sit-hcsi-formplugin", new Object[0]);
        Object logId = HcsiSinsurBaseImportLogHelper.create(this.getBillNo("hcsi_sinsurbase", formShowParameter.getPageId()), billFormName);
        formShowParameter.setCustomParam("logId", logId);
        ISITAppCache isitAppCache = SITAppCache.get(SinSurFileBaseHelper.getAppCacheKey(logId));
        isitAppCache.put("totalCount", dataRows.size());
        isitAppCache.put("failCount", 0);
        isitAppCache.put("successCount", 0);
        isitAppCache.put("startTime", new Date());
        String floatingTaskId =
            HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_sinsurbase_import", billFormName, true, getView().getPageId(),
                formShowParameter.getCustomParams());
        isitAppCache.put("floatingTaskId", floatingTaskId);

        List<Map<String, Object>> params = this.doImport(dataHead, dataRows, type, sinsurWelfareDyMap);
        ThreadPool commonImportThreadpool = SITThreadPoolFactory.getCommonImportThreadpool();
        // Type "1" imports standards and bases together; other types import bases only. The
        // success flag and end time are cached after genErrDataExcel has stored the error file
        // path and written the log.
        commonImportThreadpool.execute(() -> {
            List<Map<String, String>> errDataList;
            if (SITStringUtils.equals("1", type)) {
                errDataList = SinSurFileBaseHelper.importStdAndBases(logId, params);
            } else {
                errDataList = SinSurFileBaseHelper.importSinSurBase(logId, params);
            }
            LOGGER.info("import finish.errDataList.size:{}", errDataList.size());
            this.genErrDataExcel(dataHead, dataRows, errDataList, fullPath, logId, type, coanddimrefId, sinSurStdId);
            isitAppCache.put("sinSurBaseImportSuccess", "sinSurBaseImportSuccess");
            isitAppCache.put("endTime", new Date());
        });
        getView().showForm(formShowParameter);
    }
}
