/*
 * Runs a modal dialog for importing social insurance base data from Excel. The user picks an
 * import type in a radio group and, depending on it, a welfare payer, a coverage-combination
 * reference (chosen in a child form) and insured files, then downloads a matching template,
 * uploads a filled workbook and confirms. registerListener routes F7 pre-selection, button clicks
 * and the upload control to this plugin. propertyChanged switches panels and required fields per
 * type and clears dependent selections. On confirm, importData checks the permission and the
 * uploaded path, and checkExcel compares the workbook's header rows with the expected template;
 * only then are the parameters returned to the parent view and the dialog closed.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.url.UrlService;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保基数列表引入弹窗插件
 *
 */
public class SinSurBaseListImportPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    private final static Log log = LogFactory.getLog(SinSurBaseListImportPlugin.class);
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_DOWNLOAD = "btndownload";
    private static final String KEY_BTN_RESETFILE = "btnresetfile";
    private static final String KEY_BTN_UPLOAD = "btnupload";
    /**
     * Holds the import type. The code treats "1" as import by insured unit, where welfare payer
     * and coverage reference are required. It treats "2" as a base-only update, where both are
     * optional.
     */
    private static final String KEY_BTN_RADIOGROUPFIELD = "radiogroupfield";
    private static final String KEY_WELFAREPAYER = "welfarepayer";
    private static final String KEY_COANDDIMREF = "coanddimref";
    /**
     * Not picked directly by the user: it is filled from the child selection form's return data
     * together with coanddimref, and cleared whenever the welfare payer or the import type
     * changes.
     */
    private static final String KEY_SIN_SUR_STD = "sinsurstd";
    /**
     * Multi-select basedata field; each selected row carries fbasedataid_id, which click collects
     * as the file ids passed to template export.
     */
    private static final String KEY_SIN_SUR_FILE = "mulfile";

    @Override
    public void registerListener(EventObject event) {
        // All three basedata fields share one beforeF7Select handler, which dispatches on the
        // property name.
        super.registerListener(event);
        BasedataEdit welfarepayer = (BasedataEdit) this.getView().getControl(KEY_WELFAREPAYER);
        welfarepayer.addBeforeF7SelectListener(this);
        BasedataEdit coanddimref = (BasedataEdit) this.getView().getControl(KEY_COANDDIMREF);
        coanddimref.addBeforeF7SelectListener(this);
        BasedataEdit mulfile = (BasedataEdit) this.getView().getControl(KEY_SIN_SUR_FILE);
        mulfile.addBeforeF7SelectListener(this);
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE);
        // The upload button is an Image control, so uploads arrive through upload(UploadEvent)
        // rather than click.
        Image label = (Image) this.getControl(KEY_BTN_UPLOAD);
        label.addUploadListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The property name decides which filtering or replacement logic applies to the F7 being
        // opened.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            // Super users see every welfare payer. Other users get an empty list when they lack
            // the view permission. Otherwise they see the list narrowed by the data rule on the
            // file's welfarepayer property and by their organization permission.
            case KEY_WELFAREPAYER:
                //超级用户不处理
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    //人员档案无福利发放主体的查看权限，过滤数据为空
                    if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurfile", "47150e89000000ac")) {
                        //数据权限规则：福利发放主体无数据权限，过滤数据为空
                        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                        // The condition 1 != 1 is never true, so the list opens with no rows.
                        param.getListFilterParameter().setFilter(new QFilter("1", "!=", 1));
                        return;
                    }
                    //查询社保档案上当前用户福利发放主体的数据权限规则
                    QFilter dataRuleForBdProp = SITPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurfile", "welfarepayer", "47150e89000000ac");
                    //查询福利发放主体当前用户的业务组织的权限
                    HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurbase", "4730fc9f000003ae");
                    // Without all-organization permission, an org restriction is added. It is
                    // combined with the data rule when one exists, otherwise it is set directly as
                    // the list filter.
                    if (!hasPermOrgResult.hasAllOrgPerm()) {
                        log.info("hasPermOrgResult:{}", hasPermOrgResult.getHasPermOrgs().toString());
                        if (dataRuleForBdProp != null) {
                            dataRuleForBdProp.and("org", "in", hasPermOrgResult.getHasPermOrgs());
                        } else {
                            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                            param.getListFilterParameter().setFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
                        }
                    }
                    log.info("welfarepayerIds:{}", dataRuleForBdProp);
                    // When a data rule exists, it becomes the list filter, carrying any org
                    // condition combined into it above.
                    if (dataRuleForBdProp != null) {
                        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                        param.getListFilterParameter().setFilter(dataRuleForBdProp);
                    }
                }
                break;
            case KEY_COANDDIMREF:
                // The standard F7 is always cancelled; a custom modal selection form is opened
                // instead, and only once a welfare payer has been chosen.
                event.setCancel(true);
                Long welfarepayerId = this.getModel().getDataEntity().getLong("welfarepayer.id");
                // An empty welfare payer reads as id 0, which falls through to the "select insured
                // unit first" tip.
                if (welfarepayerId > 0) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("hcsi_selectcoanddimfef");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCustomParam(KEY_WELFAREPAYER, welfarepayerId);
                    long sinSurStdId = this.getModel().getDataEntity().getLong(KEY_SIN_SUR_STD + ".id");
                    // The standard id is passed to the child form only when one is already set.
                    if (sinSurStdId > 0) {
                        formShowParameter.setCustomParam(KEY_SIN_SUR_STD, sinSurStdId);
                    }
                    // The callback action id is the child form id, which closedCallBack matches to
                    // take the returned values.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getFormId()));
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择参保单位。", "SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[]{}));
                }
                break;
            case KEY_SIN_SUR_FILE:
                // For type "1" without a welfare payer, the file F7 is cancelled and a tip is
                // shown. Otherwise the list is narrowed by the data rules, the chosen welfare
                // payer and, except for type "1", the user's permitted organizations.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String type = dataEntity.getString(KEY_BTN_RADIOGROUPFIELD);
                long choosedwelfarepayerId = dataEntity.getLong("welfarepayer.id");
                boolean check = checkWelfarePayerIdMustInput(choosedwelfarepayerId, this.getView(), type);
                if (!check) {
                    event.setCancel(true);
                    return;
                }
                //档案人员数据权限规则处理
                List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("hcsi",
                        "hcsi_sinsurfile", "47150e89000000ac");
                // A null rule list means no data access, so an impossible condition empties the
                // list. An empty list adds no restriction, and null entries are skipped.
                if (authorizedDataRuleQFilter == null) {
                    event.addCustomQFilter(new QFilter("1", "!=", 1));
                } else if (authorizedDataRuleQFilter.size() > 0) {
                    for (QFilter filter : authorizedDataRuleQFilter) {
                        if (filter != null) {
                            event.addCustomQFilter(filter);
                        }
                    }
                }
                // 福利发放主体
                if (choosedwelfarepayerId > 0) {
                    // Restricts the files to the selected welfare payer whenever one is chosen,
                    // for either import type.
                    event.addCustomQFilter(new QFilter("welfarepayer.id", "=", choosedwelfarepayerId));
                }
                // 非按参保单位引入时，无全部组织权限则增加档案的组织数据权限过滤
                if (!SITStringUtils.equals("1", type)) {
                    //查询福利发放主体当前用户的业务组织的权限
                    HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurbase", "4730fc9f000003ae");
                    if (!hasPermOrgResult.hasAllOrgPerm()) {
                        event.addCustomQFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
                    }
                }
                // 将引入类型传给F7列表
                event.getFormShowParameter().setCustomParam("f7type", type);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterBindData(EventObject event) {
        // The dialog opens with the type-"2" panel and the uploaded-file panel hidden, so only the
        // upload button shows until a type is chosen or a file is uploaded.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap17", "filepanel"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case KEY_BTN_RADIOGROUPFIELD:
                String value = (String) this.getModel().getValue(propertyName);
                // Type "2": welfare payer and coverage reference become optional, the type-"1"
                // panel is hidden, and all four selections are cleared so values picked under the
                // other type do not reach the template export or the import.
                if (SITStringUtils.equals("2", value)) {
                    this.setTips(ResManager.loadKDString("仅为人员社保档案更新险种基数。", "SinSurBaseListImportPlugin_4", "sit-hcsi-formplugin", new Object[]{}));
                    ((FieldEdit) this.getControl(KEY_WELFAREPAYER)).setMustInput(false);
                    ((FieldEdit) this.getControl(KEY_COANDDIMREF)).setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap9"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap17"});
                    this.getModel().setValue(KEY_WELFAREPAYER, null);
                    this.getModel().setValue(KEY_COANDDIMREF, null);
                    this.getModel().setValue(KEY_SIN_SUR_STD, null);
                    this.getModel().setValue(KEY_SIN_SUR_FILE, null);
                } else if (SITStringUtils.equals("1", value)) {
                    this.setTips(ResManager.loadKDString("为指定的参保单位中的人员社保档案新增或更新参保标准以及险种基数设置。", "SinSurBaseListImportPlugin_3", "sit-hcsi-formplugin", new Object[]{}));
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap9"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap17"});
                    ((FieldEdit) this.getControl(KEY_WELFAREPAYER)).setMustInput(true);
                    ((FieldEdit) this.getControl(KEY_COANDDIMREF)).setMustInput(true);
                }
                break;
            case KEY_WELFAREPAYER:
                // The standard, coverage reference and files were chosen under the previous
                // welfare payer's filters, so changing the payer clears them.
                this.getModel().setValue(KEY_SIN_SUR_STD, null);
                this.getModel().setValue(KEY_COANDDIMREF, null);
                this.getModel().setValue(KEY_SIN_SUR_FILE, null);
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The ids are read once, up front; an empty reference reads as 0, which the checks below
        // use to detect missing input.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long welfarepayerId = dataEntity.getLong("welfarepayer.id");
        long coanddimrefId = dataEntity.getLong("coanddimref.id");
        long sinSurStdId = dataEntity.getLong("sinsurstd.id");

        IFormView view = getView();
        String type = dataEntity.getString("radiogroupfield");
        switch (key) {
            case KEY_BTN_DOWNLOAD:
                // The template download needs a welfare payer and a coverage reference only for
                // type "1". For example, type "2" with nothing selected passes both checks and
                // exports with ids of 0.
                boolean check2 = checkWelfarePayerIdMustInput(welfarepayerId, view, type);
                if (!check2) {
                    return;
                }
                boolean check1 = checkCoanddimrefIdMustInput(coanddimrefId, view, type);
                if (!check1) {
                    return;
                }
                SinsurBaseImportService service = new SinsurBaseImportService();
                List<Long> fileIds = new ArrayList<Long>(10);
                DynamicObjectCollection files = this.getModel().getDataEntity().getDynamicObjectCollection("mulfile");
                // File ids come from the multi-select rows; with no files selected, an empty list
                // is passed.
                if (files != null) {
                    for (DynamicObject file : files) {
                        fileIds.add(file.getLong("fbasedataid_id"));
                    }
                }
                String url = service.exportStdBaseExcelTemplate(fileIds, welfarepayerId, coanddimrefId, sinSurStdId, true, type);
                // The browser download starts only when the service returns a non-empty url.
                if (SITStringUtils.isNotEmpty(url)) {
                    view.download(url);
                }
                break;
            case KEY_BTN_RESETFILE:
                this.resetFileInfo();
                break;
            case KEY_BTN_OK:
                this.importData(type, welfarepayerId, coanddimrefId, sinSurStdId);
                break;
        }
    }

    /**
     * 校验参保单位是否必录
     *
     * @param welfarepayerId 参保单位id
     * @return
     */
    private boolean checkWelfarePayerIdMustInput(long welfarepayerId, IFormView view, String type) {
        // This blocks only when the id is 0 and the type is "1"; every other combination returns
        // true.
        if (welfarepayerId == 0 && SITStringUtils.equals("1", type)) {
            view.showTipNotification(ResManager.loadKDString("请先选择参保单位。", "SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 校验关联参保标准是否必录
     *
     * @param coanddimrefId 关联参保标准id
     * @return
     */
    private boolean checkCoanddimrefIdMustInput(long coanddimrefId, IFormView view, String type) {
        // Same rule as the welfare payer check, applied to the coverage reference: only type "1"
        // with id 0 is rejected.
        if (coanddimrefId == 0 && SITStringUtils.equals("1", type)) {
            view.showTipNotification(ResManager.loadKDString("请先选择关联参保标准。", "SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    public void upload(UploadEvent evt) {

        IFormView view = getView();
        // 校验参保单位,是否必录
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String type = dataEntity.getString("radiogroupfield");
        long welfarepayerId = dataEntity.getLong("welfarepayer.id");
        long sinSurStdId = dataEntity.getLong("sinsurstd.id");
        // For type "1", an upload is refused unless a welfare payer and a standard are set; the
        // standard arrives together with the coverage reference from the child form.
        if (SITStringUtils.equals("1", type)) {
            if (welfarepayerId == 0) {
                view.showTipNotification(ResManager.loadKDString("参保单位不能为空。", "SinSurBaseListImportPlugin_1", "sit-hcsi-formplugin", new Object[]{}));
                return;
            } else if (sinSurStdId == 0) {
                view.showTipNotification(ResManager.loadKDString("参保标准不能为空。", "SinSurBaseListImportPlugin_2", "sit-hcsi-formplugin", new Object[]{}));
                return;
            }
        }
        Object[] urls = evt.getUrls();
        // Only the first uploaded url is used. The panels swap so the file actions show and the
        // upload button hides until resetFileInfo reverses it.
        if (urls.length > 0) {
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});// 显示已上传文件相关操作
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});// 隐藏上传按钮
            IDataModel model = this.getModel();
            // The file name is the text after the last occurrence of the given character code;
            // when it is absent, lastIndexOf returns -1 and the whole url is kept.
            model.setValue("filename", url.substring(url.lastIndexOf(47) + 1));
            String fullUrl = UrlService.getAttachmentFullUrl(url);
            // The stored relative url is what importData checks and checkExcel reads. The full url
            // is only forwarded to the parent.
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hcsi_selectcoanddimfef":
                // Return data is null when the child form closes without a selection, and then
                // nothing changes.
                Map<String, Object> coanddimRefReturnData = (Map<String, Object>) event.getReturnData();
                if (coanddimRefReturnData != null) {
                    this.getModel().setValue(KEY_COANDDIMREF, coanddimRefReturnData.get(KEY_COANDDIMREF));
                    this.getModel().setValue(KEY_SIN_SUR_STD, coanddimRefReturnData.get(KEY_SIN_SUR_STD));
                    // Refreshes the reference field so the value set from the child form shows.
                    this.getView().updateView(KEY_COANDDIMREF);
                }
                break;
            default:
        }
    }

    /**
     * 添加文本标签
     *
     * @param msg
     */
    private void setTips(String msg) {
        // Builds a plain-text tip from the message and attaches it to the label control labelap.
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(msg));
        Label control = (Label) this.getControl("labelap");
        control.addTips(tips);
    }

    /**
     * 清空上传结果
     */
    private void resetFileInfo() {
        // Clearing filepath makes importData's blank check stop confirmation until a new file is
        // uploaded.
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});// 隐藏已上传文件相关操作
        this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});// 显示上传按钮
    }

    /**
     * excel导入数据
     *
     * @param type          数据类型
     * @param welfarepayerId 福利发放主体id
     * @param sinSurStdId    参保标准id
     * @param coanddimrefId    社保档案所属险种组合id
     */
    private void importData(String type, long welfarepayerId, long coanddimrefId, long sinSurStdId) {
        // 校验是否有引入权限
        if (!SITPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(), "hcsi_sinsurbase", "QXX0020")) {
            // The user must hold the import permission item on the base entity before any file
            // checks run.
            getView().showErrorNotification(ResManager.loadKDString("无社保基数设置的引入权限，请联系管理员申请权限。", "SinSurBaseImportingPlugin_10", "swc-hsas-formplugin", new Object[]{}));
            return;
        }
        String url = this.getModel().getDataEntity().getString("filepath");
        String fullPath = (String) this.getModel().getValue("fullpath");
        // A blank path means nothing was uploaded, or it was reset.
        if (StringUtils.isBlank(url)) {
            getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作",
                    "SinSurBaseImportingPlugin_11", "swc-hsas-formplugin", new Object[]{}));
            return;
        }
        // A non-empty message from the workbook check is shown and the dialog stays open.
        String checkMsg = checkExcel(url, type, coanddimrefId, sinSurStdId);
        if (SITStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        // The parent reads these keys to run the import. Data is returned before close so it
        // reaches the parent's callback.
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("url", url);
        returnData.put("fullPath", fullPath);
        returnData.put("type", type);
        returnData.put("coanddimrefId", coanddimrefId);
        returnData.put("welfarepayerId", welfarepayerId);
        returnData.put("sinSurStdId", sinSurStdId);
        getView().returnDataToParent(returnData);
        getView().close();
    }

    /**
     * 校验excel
     *
     * @param url           excel文件地址
     * @param type          引入类型
     * @param sinSurStdId   参保标准id
     * @param coanddimrefId 社保档案所属险种组合id
     * @return string
     */
    public String checkExcel(String url, String type, long coanddimrefId, long sinSurStdId) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Number of header rows per import type: "1" has 6 and "2" has 4. The type must be one of
        // these keys, since other values have no entry.
        Map<String, Integer> typeHeaderRowMap = new HashMap<>(2);
        typeHeaderRowMap.put("1", 6);
        typeHeaderRowMap.put("2", 4);

        // 按引入类型对应的表头行数拆分表头行与数据行，空行跳过
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);

        // The stream is closed by try-with-resources. Any read or parse failure is logged and
        // reported as a template-format error.
        try (InputStream in = service.getInputStream(url)) {
            ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {
                public void handleRow(SheetHandler.ParsedRow row) {
                    Map<Integer, String> data = row.getData();
                    // Empty rows are skipped entirely, so they count neither as header nor as data
                    // rows.
                    if (data == null || data.size() <= 0) {
                        return;
                    }
                    // Rows numbered below the type's header count go to the header list. For
                    // example, with type "2", rows numbered under 4 are headers and the rest are
                    // data.
                    if (row.getRowNum() < typeHeaderRowMap.get(type)) {
                        dataHead.add(data);
                    } else {
                        dataRow.add(data);
                    }
                }
            });
        } catch (Exception ex) {
            log.error(ex);
            return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "SinSurBaseImportingPlugin_12", "sit-hcsi-formplugin", new Object[]{});
        }

        /*初步校验格式是否为规定使用模板*/
        if (dataHead.size() < typeHeaderRowMap.get(type)) {
            return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "SinSurBaseImportingPlugin_12", "sit-hcsi-formplugin", new Object[]{});
        }
        // A workbook with headers but no non-empty data rows is rejected.
        if (dataRow.size() == 0) {
            return ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "SinSurBaseImportingPlugin_9", "sit-hcsi-formplugin", new Object[]{});
        }
        SinsurBaseImportService importService = new SinsurBaseImportService();
        Map<String, String> descMap = new HashMap<>(2);
        // 校验表头的编号，名称是否与模板一致
        List<List<Map<String, Object>>> headerList = importService.getHeaderListByType(coanddimrefId, sinSurStdId, type, descMap);
        String checkMsg = checkHeaderNumberAndName(dataHead, headerList, type);
        // Any header mismatch is reported with the same generic format message, not the
        // column-specific text from checkHeader.
        if (!SITStringUtils.isEmpty(checkMsg)) {
            return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "SinSurBaseImportingPlugin_12", "sit-hcsi-formplugin", new Object[]{});
        }
        return "";
    }

    /**
     * 校验excel表头，表头编号，表头名称是否与模板一致
     *
     * @param excelHeaderList 已解析的excel表头集合，每个表头是一个字符串
     * @param headerDataList  根据当选参保标准、选择模版类型计算出来的，参保标准组合下的字段引用配置集合
     * @param type   模版类型
     * @return
     */
    private String checkHeaderNumberAndName(List<Map<Integer, String>> excelHeaderList, List<List<Map<String, Object>>> headerDataList, String type) {
        // 编号行
        List<Map<String, Object>> headerNumberList = headerDataList.get(0);
        // 名称行
        List<Map<String, Object>> headerNameList = headerDataList.get(1);
        Map<Integer, String> excelHeaderNumberMap;
        Map<Integer, String> excelHeaderNameMap;
        // Numbers and names are the last two of the header rows: indexes 4 and 5 of six for type
        // "1", and 2 and 3 of four otherwise. The indexes count non-empty header rows only.
        if (SITStringUtils.equals("1", type)) {
            excelHeaderNumberMap = excelHeaderList.get(4);
            excelHeaderNameMap = excelHeaderList.get(5);
        } else {
            SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent =
                    new SinSurFileBaseImportAddExcelColumnEvent(headerDataList);
            // For types other than "1", the add-column event is raised with the expected header
            // list before the comparison; type "1" skips it.
            SinSurFileStdServiceHelper.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            excelHeaderNumberMap = excelHeaderList.get(2);
            excelHeaderNameMap = excelHeaderList.get(3);
        }
        // 校验编号行表头
        String errMsg = checkHeader(headerNumberList, excelHeaderNumberMap);
        if (!SITStringUtils.isEmpty(errMsg)) {
            return errMsg;
        }
        // 校验名称行表头
        errMsg = checkHeader(headerNameList, excelHeaderNameMap);
        if (!SITStringUtils.isEmpty(errMsg)) {
            return errMsg;
        }
        // Empty here, meaning both rows matched.
        return errMsg;
    }

    /**
     * 校验excel表头是否正确
     *
     * @param headerDataList 根据当选参保标准、选择模版类型计算出来的，参保标准组合下的字段引用配置集合
     * @param excelHeaderMap excel表头内容
     * @return
     */
    private String checkHeader(List<Map<String, Object>> headerDataList, Map<Integer, String> excelHeaderMap) {
        String errMsg = "";
        // A missing header row map, for example when fewer header rows were parsed than the index
        // used, yields the empty-header message.
        if (excelHeaderMap == null) {
            errMsg = ResManager.loadKDString("表头为空，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_3",
                    "sit-hcsi-formplugin", new Object[]{});
            return errMsg;
        }
        // Column counts must match exactly; for example, 5 non-empty cells against 6 expected
        // entries gives the template error.
        if (excelHeaderMap.size() != headerDataList.size()) {
            errMsg = ResManager.loadKDString("模板错误。", "SinSurBaseImportingPlugin_4",
                    "sit-hcsi-formplugin", new Object[]{});
            return errMsg;
        }
        for (Map.Entry<Integer, String> entry : excelHeaderMap.entrySet()) {
            Integer index = entry.getKey();
            String value = entry.getValue();
            // One leading asterisk is dropped before comparing, so a cell "*X" matches an expected
            // value "X". The error message still quotes the raw cell text.
            String name = value.startsWith("*") ? value.substring(1) : value;
            // 表头列序号超出模板列数时视为表头有误
            if (index >= headerDataList.size()) {
                errMsg = MessageFormat.format(ResManager.loadKDString("表头“{0}”有误，请按照下载的模板填写并引入。",
                        "SinSurBaseImportingPlugin_5", "sit-hcsi-formplugin", new Object[]{}), value);
                return errMsg;
            }
            Map<String, Object> dataMap = headerDataList.get(index);

            // Each cell must equal the "value" of the expected entry at the same column index. A
            // missing value is concatenated into the text "null" before comparison.
            if (dataMap == null || !SITStringUtils.equals(dataMap.get("value") + "", name)) {
                errMsg = MessageFormat.format(ResManager.loadKDString("表头“{0}”有误，请按照下载的模板填写并引入。",
                        "SinSurBaseImportingPlugin_5", "sit-hcsi-formplugin", new Object[]{}), value);
                return errMsg;
            }
        }
        // Empty string when every cell matched its expected entry.
        return errMsg;
    }
}
