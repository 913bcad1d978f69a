/*
 * Shows a social-insurance calculation detail list whose columns are built at run time from the
 * insured items of one task. The "displaySchId" custom parameter picks one of two modes. When it
 * is absent, every item of the task becomes a column and four identity columns are frozen. When it
 * is present, a display scheme supplies the column order, captions, frozen columns, sort order and
 * highlight colour. getEntityType clones the bill's entity type and adds one property per item;
 * onGetControl swaps in a bill list built on that type; beforeCreateListColumns builds the
 * columns; setFilter limits rows to the task and the data rule. The inner data provider fills item
 * values, sum fields, highlights and totals for each page, reading the pageView that getEntityType
 * stores.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListAutoSumPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * List plugin whose events run in the platform's order: the entity type and control are replaced
 * first, then columns, filter and data provider, and the inner provider serves each page and the
 * summary row.
 */
public class CalPersonBaseTplList extends AbstractListPlugin {

    private final Log log = LogFactory.getLog(CalPersonBaseTplList.class);

    private static final String KEY_BILL_LIST_AP = "billlistap";
    /**
     * Currency field name that getAmountProp binds an amount property to through
     * setControlPropName, so the amount is shown with that currency.
     */
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";

    /**
     * Cached by createBillList so that repeated onGetControl calls for the list key return the
     * same control, built on the entity type that carries the dynamic item properties.
     */
    private SitEntityTypeBillList billList;

    /**
     * Assigned in getEntityType once the clone succeeds; the inner data provider passes it to
     * DisplaySchemeService, so getEntityType has to run before a page is loaded in scheme mode.
     */
    private IFormView pageView;

    /**
     * Asks for the summary row to load with the first page only when the list was not opened from
     * the adjust page and an extension plugin turns auto-sum on; otherwise the event is left
     * unchanged.
     */
    public void sumDataLoadOnFirstSet(SumDataLoadOnFirstSetEvent args) {
        if (!isFromAdjustPage() && getIsAutoSum()) {
            args.setSumDataLoadOnFirst(true);
        }
    }

    /**
     * Returns false unless a replacement ICalPersonListAutoSumPlugin is registered for the named
     * extension point; callReplaceIfPresent runs the lambda only in that case. The AtomicBoolean
     * exists because a lambda cannot assign a local variable.
     */
    private boolean getIsAutoSum() {
        //default implement
        ICalPersonListAutoSumPlugin defaultPlugin = new ICalPersonListAutoSumPlugin() {
            @Override
            public boolean isAutoSum() {
                return false;
            }
        };
        AtomicBoolean isAutoSum = new AtomicBoolean(false);

        HRPluginProxy<ICalPersonListAutoSumPlugin> hrPluginProxy = HRPlugInProxyFactory.create(defaultPlugin,
                ICalPersonListAutoSumPlugin.class,
                "kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListAutoSumPlugin#isAutoSum",
                null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            isAutoSum.set((plugin).isAutoSum());
            return null;
        });
        return isAutoSum.get();
    }

    /**
     * Registers the period and welfare-payer header labels as clickable, so click can open the
     * matching base data.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners("periodname", "welfarename");
    }

    /**
     * In scheme mode, pushes an encoded custom style into the list control's metadata. Only for
     * the form "hcsi_calpersonlist" does it fill the three header labels from the custom
     * parameters and add the task number to the tab name. The casts expect those parameters to be
     * Strings.
     */
    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);

        final Long displaySchId = getDisplaySchemaId();
        // 仅展示模板列表拿模板表格数据
        if (displaySchId != null) {
            Map<String, Object> paramMap = new HashMap<>(1);
            paramMap.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
            getView().updateControlMetadata(KEY_BILL_LIST_AP, paramMap);
        }

        String formId = getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals("hcsi_calpersonlist", formId)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // 控件取值重置
            Label welfarLable = this.getControl("welfarename");
            Label periodLable = this.getControl("periodname");
            Label taskNumberLable = this.getControl("tasknumber");
            welfarLable.setText((String) customParams.get("welfarename"));
            periodLable.setText((String) customParams.get("periodname"));
            taskNumberLable.setText((String) customParams.get("tasknumber"));
            UpdateTabNameHelper.updateTabNameBySuffixValue(getView(), (String) customParams.get("tasknumber"));
        }
    }

    /**
     * Replaces the list's entity type with the clone from getEntityType, so list fields can bind
     * to item properties named by item id.
     */
    @Override
    public void getEntityType(final GetEntityTypeEventArgs event) {
        super.getEntityType(event);
        event.setNewEntityType(getEntityType());
    }

    /**
     * Supplies a custom control only for the "billlistap" key; every other key keeps the control
     * chosen by the superclass.
     */
    @Override
    public void onGetControl(final OnGetControlArgs event) {
        super.onGetControl(event);

        String key = event.getKey();
        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            event.setControl(customControl);
        }
    }

    /**
     * The period and payer ids come in as String custom parameters and are parsed with
     * Long.parseLong. A missing or non-numeric value throws NumberFormatException before any page
     * opens.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            case "periodname": {
                String periodId = (String) getView().getFormShowParameter().getCustomParam("periodid");
                viewBaseData("sitbs_sinsurperiod", Long.parseLong(periodId), "sitbs_sinsurperiod");
                break;
            }
            case "welfarename": {
                String welfareId = (String) getView().getFormShowParameter().getCustomParam("welfareid");
                viewBaseData("sitbs_welfarepayer", Long.parseLong(welfareId), "sitbs_welfarepayer");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the final column list in one of two modes and then freezes columns by list field key.
     * Calculation mode appends item columns to the existing columns and freezes file number, name,
     * employee number and period name. Scheme mode clears the current user's stored settings for
     * "hcsi_calperson", then takes the sort order, frozen set and column layout from the scheme.
     * The sort defaults to "sinsurfilev.number asc" when the scheme gives none.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        log.info("beforeCreateListColumns begin");
        long startTime = System.currentTimeMillis();

        Long displaySchId = getDisplaySchemaId();
        String orderBy = "sinsurfilev.number asc";

        Set<String> freezeColSet = null;
        List<IListColumn> newColumns = null;

        // 计算报表列表
        if (displaySchId == null) {
            newColumns = loadCalResultDetailInfo(columns);
            // Initial capacity only. The set holds the four fixed keys added just below.
            freezeColSet = new HashSet<>(16);
            // 固定列表前四列
            freezeColSet.add("filenumberdb");
            freezeColSet.add("namedb");
            freezeColSet.add("empnumberdb");
            freezeColSet.add("sinsurperiod.name");
        }
        // 仅展示模板列表拿模板表格数据
        else {
            // 清除缓存
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_calperson");
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());

            //支持方案配置的排序字段
            String order = (String) resultMap.get("orderBy");
            if (SITStringUtils.isNotEmpty(order)) {
                orderBy = order;
            }
            //设置冻结列
            freezeColSet = (Set<String>) resultMap.get("freezeColSet");
            if (freezeColSet == null) {
                freezeColSet = new HashSet<>(0);
            }
            newColumns = loadDisplaySchColumn(columns, resultMap);

        }
        args.setListColumns(newColumns);
        //设置排序
        BillList billList = this.getControl("billlistap");
        billList.setOrderBy(orderBy);
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListColumns end,cost time {}", costTime);
        log.info("freezeCol = {},billId = {},order by = {}", freezeColSet.toString(), getCurrentEntity(), orderBy);
        // Loops over the columns just set on args, so frozen keys are matched against the rebuilt
        // list and not against the original one.
        for (IListColumn iListColumn : args.getListColumns()) {
            String listFieldKey = iListColumn.getListFieldKey();
            if (freezeColSet.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    /**
     * Installs CalDetailResultLoadDataImpl as the provider, so each page and the summary row pass
     * through its getData and getSummaryResults.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new CalDetailResultLoadDataImpl());
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,cost time {}", costTime);
    }

    /**
     * Rewrites the multi-select insured-standard header filter through UpdateQFilterHelper. It
     * then adds a filter on the task id combined with the authorized data rule for
     * "hcsi_calperson". If the task id parameter is missing, the equality filter compares against
     * null.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 表头社保标准多选过滤
        UpdateQFilterHelper.updateQFilter(event.getQFilters(),
                "sinsurstdv.id",
                "sinsurstdv.name",
                "sitbs_sinsurstd");

        Long taskId = getSInsurTaskId();
        QFilter filter = new QFilter("sinsurtask", "=", taskId);

        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4");
        filter.and(authorizedDataRuleQFilter);

        event.getQFilters().add(filter);
        event.setOrderBy(getOrderBy());
    }

    /**
     * Repeats the sort choice of beforeCreateListColumns: the default "sinsurfilev.number asc"
     * unless a scheme exists and its "orderBy" is non-empty.
     */
    private String getOrderBy() {
        String orderBy = "sinsurfilev.number asc";
        Long displaySchId = getDisplaySchemaId();
        if (displaySchId == null) {
            return orderBy;
        }
        Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());

        //支持方案配置的排序字段
        String order = (String) resultMap.get("orderBy");
        if (SITStringUtils.isNotEmpty(order)) {
            orderBy = order;
        }
        log.info("order by = {}", orderBy);
        return orderBy;
    }

    /**
     * 获取高级动态表单需要的字段信息数据列表
     *
     * @return List<InsuredStandard>
     */
    private List<InsuredStandard> getInsuredStandardList() {
        log.info("CalPersonBaseTplList.getInsuredStandardList: start getInsuredStandardList");
        long startTime = System.currentTimeMillis();
        List<InsuredStandard> dataList = SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(getSInsurTaskId(), true);
        log.info("CalPersonBaseTplList.getInsuredStandardList: getInsuredStandardList finish,cost:{} ms", (System.currentTimeMillis() - startTime));
        return dataList;

    }

    /**
     * Casts the view to ListView, so this plugin works only on list views; any other view type
     * throws ClassCastException.
     */
    protected String getCurrentEntity() {
        return ((ListView) getView()).getBillFormId();
    }

    /**
     * 设置高亮颜色，resultCoverMap（中心覆盖修改项）
     *
     * @param resultCoverMap
     * @param highlightColor
     */
    private void setHigLightColor(Map<Integer, Set<String>> resultCoverMap, String highlightColor) {
        BillList billList = this.getControl(KEY_BILL_LIST_AP);
        List<CellStyle> cellStyleList = new ArrayList<>(resultCoverMap.size());
        for (Map.Entry<Integer, Set<String>> entry : resultCoverMap.entrySet()) {
            if (entry.getValue().size() == 0) {
                continue;
            }
            for (String columnKey : entry.getValue()) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey(columnKey);
                cs.setForeColor(highlightColor);
                cs.setRow(entry.getKey());
                cellStyleList.add(cs);
            }
        }
        billList.setCellStyle(cellStyleList);
    }

    /**
     * 获取动态属性
     *
     * @return MainEntityType
     */
    private MainEntityType getEntityType() {
        //清除缓存
        EntityMetadataCache.getDataEntityTypeNoCache(getCurrentEntity());

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getCurrentEntity());
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }

        // If cloning failed, the cached type is returned without any item properties, so item
        // columns have no typed property behind them.
        if (mainEntityType == null) {
            return mainType;
        }

        long startTime = System.currentTimeMillis();
        Long displaySchId = getDisplaySchemaId();
        // 动态属性获取 - 计算报表
        List<InsuredStandard> insuredStandardList = null;
        if (displaySchId == null) {
            // 计算结果集合
            insuredStandardList = getInsuredStandardList();
        }
        // 动态属性获取 - 设置了模板的列表
        else {
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());

            List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
            List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
            insuredStandardList = new ArrayList<>(10);
            // Scheme mode expects both "insuranceItemList" and "sumItemList" to be non-null;
            // addAll throws NullPointerException on a null list.
            insuredStandardList.addAll(insuranceItemList);
            insuredStandardList.addAll(sumItemList);
        }

        // Stored for the inner data provider, which has no other handle on the view when it reads
        // the display scheme.
        pageView = getView();
        long endTime = System.currentTimeMillis();
        log.info("getEntityType insuredStandardList use time: {}", endTime - startTime);

        startTime = System.currentTimeMillis();
        addItemProp(insuredStandardList, mainEntityType);
        endTime = System.currentTimeMillis();
        log.info("getEntityType addItemProp use time: {}", endTime - startTime);

        return mainEntityType;
    }

    /***
     * 创建核算数据列表
     * @param key
     * @return BillList
     */
    private BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }

        billList = new SitEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId(getCurrentEntity());
        ListView listView = (ListView) getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        long startTime = System.currentTimeMillis();
        Container rootControl = (Container) getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        long endTime = System.currentTimeMillis();
        log.info("createBillList replaceBillList use time:" + (endTime - startTime));
        return billList;
    }

    /***
     * 获取动态表单显示模板id
     * 计算报表下，id值为null
     * 模板动态表单，id值大于0
     * @return Long
     */
    private Long getDisplaySchemaId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("displaySchId");
    }

    /**
     * Task id from the "taskId" custom parameter, cast to Long. It drives both the row filter and
     * the item lookup.
     */
    private Long getSInsurTaskId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
    }

    /**
     * 判断是否是调整页面打开核算明细
     *
     * @return
     */
    private Boolean isFromAdjustPage() {
        String pageFrom = (String) this.getView().getFormShowParameter().getCustomParam("pageFrom");
        return "adjustPage".equals(pageFrom);
    }

    /**
     * Depth-first scan of the control tree. The return only leaves the current items list; after a
     * nested container is searched the outer loop keeps scanning, so several containers can each
     * receive the replacement.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * 添加动态列名
     *
     * @param insuredStandardList insuredStandardList
     * @param mainEntityType      单据的实体类型
     */
    private void addItemProp(final List<InsuredStandard> insuredStandardList, final DynamicObjectType mainEntityType) {
        if (insuredStandardList == null || insuredStandardList.size() == 0) {
            return;
        }
        for (InsuredStandard insuredStandard : insuredStandardList) {
            Long insuredItemId = insuredStandard.getInsuredItemId();
            String insuredItemName = insuredStandard.getInsuredItemName();
            Long dataTypeId = insuredStandard.getDataTypeId();
            int dataLength = insuredStandard.getDataLength();
            int scale = insuredStandard.getScale();

            String columnKey = String.valueOf(insuredItemId);

            // 文本类型
            if (dataTypeId.equals(SitDataTypeEnum.TEXT.getId())) {
                TextProp property = getTextProp(dataLength, insuredItemName, columnKey);
                mainEntityType.addProperty(property);
            }
            // 数值 || 金额类型
            else if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId()) || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                DecimalProp property = getDecimalProp(scale, insuredItemName, columnKey);
                //添加合计
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(insuredItemName);
                summaryToField.setSumType(1);
                property.setSummaryToField(summaryToField);
                mainEntityType.addProperty(property);
            }
            // 日期类型
            else if (dataTypeId.equals(SitDataTypeEnum.DATE.getId())) {
                final DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                mainEntityType.addProperty(property);
            }
        }

    }

    /**
     * 加载计算结果明细反馈列信息
     *
     * @param columns
     * @return List
     */
    private List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns) {
        long startTime = System.currentTimeMillis();
        // 获取模板或项目集合
        List<InsuredStandard> insuredStandardList = getInsuredStandardList();
        addItemColumn(insuredStandardList, columns);
        long endTime = System.currentTimeMillis();
        log.info("CalPersonBaseTplList.loadCalResultDetailInfo addItemColumn use time: {}", endTime - startTime);

        return columns;
    }

    /**
     * 动态表单前两列为枚举类型， 故不通过动态属性的方式进行列表的添加
     *
     * @param key
     * @param caption
     * @return
     */
    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        return col;
    }

    /**
     * Appends one column per item, in list order, to the caller's list.
     */
    private void addItemColumn(List<InsuredStandard> insuredStandardList, List<IListColumn> columns) {
        IListColumn column = null;
        for (InsuredStandard insuredStandard : insuredStandardList) {
            column = addItemColumn(insuredStandard);
            columns.add(column);
        }
    }

    /**
     * NUMBER and AMOUNT items get a summing decimal column; TEXT, DATE and every other type get a
     * plain column. Example: item 2002 of type AMOUNT named "Pension" becomes DecimalListColumn
     * "2002" with caption "Pension".
     */
    private IListColumn addItemColumn(InsuredStandard insuredStandard) {

        Long insuredItemId = insuredStandard.getInsuredItemId();
        String insuredItemName = insuredStandard.getInsuredItemName();
        Long dataTypeId = insuredStandard.getDataTypeId();

        String columnKey = String.valueOf(insuredItemId);


        // 数值 || 金额类型
        if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId()) || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
            //添加数值合计
            return getDecimalListColumn(insuredItemName, columnKey);
        }
        return createListColumn(columnKey, insuredItemName);
    }

    /**
     * Summary type 1 matches the sum type set on the item's SummaryToField in addItemProp, and
     * zero values are displayed rather than left blank.
     */
    private DecimalListColumn getDecimalListColumn(String name, String columnKey) {
        DecimalListColumn decimalCol = new DecimalListColumn();
        decimalCol.setCaption(new LocaleString(name));
        decimalCol.setKey(columnKey);
        decimalCol.setListFieldKey(columnKey);
        decimalCol.setZeroShow(Boolean.TRUE);
        decimalCol.setSummary(1);
        return decimalCol;
    }

    /**
     * Same settings as getDecimalProp, plus a binding to the currency field named by CURRENCY_KEY.
     */
    private AmountProp getAmountProp(int scale, String name, String columnKey) {
        final AmountProp property = new AmountProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        property.setControlPropName(CURRENCY_KEY);
        return property;
    }

    /**
     * Precision 23 is the total digit count and scale comes from the item definition. Null values
     * are allowed, so rows with no result stay empty, and zeros are shown.
     */
    private DecimalProp getDecimalProp(int scale, String name, String columnKey) {
        final DecimalProp property = new DecimalProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        return property;
    }

    /**
     * The text length limit is taken directly from the item's dataLength.
     */
    private TextProp getTextProp(int dataLength, String name, String columnKey) {
        final TextProp property = new TextProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setMaxLenth(dataLength);
        return property;
    }

    /**
     * Builds a new column list in the scheme's order; columns the scheme does not name are
     * dropped. "fseq" always comes first when it exists. A scheme field that matches an existing
     * column reuses that column. Otherwise fieldtype "3" looks the item up by name in
     * insuranceItemMap, "4" looks it up in sumItemMap, and any other type gets a plain column
     * keyed by "field" with caption "fieldname". A non-empty "showname" overrides the caption. Seq
     * is then renumbered from 0: with fseq, namedb and item 1001 listed, the seqs are 0, 1 and 2.
     */
    private List<IListColumn> loadDisplaySchColumn(List<IListColumn> columns, Map<String, Object> resultMap) {

        List<IListColumn> newColumnList = new ArrayList<>(10);

        // Collectors.toMap without a merge function throws IllegalStateException if two incoming
        // columns share a list field key.
        Map<String, IListColumn> columnMap = columns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, obj -> obj));
        //序号列
        if (columnMap.get("fseq") != null) {
            newColumnList.add(columnMap.get("fseq"));
        }

        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
        // Items are keyed by name, and a duplicate name keeps the first item, so scheme entries
        // refer to items by display name.
        Map<String, InsuredStandard> insuranceItemMap = insuranceItemList.stream().collect(Collectors.toMap(InsuredStandard::getInsuredItemName, obj -> obj, (key1, key2) -> key1));
        List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
        Map<String, InsuredStandard> sumItemMap = sumItemList.stream().collect(Collectors.toMap(InsuredStandard::getInsuredItemName, obj -> obj, (key1, key2) -> key1));
        //字段
        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>) resultMap.get("schInfoDataList");
        IListColumn column = null;
        String showName = null;
        for (Map<String, String> schInfoMap : schInfoDataList) {
            column = columnMap.get(schInfoMap.get("field"));
            showName = schInfoMap.get("showname");
            if (column != null) {
                //如果字符串不为空，则修改字段的显示名称
                if (SITStringUtils.isNotEmpty(showName)) {
                    column.setCaption(new LocaleString(showName));
                }
                newColumnList.add(column);
            } else {
                //项目
                if ("3".equals(schInfoMap.get("fieldtype"))) {
                    column = addItemColumn(insuranceItemMap.get(schInfoMap.get("fieldname")));
                }
                //合计项
                else if ("4".equals(schInfoMap.get("fieldtype"))) {
                    column = addItemColumn(sumItemMap.get(schInfoMap.get("fieldname")));
                } else {
                    //其它不存在的数据库且属性也不在动态属性里面的字段则直接添加字段名及显示名称
                    column = createListColumn(schInfoMap.get("field"), schInfoMap.get("fieldname"));
                }
                if (SITStringUtils.isNotEmpty(showName)) {
                    column.setCaption(new LocaleString(showName));
                }
                newColumnList.add(column);
            }
        }

        // Renumbers seq to follow the scheme order, overwriting any seq the reused columns
        // carried.
        int seq = 0;
        for (IListColumn tempCol : newColumnList) {
            tempCol.setSeq(seq);
            seq++;
        }
        return newColumnList;
    }


    /**
     * Opens the base data only if the user holds the given permission item on premItemEntity.
     * Otherwise the no-permission tip is built from the entity's localized display name followed
     * by the localized query operation name.
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        String opName = ResManager.loadKDString("查询", "SocialInsuranceTaskList_9", "sit-hcsi-formplugin");
        if (checkPermission("47150e89000000ac", premItemEntity)) {
            showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SITPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    /**
     * Opens the record read-only (VIEW status) in a modal window.
     */
    private void showBaseDataPage(String formId, long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * The current user id is read from the request context as a String and parsed to long before
     * the permission lookup for the given entity and item.
     */
    private boolean checkPermission(String permItemId, String entryName) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SITPermissionServiceHelper.hasPerm(userId, "2AXKDRPJUQ77", entryName, permItemId);
    }


    /**
     * Inner (non-static) class so it can use the outer plugin's schema id, task items, pageView
     * and bill list control while loading pages and totals.
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection detailDataCol = super.getData(start, limit);

            if (this.getQueryBuilder().isSelectedAllRows()) {
                return detailDataCol;
            }

            Long displaySchId = getDisplaySchemaId();
            // 动态属性获取 - 计算报表
            List<InsuredStandard> insuredStandardList = null;
            String highlightColor = null;
            long startTime = System.currentTimeMillis();
            if (displaySchId == null) {
                // 计算结果集合
                insuredStandardList = getInsuredStandardList();
            }
            // 动态属性获取 - 设置了模板的列表
            else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, pageView);

                List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
                highlightColor = (String) resultMap.get("highlightColor");
            }
            log.info("get item finish,cost:{} ms", System.currentTimeMillis() - startTime);

            // 添加属性 - 采用模板的列
            addItemProp(insuredStandardList, detailDataCol.getDynamicObjectType());
            // 记录中心覆盖的项目，和列表中标注颜色
            Map<Integer, Set<String>> resultCoverMap = new HashMap<>(detailDataCol.size());
            // 设置DynamicObjectCollection中的值
            SocialDetailResultService.getInstance().inputDetailResultToDetailCol(detailDataCol, insuredStandardList, getCurrentEntity(), resultCoverMap);

            // 非社保调整页面，需要动态设置字段合计情况
            if (!isFromAdjustPage()) {
                // Sum fields are rebuilt for every page, and only outside the adjust page,
                // matching sumDataLoadOnFirstSet, which also skips that page.
                setSumFields(insuredStandardList);
            }
            // 针对中心覆盖情况进行差异性高亮
            if (SITStringUtils.isNotEmpty(highlightColor)) {
                setHigLightColor(resultCoverMap, highlightColor);
            }
            return detailDataCol;
        }

        /**
         * Adds totals for AMOUNT items only, at precision 2. Type "2" items are sum items: their
         * member item ids come from the entries of "sitbs_sumitem" and are summed together with
         * the ordinary items. Example: sum item 900 with members 101 and 102, where only 101 has a
         * total of 50.00, shows 900 = 50.00. AMOUNT items that end up with no total get 0.00, so
         * every amount column shows a figure.
         */
        @Override
        public List<SummaryResult> getSummaryResults() {
            List<SummaryResult> summaryResults = super.getSummaryResults();
            // Copies the provider's filters so that adding the item-id filter does not change the
            // filters used for the list rows.
            List<QFilter> qFilters = new ArrayList<>(getQFilters());
            Long displaySchId = getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            if (displaySchId == null) {
                // 计算结果集合
                insuredStandardList = getInsuredStandardList();
            } else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, pageView);
                List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
            }
            List<Long> itemIds = new ArrayList<>(10);
            List<Long> sumLineitemIds = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    if (SITStringUtils.equals(insuredStandard.getType(), "2")) {
                        sumLineitemIds.add(insuredItemId);
                    } else {
                        itemIds.add(insuredItemId);
                    }
                }
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
            DynamicObjectCollection sumItems = helper.queryOriginalCollection("id,entryentity.insuranceitem.id",
                    new QFilter("id", "in", sumLineitemIds).toArray());
            // The query returns one row per sum-item entry, so grouping by id gathers each sum
            // item's member rows.
            Map<Long, List<DynamicObject>> sumItemMap = sumItems.stream().collect(Collectors.groupingBy(item -> item.getLong("id")));
            for (DynamicObject sumItem : sumItems) {
                // Member ids are added to the ordinary ids so that one getSumValue call returns
                // every total the sum items need.
                itemIds.add(sumItem.getLong("entryentity.insuranceitem.id"));
            }
            qFilters.add(new QFilter("entryentity.insuranceitem.id", "in", itemIds));
            Map<Long, BigDecimal> resultMap = SocialDetailResultService.getInstance().getSumValue(qFilters);
            Set<String> hasValueSummarySet = new HashSet<>(insuredStandardList.size());
            // 基础项目
            for (Map.Entry<Long, BigDecimal> entry : resultMap.entrySet()) {
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(entry.getValue());
                numberPrecision.setPrecision(2);
                SummaryResult summaryResult = new SummaryResult(String.valueOf(entry.getKey()), null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
                hasValueSummarySet.add(String.valueOf(entry.getKey()));
            }
            // 合计项目
            for (Map.Entry<Long, List<DynamicObject>> entry : sumItemMap.entrySet()) {
                List<DynamicObject> items = entry.getValue();
                // 合计项合计值
                BigDecimal value = BigDecimal.ZERO;
                for (DynamicObject item : items) {
                    BigDecimal itemValue = resultMap.get(item.getLong("entryentity.insuranceitem.id"));
                    if (itemValue != null) {
                        value = value.add(itemValue);
                    }
                }
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(value);
                numberPrecision.setPrecision(2);
                SummaryResult summaryResult = new SummaryResult(String.valueOf(entry.getKey()), null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
                hasValueSummarySet.add(String.valueOf(entry.getKey()));
            }
            // 无计算结果，总计数字赋0
            for (InsuredStandard item : insuredStandardList) {
                // Skips ids that already have a total, including sum items totalled in the
                // previous loop, so no column gets two summary results.
                if (SitDataTypeEnum.AMOUNT.getId() == item.getDataTypeId().longValue() && !hasValueSummarySet.contains(String.valueOf(item.getInsuredItemId()))) {
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(new BigDecimal("0.00"));
                    numberPrecision.setPrecision(2);
                    SummaryResult summaryResult = new SummaryResult(String.valueOf(item.getInsuredItemId()), null, 1);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResults.add(summaryResult);
                }
            }
            return summaryResults;
        }

        /**
         * Replaces the query's sum fields with one summing ListField per AMOUNT item, keyed by
         * item id. NUMBER items get none here, although addItemProp gives their properties a
         * SummaryToField.
         */
        private void setSumFields(List<InsuredStandard> insuredStandardList) {
            List<ListField> listFields = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();

                String columnKey = String.valueOf(insuredItemId);

                // 金额类型
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    ListField field = new ListField();
                    field.setKey(columnKey);
                    field.setListFieldKey(columnKey);
                    field.setSummary(1);
                    field.setFieldName(insuredStandard.getInsuredItemName());
                    field.setListFieldKey(columnKey);
                    listFields.add(field);
                }
            }
            this.getQueryBuilder().setSumFields(listFields);
        }

    }
}
