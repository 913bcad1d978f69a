/*
 * Adjustment-data export plugin for calculation persons. It is driven by the export framework's
 * hooks, in this order. It first passes extension parameters, holding the insurance item map under
 * "itemInfoMap" and "taskId", to later hooks through the event args. It then adds dynamic
 * insurance item columns to the header, limits the queried rows by permission, a calstatus of "0"
 * and isadjust, and drops rows and entries that fail the same checks after loading. Before
 * writing, it looks up each person's adjustment values and memos for the task, then rebuilds the
 * template rows with number formats per item scale.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Has no instance state apart from the static logger, so each hook works only from its own event
 * args and the service calls it makes.
 */
public class SInsurAdjustDataHRExportPlugin implements HRExportPlugin {
    private static final Log log = LogFactory.getLog(SInsurAdjustDataHRExportPlugin.class);

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // The start time is kept only to log how long the hook took.
        long currentTimeMillis = System.currentTimeMillis();
        log.info("SInsurAdjustDataHRExportPlugin.beforeShowConfirmMessage: progress start.");
        // Extension parameters are built for the page and the "export_adjustdata" operation key,
        // and are set on the args only when the map is non-empty.
        Map<String, Object> extParamMap = AdjustDataService.getExtParams(args.getPageId(),
            "export_adjustdata");
        if (!extParamMap.isEmpty()) {
            String extParams = SerializationUtils.serializeToBase64(extParamMap);
            args.setExtParams(extParams);
        }

        // 界面实体描述
        IListView calPersonListView =
            (IListView)SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        // billNum stays null when the list view or its page cache is missing; the view is fetched
        // without running its plugins.
        String billNum = null;
        // The entity description and tips are set only when the list view is found; otherwise the
        // args keep their defaults.
        if (calPersonListView != null) {
            IPageCache pageCache = calPersonListView.getPageCache();
            if (pageCache != null) {
                // The cache key is the operation key "export_adjustdata" joined with "billNum".
                String key = "export_adjustdatabillNum";
                billNum = pageCache.get(key);
            }
            args.setEntityNameDesc(HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo());
            args.setTips(HCSIErrInfoEnum.ADJUST_DATA_EXPORT_ENTITY_NAME_DES.getErrInfo(new Object[] {billNum}));
        }
        log.info("SInsurAdjustDataHRExportPlugin.beforeShowConfirmMessage: progress end and it cost {} millisecond",
            System.currentTimeMillis() - currentTimeMillis);
    }

    /**
     * Serial mode is switched on unconditionally, for every export run through this plugin.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // 串行导出
        args.setSerialModel(Boolean.TRUE);
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        long currentTimeMillis = System.currentTimeMillis();
        log.info("SInsurAdjustDataHRExportPlugin.beforeShowConfirmMessage: progress start.");
        Map<String, Object> extParamMap = AdjustDataService.getExtParamMap(args);
        // The map is keyed by column identifier, the same "key" that initItemStyleMap looks up;
        // the cast is unchecked.
        Map<String, InsuranceItemVo> itemInfoMap =
            (Map<String, InsuranceItemVo>)extParamMap.getOrDefault("itemInfoMap",
                Collections.emptyMap());
        // Without extension parameters or items, no dynamic columns are added and the headers stay
        // as the framework built them.
        if (extParamMap.isEmpty()||itemInfoMap.isEmpty()) {
            return;
        }
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();

        // For each header format, the service inserts the item columns into its fields and
        // properties, and then every following header is pushed right, so a next header starting
        // at column 5 now starts at 7.
        headerWriterFormats.forEach(header -> {
            Map<String, Map<String, Object>> properties = header.getProperties();
            List<String> fields = header.getFields();
            AdjustDataService.createExcelDynamicColumn(itemInfoMap, fields, properties);
            // 动态列插入后，后续表头的startColNumber全部右移两个单位
            if(!CollectionUtils.isEmpty(header.getNext())) {
                header.getNext().forEach(exportHeaderWriterFormat -> exportHeaderWriterFormat.setStartColNumber(exportHeaderWriterFormat.getStartColNumber() + 2));
            }
        });
        log.info("SInsurAdjustDataHRExportPlugin.beforeCreateHeaderColumn: progress end and it cost {} millisecond",
            System.currentTimeMillis() - currentTimeMillis);
    }

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        long currentTimeMillis = System.currentTimeMillis();
        log.info("SInsurAdjustDataHRExportPlugin.beforeShowConfirmMessage: progress start.");
        // The incoming filters are copied into a mutable list so more can be appended; a null
        // array yields an empty list.
        QFilter[] qFilters = args.getqFilters();
        List<QFilter> filters = null;
        if (qFilters != null) {
            filters = new ArrayList<>(Arrays.asList(qFilters));
        } else {
            filters = new ArrayList<>(10);
        }
        // 权限过滤
        filters.add(getAuthorizedFilter());
        // 核算状态为0且为校准数据
        filters.add(new QFilter("calstatus", "=", "0"));
        filters.add(new QFilter("isadjust", "=", Boolean.TRUE));
        // The array is written back so that the primary-key query carries the permission, status
        // and adjustment conditions.
        args.setqFilters(filters.toArray(new QFilter[0]));
        log.info("SInsurAdjustDataHRExportPlugin.beforeQueryPrimaryKeys: progress end and it cost {} millisecond",
            System.currentTimeMillis() - currentTimeMillis);
    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        long currentTimeMillis = System.currentTimeMillis();
        log.info("SInsurAdjustDataHRExportPlugin.beforeShowConfirmMessage: progress start.");
        List<DynamicObject> dataList = args.getDataList();
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        // Works on a copy so that removals do not touch the list held by the args; the result is
        // written back with setDataList.
        dataList = new ArrayList<>(dataList);

        // The ids are collected into a set, so duplicate rows add one id.
        Set<Long> calPersonIds = dataList.stream().map(calPersonDy -> calPersonDy.getLong("id"))
            .collect(Collectors.toSet());

        // The loaded ids are queried again with the permission filter, and only the ids returned
        // count as authorized.
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(getAuthorizedFilter());
        // 权限过滤
        DynamicObjectCollection authorizedCalPersonDys =
            new HRBaseServiceHelper("hcsi_calperson").queryOriginalCollection("id", filter.toArray());
        // With no authorized person, an empty list is set and nothing is exported.
        if (authorizedCalPersonDys == null || authorizedCalPersonDys.isEmpty()) {
            dataList.clear();
            args.setDataList(dataList);
            return;
        }
        Set<Long> authorizedCalPersonIds = authorizedCalPersonDys.stream()
            .map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> removeCalPersonDys = new ArrayList<>(10);
        // Each loaded row is checked again against permission, a calstatus of "0" and isadjust
        // true; a row failing any one of these is dropped.
        for (DynamicObject calPersonDy : dataList) {
            boolean isInvalid =!authorizedCalPersonIds.contains(calPersonDy.getLong("id"))||!"0"
                .equals(calPersonDy.getString("calstatus"))
                || !calPersonDy.getBoolean("isadjust");
            if (isInvalid) {
                removeCalPersonDys.add(calPersonDy);
                continue;
            }

            // Entries are removed in place from the row's own collection, so kept rows are
            // exported with only adjustment-source entries.
            DynamicObjectCollection entryEntity = calPersonDy.getDynamicObjectCollection("entryentity");
            // 移除数据源不属于校准数据源的分录
            entryEntity
                .removeIf(entry -> !AdjustDataConstants.ADJUST_DATA_SRC.contains(entry.getString("datasrc")));
            // 没有剩余分录的人员不导出
            if (entryEntity.isEmpty()) {
                removeCalPersonDys.add(calPersonDy);
            }
        }
        // Removal happens after the loop so the list is not modified while it is being iterated.
        dataList.removeAll(removeCalPersonDys);
        args.setDataList(dataList);
        log.info("SInsurAdjustDataHRExportPlugin.afterQueryData: progress end and it cost {} millisecond",
            System.currentTimeMillis() - currentTimeMillis);
    }

    /**
     * 导出校准明细信息
     *
     * @param args 导出事件参数
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        long currentTimeMillis = System.currentTimeMillis();
        log.info("SInsurAdjustDataHRExportPlugin.beforeShowConfirmMessage: progress start.");
        HRExportPlugin.super.beforeWriteData(args);

        // 文件内容
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        Map<String, Object> extParamMap = AdjustDataService.getExtParamMap(args);
        // 任务Id
        Long taskId = (Long)extParamMap.get("taskId");
        // Missing rows, a missing task id or missing row primary keys all lead to the rows being
        // cleared, so an empty file is written.
        boolean isInvalid =tplDataRows == null || tplDataRows.isEmpty() || taskId == null
            || args.getRowDataPkIds() == null;
        if (isInvalid) {
            // 没有数据, 清空后直接返回
            if (tplDataRows != null) {
                tplDataRows.clear();
            }
            return;
        }

        // 险种配置信息
        Map<String, InsuranceItemVo> itemInfoMap =
            (Map<String, InsuranceItemVo>)extParamMap.getOrDefault("itemInfoMap",
                Collections.emptyMap());
        // The first template row supplies the column descriptors, each with a "key" and a "style";
        // get(0) is reached only after the empty check above.
        Collection<Map<String, Object>> values = tplDataRows.get(0).values();
        Map<String, CellStyle> itemStyleMap = initItemStyleMap(args, itemInfoMap, values);

        // 收集核算人员id
        Set<Long> calPersonIds = new HashSet<>(64);
        // Each row's primary-key entry for "hcsi_calperson" may be a single Long or a collection
        // of ids; any other value is ignored.
        args.getRowDataPkIds().values().stream().map(mapItem -> mapItem.get("hcsi_calperson"))
            .forEach(val -> {
                if (val instanceof Long) {
                    calPersonIds.add((Long)val);
                } else if (val instanceof Collection) {
                    calPersonIds.addAll((Collection<Long>)val);
                }
            });

        // 缓存中的险种配置信息
        Map<String, InsuranceItemVo> allItemVoMap =
            (Map<String, InsuranceItemVo>)extParamMap.getOrDefault("itemInfoMap",
                Collections.emptyMap());

        // 查询对应人员的社保档案
        String selectCalPersonInfo = "sinsurfilev.boid";
        // Only the business id of each person's insurance file version is queried, to link persons
        // to adjustment records.
        DynamicObjectCollection calPeronInfos =
            HRBaseServiceHelper.create("hcsi_calperson").queryOriginalCollection(selectCalPersonInfo,
                new QFilter("id", "in", calPersonIds).toArray());
        // 调整信息
        Map<String, BigDecimal> calPersonItemInfoMap = Collections.emptyMap();
        // 补充备注
        Map<String, String> sinsurFileNumberAndRefMemo = new HashMap<>(Collections.emptyMap());
        if (calPeronInfos != null && calPeronInfos.size() > 0) {
            calPersonItemInfoMap = new HashMap<>(calPeronInfos.size());
            Set<Long> sinsurFileBoIds = calPeronInfos.stream()
                .map(calPeronDy -> calPeronDy.getLong("sinsurfilev.boid"))
                .collect(Collectors.toSet());
            // The filter limits records to the current task and the found file ids, and it is
            // reused below for the adjustment records.
            QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
            filter.and("sinsurfile.id", "in", sinsurFileBoIds);
            DynamicObjectCollection adjustData = HRBaseServiceHelper.create("hcsi_sinsuradjdata")
                .queryOriginalCollection("sinsurfile.id,sinsurfile.number,insuranceitem.number,adjvalue",
                    filter.toArray());
            if (adjustData != null && adjustData.size() > 0) {
                // 拼接key, 方便对比
                String fileNumber, insuranceItemNumber;
                BigDecimal itemVal;

                // Values are keyed as file number, a comma and item number, so file "A" and item
                // "B" give "A,B"; a later record with the same key overwrites the earlier one.
                for (DynamicObject detailAdjustData : adjustData) {
                    fileNumber = detailAdjustData.getString("sinsurfile.number");
                    insuranceItemNumber = detailAdjustData.getString("insuranceitem.number");
                    itemVal = detailAdjustData.getBigDecimal("adjvalue");
                    // Null adjustment values are left out of the map entirely.
                    if(itemVal == null) {
                        continue;
                    }
                    // 数值为0时统一为BigDecimal.ZERO
                    if(itemVal.compareTo(BigDecimal.ZERO) == 0 ) {
                        itemVal = BigDecimal.ZERO;
                    }
                    calPersonItemInfoMap.put(fileNumber + "," + insuranceItemNumber,
                        itemVal);
                }
            }

            // 获取调整记录上的备注
            String fields = "sinsurfile.id,sinsurfile.number,memo";
            // The same task and file filter is run against the adjustment records to read their
            // memos.
            DynamicObject[] adjDataDys =
                HRBaseServiceHelper.create("hcsi_sinsuradjrec").query(fields, new QFilter[] {filter});
            if (adjDataDys != null && adjDataDys.length > 0) {
                sinsurFileNumberAndRefMemo = new HashMap<>(adjDataDys.length);
                for (DynamicObject adjDataDy : adjDataDys) {
                    String sinsurFileNumber = adjDataDy.getString("sinsurfile.number");
                    // Records without a file number are skipped, and for a repeated file number
                    // the last memo read wins.
                    if(sinsurFileNumber!=null){
                        sinsurFileNumberAndRefMemo.put(sinsurFileNumber, adjDataDy.getString("memo"));
                    }
                }
            }

        }

        // The service fills the template rows from the item map, the adjustment values, the memos
        // and the per-column styles.
        AdjustDataService.rebuildExportedData(tplDataRows, allItemVoMap, calPersonItemInfoMap,
            sinsurFileNumberAndRefMemo, itemStyleMap);
        log.info("SInsurAdjustDataHRExportPlugin.beforeWriteData: progress end and it cost {} millisecond",
            System.currentTimeMillis() - currentTimeMillis);
    }

    /**
     * Builds a number format style for each column whose key is an insurance item; columns without
     * an item, without a style, or without a sheet style are given no entry.
     */
    private Map<String, CellStyle> initItemStyleMap(BeforeWriteDataEventArgs args,
        Map<String, InsuranceItemVo> itemInfoMap, Collection<Map<String, Object>> values) {
        Map<String, CellStyle> itemStyleMap = new HashMap<>(16);
        for (Map<String, Object> itemMap : values) {
            // 列标识对应的险种
            String columnNumber = (String)itemMap.get("key");
            InsuranceItemVo insuranceItemVo = itemInfoMap.get(columnNumber);
            if (insuranceItemVo == null) {
                continue;
            }
            CellStyle style = (CellStyle)itemMap.get("style");
            if (style == null || args.getSheetStyle() == null) {
                continue;
            }

            Integer scale = insuranceItemVo.getScale();
            // A null scale counts as 0, which gives the format "0"; a scale of 2 appends two
            // zeros, giving "0.00".
            scale = scale == null ? 0 : scale;

            String format = "0";
            StringBuilder subFormat = new StringBuilder("0.");
            for (int i = 1; i <= scale; i++) {
                subFormat.append('0');
            }
            // 按险种精度保留小数
            if (scale > 0) {
                format = subFormat.toString();
            }
            // The new style is derived from the column's existing style, so that only the number
            // format differs.
            CellStyle newStyle = args.getSheetStyle().buildNewStyle4Format(style, true, format);
            itemStyleMap.put(columnNumber, newStyle);
        }
        return itemStyleMap;
    }

    /**
     * Starts from the always-true condition 1=1. A null rule list turns it into 1!=1, so nothing
     * matches; otherwise every permission rule is ANDed on, and an empty list leaves no
     * restriction.
     */
    private QFilter getAuthorizedFilter() {
        QFilter filter = new QFilter("1", "=", 1);
        // 权限过滤
        List<QFilter> exportAdjustDataFilter =
            SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77",
                "hcsi_calperson", "export_adjustdata");
        if (exportAdjustDataFilter == null) {
            filter = new QFilter("1", "!=", 1);
        } else {
            exportAdjustDataFilter.forEach(filter::and);
        }
        return filter;
    }
}
