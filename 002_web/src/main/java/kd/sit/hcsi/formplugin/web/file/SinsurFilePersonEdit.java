/*
 * Controls the person view of a social insurance file form. Before binding it marks the form to
 * follow its own status and re-caches the show parameter, sets field tips, and hides the toolbar
 * for new records or makes the section collapsible otherwise. After binding it applies
 * person-based permissions and clears the dirty flag. It also swaps the history-version operation
 * for a related page and checks the modify time before saving an audited file.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

/**
 * 参保档案人员视图表单插件。
 */
public class SinsurFilePersonEdit extends AbstractBasePlugIn implements SinsurFileConstants {


    @Override
    public void beforeBindData(EventObject eventObject) {
        // The parameter must be cached after it changes, or the view would not keep it.
        this.getView().getFormShowParameter().setCustomParam("isFollowSelfStatus", "true");
        this.getView().cacheFormShowParameter();
        setTipsByHrcs();
        opButtonControl();
    }

    /**
     * 设置档案页面字段的提示文字。
     */
    private void setTipsByHrcs() {
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "advconap");
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "bsled");
    }

    /**
     * Toolbar visibility depends on the show status: new records get no toolbar, other statuses
     * get a collapsible section.
     */
    private void opButtonControl() {
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false, "advtoolbar");
        } else {
            final AdvContainer fileAdvconap = this.getView().getControl("advconap");
            fileAdvconap.setCollapseable(true);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        SinsurFileServiceHelper.setPersonViewPerCreByPersonId(this.getView(), this.getModel().getDataEntity().getLong("person.id"));
        // Clears the changed flag so that values set while binding do not count as user edits.
        this.getModel().setDataChanged(false);
    }


    /**
     * 在操作前，根据操作打开历史版本页面或校验修改时间
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            // Cancelled so the default operation does not run; the related page is opened instead.
            case "showhisversion":
                args.setCancel(true);
                SinsurFileServiceHelper.showRelatedPage("20011s", this.getView());
                break;
            case "saveafteraudit":
                // The helper receives the event args, so it can cancel the save when its time
                // check fails.
                SinsurFileServiceHelper.checkModifyTime(this.getView(), args);
                break;
            default:
                break;
        }
    }

}
