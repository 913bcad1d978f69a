/*
 * Serves the list of social insurance files and wires its toolbar operations, filters and
 * hyperlinks. It turns "new" into a modal add form whose close callback opens the created file,
 * and turns a batch status change into a modal form fed with the audited ids. Audit and delete get
 * a batch size option before they run, and their results are reshaped into notifications
 * afterwards. List and F7 filtering is narrowed by the employee groups permitted for the "hcsi"
 * app, plus status and data-status rules when the list is opened with an f7type parameter. The
 * number hyperlink opens the file through the file service helper.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 档案 list 插件
 */
public class SinsurFileList extends AbstractListPlugin implements SinsurFileConstants {

    /**
     * 发薪变更历史
     */
    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";

    /**
     * Shared logger, used to trace the filters in setFilter and the hyperlink path.
     */
    private static final Log LOGGER = LogFactory.getLog(SinsurFileList.class);

    /**
     * 在列表界面创建列之前隐藏不需要的操作或按钮等
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //隐藏不需要的按钮和操作列
        getView().setVisible(Boolean.FALSE, "deletehisbtn", "confirmchange", "listoperatecol");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {

    }


    /**
     * Several operations are cancelled here and replaced with custom forms, so the platform's
     * default handling never runs for them.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operKey = formOperate.getOperateKey();

        switch (operKey) {
            // Cancelling stops the default add-new page; openAddNewFile shows a modal form
            // instead, and closedCallBack later opens the saved record.
            case "new": {
                args.setCancel(true);
                // 改成新页面的形式打开
                openAddNewFile();
                break;
            }
            // Audit and delete run in batches, so both get the same batch size option before
            // execution.
            case "audit": {
                getProgressBar(formOperate);
                break;
            }
            case "donothing_delete": {
                getProgressBar(formOperate);
                break;
            }
            // Cancelled and replaced by a modal form that receives the selected audited ids; the
            // return skips the rest of the switch.
            case "do_changesinsurstatus": {
                // 参保状态变更
                args.setCancel(true);
                openFileChangeStatusPage();
                return;
            }
            // Listed only so the key is recognised; nothing extra is done before it runs.
            case OP_DONOTHING_SALARYFILEHIS: {
                break;
            }
            default:
                break;
        }
    }

    /**
     * 批量进行参保状态变更的时候，打开 参保状态变更（发起）页面
     */
    private void openFileChangeStatusPage() {
        // The cast assumes this plugin is attached to a list view, which is what exposes
        // getSelectedRows.
        final IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        //选中的参保档案的参保状态， 如果都一样，则使用该值作为默认值，否则不设默认值
        String sinsurStatus = null;
        // Once set, this keeps a later file from re-seeding sinsurStatus after a mismatch has
        // cleared it.
        boolean statusDiffers = false;
        //如果只变更一条数据，则用其开始日期作为变更生效日期默认值
        Date bsed = null;
        DynamicObject auditedFile = null;
        //选中的档案id列表
        final List<Long> ids = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            // Primary keys are taken as strings and parsed, so any key type that prints as a
            // number is accepted.
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        final DynamicObject[] fileDys = SinsurFileServiceHelper.queryFile(ids);
        // The same list is reused to hold only the ids that pass the status check below.
        ids.clear();
        for (DynamicObject fileDy : fileDys) {
            // 未审核的档案不能进行参保状态变更，这里把未审核的档案id过滤掉，然后判断下是否有id剩余
            if ("C".equals(fileDy.getString("status"))) {
                ids.add(fileDy.getLong("id"));
                auditedFile = fileDy;
            }
            // The default status is compared across every selected file, audited or not; for
            // statuses "1", "1", "2" it is seeded with "1" and cleared at the third file.
            if (sinsurStatus == null && !statusDiffers) {
                sinsurStatus = fileDy.getString("sinsurstatus");
            }
            //参保状态与前面的档案不同时，不设默认值
            if (sinsurStatus != null && !sinsurStatus.equals(fileDy.getString("sinsurstatus"))) {
                sinsurStatus = null;
                statusDiffers = true;
            }
        }
        // With no audited file a tip is shown and the form is not opened.
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("只有已审核的数据才能批量进行参保状态变更。", "SinsurFileList_0", "sit-hcsi-formplugin", new Object[0]));
            return;
        } else if (ids.size() == 1) {
            // Only a single audited file supplies a default effective date; with two or more, bsed
            // stays null.
            bsed = auditedFile.getDate("bsed");
        }
        this.openFileChangeStatusPageCore(sinsurStatus, bsed, ids);
    }

    /**
     * Builds the modal change-status form; the status and date defaults may be null, and the ids
     * are passed as a JSON string.
     */
    private void openFileChangeStatusPageCore(String sinsurStatus, Date bsed, List<Long> ids) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_filechangestatus");
        // Permission is not checked when opening this form.
        showParameter.setHasRight(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("sinsurstatus", sinsurStatus);
        // The date is formatted as yyyy-MM-dd, or passed as null when there is no single audited
        // file.
        showParameter.setCustomParam("bsed", bsed != null ? SITDateTimeUtils.format(bsed, "yyyy-MM-dd") : null);
        showParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        this.getView().showForm(showParameter);
    }

    /**
     * 显示进度条
     *
     * @param formOperate
     */
    private void getProgressBar(FormOperate formOperate) {
        //显示进度条
        OperateOption option = formOperate.getOption();
        // The batch size is passed as a string option on the operation.
        option.setVariableValue("batchop_batchsize", "1000");
    }


    /**
     * 设置基础数据的过滤条件
     *
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // These ids are fetched only so they can be logged; the filter changes below do not use
        // them.
        List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        LOGGER.info("------------SinsurFileList.setFilter-----------------setFilterEvent.getQFilters：{}", setFilterEvent.getQFilters());
        LOGGER.info("------------SinsurFileList.setFilter-----------------empgoupIds：{}", empgoupIds);
        // 去掉默认的HR必控范围过滤
        BaseDataHisHelper.removeDefaultHRQFilter(getView(), setFilterEvent.getQFilters());
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String type = (String) showParameter.getCustomParam("f7type");
        // Status and data-status rules apply only when the list is opened with an f7type
        // parameter, as in F7 selection.
        if (SITStringUtils.isNotEmpty(type)) {
            // Status filters that are not "in" comparisons are removed, and so are all datastatus
            // filters, so the filters added next replace them and do not stack.
            setFilterEvent.getQFilters().removeIf(filter -> filter != null &&
                    ("status".equals(filter.getProperty()) && !SITStringUtils.equals(filter.getCP(), "in")
                            || "datastatus".equals(filter.getProperty()))
            );
            // Type "1" keeps every file except statuses B and E; any other non-empty type keeps
            // only status C.
            if (SITStringUtils.equals("1", type)) {
                //排除状态为 B、E 的档案
                setFilterEvent.getQFilters().add(new QFilter("status", "not in", Arrays.asList("B", "E")));
            } else {
                setFilterEvent.getQFilters().add(new QFilter("status", "=", "C"));
            }
            // 只查询 datastatus 为 0、1、2、-3 的数据
            setFilterEvent.getQFilters().add(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2", "-3")));
        }
    }

    /**
     * Reshapes the result messages of delete and audit after they finish.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operKey = args.getOperateKey();
        switch (operKey) {
            case "donothing_delete": {
                // A success message is shown only when the operation succeeded, but the refresh
                // flag below is reset either way.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                }
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            }
            case "audit":
                OperationResult operationResult = args.getOperationResult();
                String message = operationResult.getMessage();
                // The marker inside the message decides whether this path runs at all; the text
                // shown is the message with the marker removed.
                if (SITStringUtils.isNotEmpty(message) && message.contains("sinsurfilecertwarn")) {
                    ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
                    // The default message is hidden only when validation succeeded; otherwise both
                    // it and the notification appear.
                    if (validateResult.isSuccess()) {
                        operationResult.setShowMessage(false);
                    }
                    String result = message.replace("sinsurfilecertwarn", "");
                    this.getView().showSuccessNotification(result);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        evt.getItemKey();
    }


    /**
     * Opens the add form as a fixed-size modal; the "addnew" callback id set here must match the
     * case in closedCallBack.
     */
    private void openAddNewFile() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcsi_sinsurfile");
        StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("550px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The permission item id is fixed here for the add form.
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }

    /**
     * Only the "number" column is handled; clicks on other columns keep the platform's default
     * behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        // 超链接控件-单据标识
        switch (colKey) {
            case "number": {
                LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...1");
                final ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                // In lookup mode the default hyperlink behaviour is left alone, so the custom file
                // page is not opened.
                if (!listShowParameter.isLookUp()) {
                    LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...2");
                    openSalaryFileFormView(args);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancels the default navigation and opens the file of the list's focused row.
     */
    private void openSalaryFileFormView(final HyperLinkClickArgs hyperLinkClickArgs) {
        hyperLinkClickArgs.setCancel(true);
        final BillList list = (BillList) hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        // The focused row's key is assumed to be a Long; another key type fails the cast.
        final Long pkId = (Long) list.getFocusRowPkId();
        doShowFile(pkId);
    }

    /**
     * Loads the full file by id and hands it to the service helper, which opens the file page.
     */
    private void doShowFile(Long fileId) {
        final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        final QFilter qFilter = new QFilter("id", "=", fileId);
        final DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
        SinsurFileServiceHelper.openFileBase(fileDyObj, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getReturnData();

        switch (closedCallBackEvent.getActionId()) {
            // Return data is expected to be the new file's id as a Long; a null or 0 id, as when
            // the form closes without saving, opens nothing.
            case "addnew": {
                // 用新建档案返回的id打开档案
                Long pkId = (Long) closedCallBackEvent.getReturnData();
                if (null != pkId && pkId != 0) {
                    doShowFile(pkId);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restricts the employee group F7 in the filter container to the groups allowed for the "hcsi"
     * app.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            //这两个字段都按有权限的人员组过滤
            case "empgroup.id":
            case "empgroup.name": {
                // 直接获取之前事件传的所有过滤条件，在其上追加人员组过滤
                List<QFilter> qFilters = args.getQfilters();
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                // If the permitted list is empty, the "in" filter is expected to match no groups.
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                qFilters.add(empGroupFilter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置档案页面，列过滤参数
     *
     * @param setFilterEvent 设置过滤事件参数
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent setFilterEvent) {
        super.filterColumnSetFilter(setFilterEvent);
        String fieldName = setFilterEvent.getFieldName();
        switch (fieldName) {
            case "empgroup.name": {
                List<QFilter> qFilters = setFilterEvent.getQFilters();
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                qFilters.add(empGroupFilter);
                break;
            }
            default:
                break;
        }
    }
}
