/*
 * Edit-form plugin for a declaration rule whose entry grid has one row per declaration business
 * name. It keeps each row's instruction text in step with its modify type, has-welfare-type flag
 * and welfare types, and it locks cells: welfare types when the flag is 0, and on history pages
 * the name and modify type once both are filled. Duplicate business names are cleared. The
 * display-scheme F7 is replaced by a modal display-scheme form whose returned id is written to the
 * focused row. New rows take the current default display scheme when one exists. On history pages,
 * deleting rows whose names are used by non-D declaration records of this rule is cancelled.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.helper.DclRuleHelper;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保申报规则表编辑页面插件
 *
 */
public class DclRuleEdit extends AbstractFormPlugin
    implements SocialInsuranceDeclareConstants, BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // This plugin answers both the F7 select (beforeF7Select) and the F7 view-detail click
        // (accept, via Consumer) for the display-scheme field.
        BasedataEdit decDisplayScm = this.getControl("dcldisplayscm");
        decDisplayScm.addBeforeF7SelectListener(this);
        decDisplayScm.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // -1 recomputes the instruction text for every row; setting data-changed false afterwards
        // stops that generated text from marking a freshly opened form as modified.
        this.getInstructions(-1);
        this.updateLockedCells();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("entryentity");
        IPageCache pageCache = entryGrid.getView().getPageCache();
        if (pageCache != null) {
            // The grid's page cache may be null, so the flag is written only when one exists; the
            // value is stored as the string "true".
            pageCache.put("BOS.setRowDataByNumberDisable", Boolean.TRUE.toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            // 删除分录
            case "deleteentry":
                // 历史页时删除分录前验证申报业务名称是否已经被申报数据使用，已被使用显示提示
                if (BaseDataHisHelper.isHisPage(this.getView())) {
                    EntryGrid entryGrid = this.getView().getControl("entryentity");
                    // 选择的行号（是从0开始）
                    int[] selectRows = entryGrid.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        return;
                    }
                    // 当前分录集合
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // 当前页面的所有申报名称
                    Map<Integer, String> indexMap = entryEntity.stream()
                        .collect(Collectors.toMap(entry -> entry.getInt("seq"),
                            entry -> entry.getString("dclbusinessname") == null ? ""
                                : entry.getString("dclbusinessname").trim(), (oldVal, newVal) -> oldVal));
                    // 选中删除的行
                    Map<String, Integer> bizNameAndRowMap = new LinkedHashMap<>(selectRows.length);
                    for (int selectRow : selectRows) {
                        // 行号+1 才是 seq
                        int index = (selectRow + 1);
                        String bizName = indexMap.get(index);
                        if (bizName == null || bizName.trim().length() <= 0) {
                            continue;
                        }
                        // Keyed by name, so two selected rows with the same name keep only the
                        // later row's seq and raise one message.
                        bizNameAndRowMap.put(bizName, index);
                    }
                    // 申报名称为空的行-删除不提醒
                    if (bizNameAndRowMap.isEmpty()) {
                        return;
                    }
                    // Declaration records point at the rule through its boid, not the id of this
                    // history version.
                    long dclRuleBoId = this.getModel().getDataEntity(true).getLong("boid");
                    QFilter filter = new QFilter("sinsurdclrule", "=", dclRuleBoId);
                    // 按选中行的申报名称查询
                    filter.and("dclbusinessname", "in", bizNameAndRowMap.keySet());
                    // Records in status D do not count as using a name.
                    filter.and("dclstatus", "!=", "D");
                    // 筛选出使用这些申报名称的数据
                    List<DynamicObject> dclRecordDys = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);
                    // 获得已使用的申报名称
                    Set<String> usedBizNames =
                        dclRecordDys.stream().map(dclRecordDy -> dclRecordDy.getString("dclbusinessname"))
                            .collect(Collectors.toSet());
                    // 只保留已使用的申报名称
                    bizNameAndRowMap.keySet().retainAll(usedBizNames);
                    // 提示分录行
                    bizNameAndRowMap.values().forEach(rowIndex -> this.getView().showErrorNotification(
                        HCSIErrInfoEnum.DCL_RULE_ENT_BIZ_NAME_USED.getErrInfo(new Object[] {rowIndex})));
                    // 存在已使用的申报名称时取消删除
                    if (!bizNameAndRowMap.isEmpty()) {
                        args.setCancel(true);
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        switch (operateKey) {
            // 新增分录
            case "newentry":
                // A failed newentry leaves the new row alone; a null result counts as success.
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }
                // 新增分录默认值 为默认社保申报展示方案
                QFilter filter = new QFilter("isdefaultscheme", "=", "1");
                filter.and("iscurrentversion", "=", "1");
                // Picks the scheme flagged default that is also the current version.
                DynamicObject defaultScmDy = DclScmHelper.querySchemeByFilter("hcsi_dcldisplayscm", filter);

                // 存在默认方案时填入新增分录
                if (!HRObjectUtils.isEmpty(defaultScmDy)) {
                    // updateDecDisplayScm writes to the focused row, so this relies on focus being
                    // on the newly added row.
                    updateDecDisplayScm(defaultScmDy.getLong("id"));
                    this.updateLockedCells();
                }
                break;
            case "deleteentry":
                // Deleting rows shifts row indices, so locks are reapplied to every remaining row.
                this.updateLockedCells();
                break;
            default:
        }
    }

    /**
     * 值更新时
     * 
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first entry of the change set is looked at, even if several rows changed.
        if (args.getChangeSet() == null || args.getChangeSet().length == 0) {
            return;
        }
        ChangeData changeData = args.getChangeSet()[0];
        if (changeData == null) {
            return;
        }
        String propName = args.getProperty().getName();
        switch (propName) {
            case "haswelfaretype":
                this.updateWelfareTypeMulMustInput(changeData);
                break;
            case "dclbusinessname":
                this.checkRepeatDclBusinessName(changeData);
                break;
            case "modifytype":
            case "welfaretypemul":
                // A change to modify type or welfare types regenerates the instruction text for
                // that row only.
                getInstructions(changeData.getRowIndex());
                break;
            default:
                break;
        }
        // Locks are reapplied after every change, including properties not listed above.
        this.updateLockedCells();
    }

    /**
     * F7 查看按钮点击
     * 
     * @param beforeF7ViewDetailEvent
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        String fieldKey = source.getFieldKey();

        // Only the display-scheme field is redirected; its scheme opens in VIEW status in the
        // modal form.
        if ("dcldisplayscm".equals(fieldKey)) {
            // 取消默认F7视图, 改为跳转申报展示方案界面
            beforeF7ViewDetailEvent.setCancel(true);
            this.showDeclareDisplayScmBaseView(beforeF7ViewDetailEvent.getPkId(), OperationStatus.VIEW);
        }
    }

    /**
     * F7 选择申报展示方案
     * 
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "dcldisplayscm":
                // 取到当前的申报展示方案 ID
                event.setCancel(true);
                String decDisplayScmId = this.getCurrDecDisplayScmId();
                this.showDeclareDisplayScmBaseView(decDisplayScmId, OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
    }

    /**
     * 打开申报展示方案单据
     * 
     * @param decDisplayScmId
     *            申报展示方案
     * @param operationStatus
     *            视图状态
     */
    private void showDeclareDisplayScmBaseView(Object decDisplayScmId, OperationStatus operationStatus) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        // A null id or a Long zero adds no displaySchmId parameter.
        if (decDisplayScmId != null && !Long.valueOf(0).equals(decDisplayScmId)) {
            formShowParameter.setCustomParam("displaySchmId", "" + decDisplayScmId);
        }
        formShowParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
        formShowParameter.setCustomParam("ue_param", Boolean.TRUE.toString());

        formShowParameter.setFormId("hcsi_dcldisplayscm");
        formShowParameter.setStatus(operationStatus);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        // 关闭时回传申报展示方案
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_dcldisplayscm"));

        this.getView().showForm(formShowParameter);
    }

    /**
     * 接收申报展示方案返回值 - 更新申报展示方案
     * 
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the scheme form without return data changes nothing.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hcsi_dcldisplayscm":
                // 申报展示方案更新
                Map<String, String> data = (Map<String, String>) returnData;
                // An empty map or a blank displaySchmId leaves the row's scheme unchanged.
                if (!CollectionUtils.isEmpty(data) && HRStringUtils.isNotEmpty(data.get("displaySchmId"))) {
                    updateDecDisplayScm(Long.parseLong(data.get("displaySchmId")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否有福利类型 - 独享福利类型
     * 
     * @param changeData
     */
    private void updateWelfareTypeMulMustInput(ChangeData changeData) {
        DynamicObject changeEntry = (DynamicObject) this.getModel().getEntryEntity("entryentity")
            .get(changeData.getRowIndex());
        // String.valueOf turns a null new value into "null", so only an explicit "0" clears the
        // welfare types.
        String newValue = String.valueOf(changeData.getNewValue());
        // 有福利类型为否，独享福利类型置空
        if ("0".equals(newValue)) {
            // 是否有福利类型置否时，清空独享福利类型
            clearWelfareTypeMul(changeEntry, changeData.getRowIndex());
        }
        // The row's instruction text is regenerated whatever the new flag value is.
        getInstructions(changeData.getRowIndex());
    }

    /**
     * 清空福利类型字段
     */
    private void clearWelfareTypeMul(DynamicObject changeEntry, int seq) {
        if (changeEntry == null) {
            return;
        }
        DynamicObjectCollection welfareTypeMul = changeEntry.getDynamicObjectCollection("welfaretypemul");
        // Nothing is cleared when the row is null or its welfare-type collection is already empty.
        if (!SITListUtil.isEmpty(welfareTypeMul)) {
            clearCellByField(seq, "welfaretypemul");
        }
    }

    /**
     * 更新分录字段锁定
     */
    private void updateLockedCells() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        IFormView view = this.getView();
        boolean hisPage = BaseDataHisHelper.isHisPage(view);

        // An empty grid leaves nothing to lock; the history-page check is made first but unused in
        // that case.
        if (SITListUtil.isEmpty(entryEntity)) {
            return;
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            // 【是否有福利类型】为“否”时，不可录入福利类型；
            String hasWelfareType = entryEntity.get(i).getString("haswelfaretype");
            String dclBusinessName = entryEntity.get(i).getString("dclbusinessname");
            String modifyType = entryEntity.get(i).getString("modifytype");
            // Welfare types are disabled only for "0"; any other value, null included, re-enables
            // them.
            if (SITStringUtils.equals("0", hasWelfareType)) {
                view.setEnable(false, i, "welfaretypemul");
            } else {
                view.setEnable(true, i, "welfaretypemul");
            }

            // 历史页时 已填写申报名称和修改类型的行不可修改
            if (hisPage && !SITStringUtils.isEmpty(dclBusinessName) && !SITStringUtils.isEmpty(modifyType)) {
                view.setEnable(false, i, "dclbusinessname", "modifytype");
            }
        }
    }

    /**
     * 验证申报业务名称是否重复
     * 
     * @param changeData
     *            变更
     */
    private void checkRepeatDclBusinessName(ChangeData changeData) {
        DynamicObjectCollection ruleEntries = this.getModel().getEntryEntity("entryentity");
        // Trimmed names of every row except the one being edited.
        Set<String> names = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < ruleEntries.size(); i++) {
            if (i == changeData.getRowIndex()) {
                continue;
            }
            String dclBusinessName = ruleEntries.get(i).getString("dclbusinessname");
            if (dclBusinessName != null) {
                names.add(dclBusinessName.trim());
            }
        }
        String dclBusinessName = String.valueOf(changeData.getNewValue());
        if (dclBusinessName != null) {
            dclBusinessName = dclBusinessName.trim();
            // An empty name is allowed. For example, with rows "A" and "B", typing " A " into the
            // second row trims to "A", finds it and clears the cell with a tip.
            if (dclBusinessName.length() > 0 && names.contains(dclBusinessName)) {
                this.getView().showTipNotification(ResManager.loadKDString("申报业务名称不能重复。",
                    "SocialInsuranceDeclareRuleEdit_0", "sit-hcsi-formplugin", new Object[0]));
                clearCellByField(changeData.getRowIndex(), "dclbusinessname");
            }
        }
    }

    private void clearCellByField(int seq, String field) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        switch (field) {
            case "welfaretypemul":
                // Welfare types are cleared inside beginInit/endInit, so no propertyChanged
                // follows. The business name is set normally, so clearing it fires propertyChanged
                // again for that row.
                model.beginInit();
                model.setValue(field, null, seq);
                model.endInit();
                break;
            case "dclbusinessname":
                model.setValue(field, null, seq);
                break;
            default:

        }
        // Refreshes only the affected row so the cleared cell is shown.
        this.getView().updateView("entryentity", seq);
    }

    private String getCurrDecDisplayScmId() {
        // The focused row comes from the client view proxy's grid state and is used directly as an
        // index into the entry collection.
        int currentRowIndex =
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity")
                .getFocusRow();
        DynamicObject entryRowEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
            .get(currentRowIndex);
        return entryRowEntity.getString("dcldisplayscm.id");
    }

    private void updateDecDisplayScm(long displayScmId) {
        // An id of 0 means no scheme and is ignored.
        if (displayScmId == 0) {
            return;
        }
        int currentRowIndex =
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity")
                .getFocusRow();
        // setValue fires propertyChanged for dcldisplayscm, which only falls through to
        // updateLockedCells.
        this.getModel().setValue("dcldisplayscm", displayScmId, currentRowIndex);
    }

    /**
     * 获得修改后申报规则说明
     *
     * @param rowIndex
     */
    private void getInstructions(int rowIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 分录
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // 不发送模型修改通知
        this.getModel().beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            // -1 processes every row; any other index processes just that row.
            if (!(rowIndex == -1 || i == rowIndex)) {
                continue;
            }
            DynamicObject entryDy = entryEntity.get(i);
            // The text is built by DclRuleHelper from the row's modify type, has-welfare-type flag
            // and welfare-type collection.
            String instructionsTxt = DclRuleHelper.getInstructionsTxt(entryDy.getString("modifytype"),
                    entryDy.getString("haswelfaretype"), entryDy.getDynamicObjectCollection("welfaretypemul"));
            entryDy.set("instructionstxt", instructionsTxt);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
