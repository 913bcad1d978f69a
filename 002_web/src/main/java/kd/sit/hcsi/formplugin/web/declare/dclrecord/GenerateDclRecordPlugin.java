/*
 * Collects a declaration period and one or more insured companies in a dialog opened from another
 * page, and hands them back to that page. The period list is narrowed to one period type, and the
 * company list to payers whose declaration rule is enabled and in status C, further limited to
 * permitted orgs when the helper returns any. On OK, click checks both fields, the permission
 * helper and whether any selected company has a reference standard at the period end date, then
 * returns the period id and a JSON array of company ids and closes. On cancel with pending changes
 * it asks for confirmation, and confirmCallBack closes the form.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 申报数据--补申报生成插件<br>
 *
 * kd.sit.hcsi.formplugin.web.declare.dclrecord.GenerateDclRecordPlugin
 *
 */
public class GenerateDclRecordPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Button keys registered for clicks; cancel is handled in beforeClick and OK in click.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Callback id that links the confirm box raised in beforeClick to confirmCallBack, so only
     * that box's Yes closes the form.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "continue_close";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
        // Both F7 fields route to this plugin's beforeF7Select, which tells them apart by property
        // name.
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit insuredCompanyEdit = this.getControl("insuredcompany");
        insuredCompanyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        super.preOpenForm(event);

        // Without a parent page id the form is cancelled, since click hands its result back
        // through returnDataToParent.
        String parentPageId = event.getFormShowParameter().getParentPageId();
        if (HRStringUtils.isEmpty(parentPageId)) {
            // 该页面不支持直接打开
            event.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        // 设置过滤条件
        switch (fieldKey) {
            case "period":
                // Only periods whose periodtype is 1010 are offered; this replaces the list's main
                // filter.
                QFilter qFilter = new QFilter("periodtype", "=", 1010L);
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "insuredcompany":
                // The helper's payer filter comes first; the rule filter built below is appended
                // to the QFilters list, so it narrows the list further rather than replacing it.
                SocialInsuranceCalHelper.setWelfarePayerF7Filter(listShowParameter, "hcsi_dclrecord");
                // 申报规则启用、C状态
                QFilter filter = new QFilter("sinsurdclrule.status", "=", "C");
                filter.and("sinsurdclrule.enable", "=", "1");

                // 根据有权限的组织过滤
                Optional<List<Long>> permOrgs = DclRecordHelper.getDclRecordPermOrgs();
                // An empty Optional adds no org condition, so the list is then limited only by the
                // rule conditions.
                permOrgs.ifPresent(orgs -> filter.and(new QFilter("org", "in", orgs)));

                listShowParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            default:
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            case BTN_CANCEL:
                // 有单据变更信息即触发提示
                if (this.getModel().getDataChanged() && HRStringUtils.isNotEmpty(this.getModel().getChangeDesc())) {
                    BizChangedHelper.showConfirm(this, this.getModel().getChangeDesc(), CALLBACKID_CONTINUE_CLOSE, null);
                    evt.setCancel(true);
                } else {
                    // 没有数据变更时，则直接关闭；
                    this.getView().close();
                }
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (BTN_OK.equals(key)) {

            // Each later check runs only if the earlier ones passed, so at most one of the two
            // tips is shown before returning.
            Boolean setCancel = Boolean.FALSE;
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 申报期间
            DynamicObject periodDy = dataEntity.getDynamicObject("period");
            // 参保单位
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("insuredcompany");

            // 判断是否已经录入【申报期间】-> 未输入则提示， 结束操作
            if (HRObjectUtils.isEmpty(periodDy)) {
                this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_MUST_INPUT_PERIOD.getErrInfo());
                setCancel = Boolean.TRUE;
            }
            // 判断是否已经录入【参保单位】-> 未输入则提示， 结束操作
            if (!setCancel && CollectionUtils.isEmpty(dyColl)) {
                this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_MUST_INPUT_COMPANY.getErrInfo());
                setCancel = Boolean.TRUE;
            }

            // 做功能权限和数据权限校验
            if (!setCancel && SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                setCancel = Boolean.TRUE;
            }
            if (setCancel) {
                return;
            }
            // 参保单位-动态对象集合
            Set<Long> insuredCompanyIds = new LinkedHashSet<>(dyColl.size());
            for (DynamicObject dyObj : dyColl) {
                insuredCompanyIds.add(dyObj.getLong("fbasedataid_id"));
            }
            // 申报期间ID
            long periodId = periodDy.getLong("id");
            // The period end date is the effective date used to look up reference standards.
            Date periodEndDate = periodDy.getDate("enddate");

            // Only the emptiness of this set is checked; the full selected set is what goes back
            // to the parent. For example, with companies {A, B} selected and only A having a
            // standard, the set is {A}, the check passes and both A and B are returned.
            Set<Long> invalidCompanyIds = this.getInvalidCompany(periodEndDate, insuredCompanyIds);

            if (invalidCompanyIds.isEmpty()) {
                this.getView().showErrorNotification(HCSIErrInfoEnum.DCL_RECORD_STANDARD_ALL_NOT_EXISTS.getErrInfo());
                return;
            }

            // 录入信息返回给父页面
            Map<String, String> returnData = new HashMap<>(16);
            returnData.put("period", String.valueOf(periodId));
            // Period goes back as a decimal string and companies as a JSON array string of the id
            // set.
            returnData.put("insuredcompany", SerializationUtils.toJsonString(insuredCompanyIds));
            this.getView().returnDataToParent(returnData);

            // 执行关闭操作
            this.getView().close();
        }
    }

    /**
     * 根据申报期间与参保单位查询是否有效
     * 
     * @param periodEndDate
     * @param insuredCompanyIds
     * @return
     */
    private Set<Long> getInvalidCompany(Date periodEndDate, Set<Long> insuredCompanyIds) {
        // Looks up reference-standard records for the companies at the end date and collects each
        // record's welfare payer id; a null or empty array gives an empty set, which click reports
        // as an error.
        DynamicObject[] companyRefStdDys = SocialInsuranceCalHelper.getCompanyRefStdDy(insuredCompanyIds, periodEndDate);
        if (companyRefStdDys == null || companyRefStdDys.length == 0) {
            return Collections.emptySet();
        }
        return Arrays.stream(companyRefStdDys).map(companyRefStdDy -> companyRefStdDy.getLong("welfarepayer.id"))
                .collect(Collectors.toSet());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // 单据变更确定即可关闭
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

}
