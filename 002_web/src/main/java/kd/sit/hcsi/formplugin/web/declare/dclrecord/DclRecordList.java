/*
 * Starts a supplementary declaration from this list. The generate operation opens the
 * hcsi_dclrecordgenerate dialog modally. When that dialog closes with a map, the chosen period and
 * insured companies go to DclRecordService, any messages it collects are shown, records are
 * generated if a record type comes back, and the list is refreshed.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;

/**
 * 申报名单记录列表：补申报（选择期间和参保单位后生成申报名单记录），及申报记录的网控操作
 */
public class DclRecordList extends AbsDclRecordOpList {
    /**
     * Also used as the close-callback action id, so closedCallBack can tell this dialog's return
     * apart from others.
     */
    private static final String FORM_GENERATE = "hcsi_dclrecordgenerate";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("donothing_generate".equals(args.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_GENERATE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, FORM_GENERATE));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A cancelled dialog returns no Map, so nothing is generated and the list is not
        // refreshed.
        if (!FORM_GENERATE.equals(event.getActionId()) || !(event.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        // The companies arrive as a JSON array string, for example "[1,2]" becomes [1, 2].
        List<Long> companyIds = JSON.parseArray(returnData.get("insuredcompany"), Long.class);
        List<String> errMsgs = new ArrayList<>(10);
        // The service fills errMsgs; a missing period makes Long.parseLong throw
        // NumberFormatException.
        Optional<IDclRecordType> recordType = DclRecordService.getDclRecordListView(this.getView().getPageId(),
                Long.parseLong(returnData.get("period")), companyIds, errMsgs);
        // Messages are shown even when a record type is also returned.
        if (!errMsgs.isEmpty()) {
            this.getView().showTipNotification(String.join(" ", errMsgs));
        }
        recordType.ifPresent(IDclRecordType::generateRecord);
        // The refresh runs whether or not a record type was returned.
        this.getView().invokeOperation("refresh");
    }
}
