/*
 * Builds the summary header shown for a social insurance file: name, employee number,
 * organisation, insured unit, place of insurance, portrait, labour relation and a status badge.
 * Before binding it adds tips to the icon groups and hides the optional labels; setLabelValue and
 * setLabelValueGroup show them again only when a non-empty value arrives. The file is located by
 * version id, then by file id, and if neither is given the employee id is used alone. Employee
 * data then adds the portrait and labour relation fields through service helper queries.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.common.util.SITImageUrlUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileSummaryPlugin extends AbstractFormPlugin implements SinsurFileConstants {

    private static final Log LOG = LogFactory.getLog(SinsurFileSummaryPlugin.class);

    /**
     * Fields read from the file for the header; setFieldValue reads values from these paths.
     */
    private static final String SELECT_SALARY_FILE_PROPS = "person.name,person.id,employee.id,employee.empnumber,name,status,empgroup,org,manageregion," +
            "welfarepayer.name,welfarepayer.placeofwelfare.name";

    @Override
    public void beforeBindData(EventObject eventObject) {
        setTipsForPerson();
        this.getView().setVisible(Boolean.FALSE, "laborreltype", "laborrelstatus");
        this.getView().setVisible(Boolean.FALSE, "vectorapcompany", "company", "vectorapadminorg", "adminorg", "vectorapworkplace", "workplacelabelap");
        FormShowParameter params = this.getView().getFormShowParameter();
        // A version id of null or 0 falls back to the plain file id.
        Long fileId = (Long) params.getCustomParam("sinsur_file_vid");
        if (fileId == null || fileId.longValue() == 0) {
            fileId = (Long) params.getCustomParam("sinsur_file_id");
        }
        // With no file id the summary is built only from the employee id parameter; if that is
        // also missing, everything stays hidden.
        if (null != fileId) {
            DynamicObject fileDyObj = getFileObj(fileId);
            setFieldValue(fileDyObj);
            // The status badge is set only when the query returned a file; setFieldValue already
            // returns early on null.
            if (null != fileDyObj) {
                setStatusImg(fileDyObj.getString("status"));
            }
        } else {
            Long employeeId = (Long) params.getCustomParam("employeeId");
            if (null != employeeId) {
                setFieldValueByEmployee(employeeId);
            }
        }
    }

    /**
     * 设置 档案页面 透传数据的提示文字。
     */
    private void setTipsForPerson() {
        // 社会保险公积金参保管理档案表单汇总页面

        String sign = "vectorapcompany";
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(getControlName(sign)));
        ctlTips.setShowIcon(false);
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(sign);
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(sign, vectorAp.createControl());

        sign = "vectorapadminorg";
        ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(getControlName(sign)));
        ctlTips.setShowIcon(false);
        vectorAp = new VectorAp();
        vectorAp.setKey(sign);
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(sign, vectorAp.createControl());

        sign = "vectorapworkplace";
        ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(getControlName(sign)));
        ctlTips.setShowIcon(false);
        vectorAp = new VectorAp();
        vectorAp.setKey(sign);
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(sign, vectorAp.createControl());
    }

    /**
     * Maps each icon group key to its localized tip text; any other key returns null.
     */
    private String getControlName(String key) {
        Map<String, String> controlNameMap = new HashMap<>(16);
        String org = ResManager.loadKDString("社保公积金管理组织","SinsurFileSummaryPlugin_0","sit-hcsi-formplugin", new Object[0]);
        String welfarepayer = ResManager.loadKDString("实际参保单位","SinsurFileSummaryPlugin_1","sit-hcsi-formplugin", new Object[0]);
        String workplace = ResManager.loadKDString("参保地","SinsurFileSummaryPlugin_2","sit-hcsi-formplugin", new Object[0]);
        controlNameMap.put("vectorapadminorg",org);
        controlNameMap.put("vectorapcompany", welfarepayer);
        controlNameMap.put("vectorapworkplace", workplace);
        return controlNameMap.get(key);
    }

    /**
     * 根据档案状态显示对应的状态标签。
     *
     * @param status 数据状态。
     */
    private void setStatusImg(String status) {
        if (null != status) {
            switch (status) {
                case "A": {
                    this.getView().setVisible(Boolean.TRUE, "savelabelap");
                    break;
                }
                case "B": {
                    this.getView().setVisible(Boolean.TRUE, "submitlabelap");
                    break;
                }
                case "C": {
                    this.getView().setVisible(Boolean.TRUE, "auditlabelap");
                    break;
                }
                case "E": {
                    this.getView().setVisible(Boolean.TRUE, "obsoletelabelap");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Queries only the header fields, so paths outside that list are not loaded.
     */
    private DynamicObject getFileObj(Object fileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return serviceHelper.queryOne(SELECT_SALARY_FILE_PROPS, fileId);
    }


    /**
     * 设置相关信息。
     */
    private void setFieldValue(DynamicObject fileDyObj) {
        if (null == fileDyObj) {
            return;
        }
        IFormView formView = this.getView();

        setLabelValue("name", fileDyObj.getString("name"), formView);
        setLabelValue("empnumber",String.valueOf(fileDyObj.get("employee.empnumber")), formView);
        setLabelValueGroup("vectorapadminorg","adminorg", fileDyObj.getString("org.name"), formView);
        setLabelValueGroup("vectorapcompany","company", fileDyObj.getString("welfarepayer.name"), formView);
        setLabelValueGroup("vectorapworkplace","workplacelabelap", fileDyObj.getString("welfarepayer.placeofwelfare.name"), formView);
        // Employee-based fields are filled after the file's own fields, using the employee linked
        // to the file.
        setFieldValueByEmployee(fileDyObj.getLong("employee.id"));
    }

    /**
     * Each lookup depends on the one before: without the employee map neither the portrait nor the
     * labour relation is set, and a missing person map skips only the portrait.
     */
    private void setFieldValueByEmployee(long employeeId) {
        IFormView formView = this.getView();
        Map<String, Object> employeeMap = SinsurFileServiceHelper.queryEmployeeById(employeeId);
        if (null != employeeMap) {
            Map<String, Object> personMap = SinsurFileServiceHelper.queryPersonById((Long) employeeMap.get("person_id"));
            if (null != personMap) {
                // A missing head sculpture is passed on as null, so setPortrait falls back to the
                // default image.
                setPortrait(null == personMap.get("headsculpture") ? null : String.valueOf(personMap.get("headsculpture")));
            }
            Map<String, Object> empentrelObj = SinsurFileServiceHelper.queryPersonEmpentrelByEmployeeId(employeeId);
            if (null != empentrelObj) {
                setLabelValue("laborreltype", String.valueOf(empentrelObj.get("laborreltype")), formView);
                setLabelValue("laborrelstatus", String.valueOf(empentrelObj.get("laborrelstatus")), formView);
            }
        }
    }

    /**
     * 设置头像
     *
     * @param portraitUrl
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = this.getControl("headsculpture");
        LOG.info("SinsurFileSummaryPlugin.setPortrait...{}...", portraitUrl);
        // A null or blank URL, or the default image path itself, uses the default image path
        // directly instead of a full URL.
        if (null != portraitUrl && !"".equals(portraitUrl.trim()) && !"/images/pc/emotion/default_person_82_82.png".equals(portraitUrl)) {
            portrait.setUrl(SITImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }

    /**
     * 设置相关信息的label控件。
     *
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        // Empty values leave the label hidden, as set in beforeBindData, and its text unchanged.
        Label label = (Label) this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, fieldKey);
        }
    }

    /**
     * 设置基础资料的字段的label和图标。
     *
     * @param icon
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValueGroup(String icon, String fieldKey, String value, IFormView formView) {
        // Shows the icon group and its label together, and only for a non-empty value, so an icon
        // never appears without text.
        Label label = (Label) this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, icon,fieldKey);
        }
    }
}
