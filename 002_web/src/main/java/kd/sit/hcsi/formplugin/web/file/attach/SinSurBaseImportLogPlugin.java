/*
 * Drives the import-log bill page. It parses the JSON kept in the "data" field to show the source
 * file name, success and failure counts and, when rows failed, an export link and an error
 * message. Clicking the file name or the export link downloads the import or error file path saved
 * in the model. The suspend button puts a stop marker into the application cache under a key built
 * from the parent form's "MainEntityId". The bottom panel is hidden unless the direct parent view
 * is this bill's own list.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.AbstractListView;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 导入日志表单界面插件
 *
 */
public class SinSurBaseImportLogPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        // Both keys are labels that act as download links, and click handles them.
        addClickListeners("exporterrfile");
        addClickListeners("filename");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        String jsonData = (String)getModel().getValue("data");
        refreshByData(jsonData);
        //如果为完成状态，则隐藏中止按钮
        String importstatus = (String)getModel().getValue("importstatus");
        if ("1".equals(importstatus)){
            this.getView().setVisible(false, new String[]{"btnsuspend"});
        }
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        //如果不是最顶层的父窗口是此单据列表，则隐藏下面的panel
        if (!parentIsCurBillListView()){
            this.getView().setVisible(false, new String[]{"pagepanel"});
        }
        // Blank data returns early, so usetime is not computed for such records.
        String jsonData = (String)getModel().getValue("data");
        if(StringUtils.isBlank(jsonData)){
            return;
        }
        //将其json转换为实体对象
        JSONObject data = JSON.parseObject(jsonData);
        // The parsed JSONObject replaces the stored string in the model.
        getModel().setValue("data", data);

        //使用时间
        Date createTime = (Date)getModel().getValue("createtime");
        Date finishTime = (Date)getModel().getValue("modifytime");
        getModel().setValue("usetime",SitDateUtil.timeDifference(createTime,finishTime));
    }
    /**
     * 根据'data'信息显示成功行数、失败行数 errfile 错误信息
     */
    private void refreshByData(String jsonData){
        // With no data, the export link is hidden and its text cleared. The file name and count
        // labels keep their defaults.
        if(StringUtils.isBlank(jsonData)){
            this.getView().setVisible(false, new String[]{"exporterrfile"});
            Label errfileName1 = (Label)this.getView().getControl("exporterrfile");
            errfileName1.setText("");
            return;
        }
        IDataModel model = getModel();
        //json字符串转换为JSONObject
        JSONObject jsonObject = JSON.parseObject(jsonData);
        // Requires an "info" object holding "total" and "failed" as numeric text, plus a "srcFile"
        // path. A missing key throws here, before any label is set.
        JSONObject info = ((JSONObject)jsonObject.getJSONObject("info"));
        int total = Integer.parseInt(info.get("total").toString());
        int failed = Integer.parseInt(info.get("failed").toString());
        String srcFile = (String)info.get("srcFile");
        // Keeps only the text after the last '/'. For example, "imports/a/base.xlsx" becomes
        // "base.xlsx", and a path without '/' stays whole because lastIndexOf returns -1.
        String filename = srcFile.substring(srcFile.lastIndexOf('/') + 1);
        Label fileName = (Label)this.getView().getControl("filename");
        Label succeedcount = (Label)this.getView().getControl("succeedcount");
        Label failedcount = (Label)this.getView().getControl("failedcount");
        fileName.setText(filename);
        // The success count is derived. For example, total 10 with failed 3 shows 7.
        succeedcount.setText(String.valueOf(total - failed));
        failedcount.setText(String.valueOf(failed));

        // Both paths are stored in model fields so that click can download them later.
        model.setValue("errfile", info.get("errFile"));
        model.setValue("importfile", info.get("srcFile"));
        model.setValue("total", total);
        model.setValue("failed", failed);

        // Zero failures hides both the export link and the log area. Any failure shows them, and
        // the error message appears only when "errMsg" is present.
        if(failed == 0){
            this.getView().setVisible(false,new String[]{"exporterrfile","logsflex"});
            Label errfileName = (Label)this.getView().getControl("exporterrfile");
            errfileName.setText("");
        }else{
            this.getView().setVisible(true,new String[]{"exporterrfile","logsflex"});
            Label errfileName = (Label)this.getView().getControl("exporterrfile");

            errfileName.setText(
                    ResManager
                            .loadKDString(
                                    "导出错误数据",
                                    "CalResultCoverImportLogPlugin_0",
                                    "swc-hsas-formplugin",
                                    new Object[0]));
            Object errMsg = info.get("errMsg");
            if (errMsg != null){
                Label errMsgLabel = this.getView().getControl("errmsg1");
                errMsgLabel.setText(errMsg.toString());
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // The setValue calls above change model fields. Turning off the change check lets the page
        // close without a save prompt.
        event.setCheckDataChange(false);
        super.beforeClosed(event);
    }
    @Override
    public void click(EventObject evt) {
        // 下载Excel到本地
        if("exporterrfile".equals(((Control)evt.getSource()).getKey())){
            // Both branches download a path saved by refreshByData and do nothing when it is
            // blank.
            String errFilePath = (String) getModel().getValue("errfile");
            if(StringUtils.isBlank(errFilePath)){
                return;
            }
            this.getView().download(errFilePath);
        }else if("filename".equals(((Control)evt.getSource()).getKey())){
            String importFilePath = (String) getModel().getValue("importfile");
            if(StringUtils.isBlank(importFilePath)){
                return;
            }
            this.getView().download(importFilePath);
        }
    }

    /**
     * 表单按钮点击事件
     *
     * @param evt /
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The key depends only on the parent's MainEntityId, so every import of that entity in the
        // same app shares one marker. The stored value is "IMPT_SUSPEND" joined directly to the
        // same id.
        if ("btnsuspend".equals(evt.getItemKey())) {
            // 保存中止导入标记
            String billFormId = (String)this.getView().getParentView().getFormShowParameter().getCustomParam("MainEntityId");
            String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
            String key = "IMPT_SUSPEND_" + billFormId;
            // 缓存中止导入标记
            AppCache.get(appId).put(key,
                    "IMPT_SUSPEND" + billFormId);
        }
    }

    /**
     * Returns true only when the direct parent view is a list view whose bill form id equals this
     * page's entity id. Any other parent, or none, gives false.
     */
    private boolean parentIsCurBillListView(){
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        String formId = view.getEntityId();
        if(parentView instanceof AbstractListView){
            String parentBillId = (((IListView)parentView).getBillFormId());
            if(StringUtils.equals(formId, parentBillId)){
                return true;
            }
        }
        return false;
    }
}
