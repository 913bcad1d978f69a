/*
 * Lets the user pick one standard from the payer-dimension reference record that is valid on a
 * chosen start date, then returns that row's reference id and standard id to the opening form.
 * Before binding, the start date defaults to today. Each later change of the date rebuilds the
 * grid through createEntry, which queries the record for the payer given in the "welfarepayer"
 * custom parameter. After binding, the row that matches the "sinsurstd" parameter is preselected.
 * Clicking OK reads the first selected row, returns its ids when there is one, and always closes
 * the window.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * <p>缴方维度基准表比例查询插件</p>
 */
public class SelectCoandDimRefPlugin extends AbstractFormPlugin implements SITBaseConstants {
    /**
     * Field keys of the entry grid. COAND_DIM_REF and SIN_SUR_STD are also the keys of the map
     * returned to the parent.
     */
    public static final String COAND_DIM_REF = "coanddimref";
    public static final String ENTRY_WELFARE_PAYER = "entrywelfarepayer";
    public static final String WELFARE_PAYER = "welfarepayer";
    public static final String SIN_SUR_STD = "sinsurstd";
    public static final String ENTRY_BSED = "entrybsed";
    public static final String ENTRY_BSLED = "entrybsled";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 初始化开始日期到当前日期
        Date bsed = new Date();
        this.getModel().setValue("bsed", bsed);
        // 创建列表项
        this.createEntry(bsed);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

        // The parameter is cast directly to Long, so the opener must pass a Long. Null or a
        // non-positive id means no row is preselected.
        Long sinSurStdId = (Long) this.getView().getFormShowParameter().getCustomParam(SIN_SUR_STD);
        if (sinSurStdId != null && sinSurStdId > 0L) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                // sinSurStdId is unboxed here, so this is a numeric comparison with the row's long
                // id. Only the first matching row is selected.
                if (sinSurStdId == entryEntity.get(i).getLong("sinsurstd.id")) {
                    AbstractGrid grid = this.getView().getControl("entryentity");
                    grid.selectRows(i);
                    break;
                }
            }
        }
    }

    /**
     * Only "bsed" is handled. Changes to any other field go to the empty default branch and do
     * nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        ChangeData[] changeSet = event.getChangeSet();
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "bsed":
                // Only the first change entry is read, which covers the single-row header field.
                Date newBsed = (Date) changeSet[0].getNewValue();
                if (newBsed != null) {
                    this.createEntry(newBsed);
                } else {
                    // Clearing the date empties the grid rather than querying. The delete runs
                    // inside the model's init mode, and updateView then sends the empty grid to
                    // the client.
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                    model.beginInit();
                    model.deleteEntryData("entryentity");
                    model.endInit();
                    this.getView().updateView("entryentity");
                }
                return;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals("btnok", key)) {
            // 获取所选取的行数据
            int currentRowIndex = this.getCurrentRowIndex();
            if (currentRowIndex >= 0) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
                DynamicObject sinSurStd = entryRowEntity.getDynamicObject(SIN_SUR_STD);
                DynamicObject coanddimRef = entryRowEntity.getDynamicObject(COAND_DIM_REF);

                // The parent receives primary keys, not the objects. For example, the map is
                // {coanddimref: reference pk, sinsurstd: standard pk}.
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put(COAND_DIM_REF, coanddimRef.getPkValue());
                returnData.put(SIN_SUR_STD, sinSurStd.getPkValue());
                this.getView().returnDataToParent(returnData);
            }

            // 关闭该窗口
            this.getView().close();
        }
    }

    /**
     * Reads the selection state from the client view proxy and uses only the first selected index.
     * With several rows selected, the later ones are ignored.
     */
    private int getCurrentRowIndex() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }

        return rowIndexs[0];
    }

    /**
     * Only delegates to the base class. No callback from child forms is handled here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }


    /**
     * Rebuilds the grid from scratch. It queries the reference record for the date and the
     * opener's payer, deletes the old rows, and adds one row per element of the record's
     * "mulsinsurstd" collection. A null query result leaves the grid empty. For example, a record
     * with three standards produces three rows that share the same reference pk, payer, dates,
     * status and audit fields, and only the standard id differs between them.
     */
    private void createEntry(Date bsed) {
        Long welfarePayerId = (Long) this.getView().getFormShowParameter().getCustomParam(WELFARE_PAYER);
        DynamicObject dynamicObject = SinSurFileStdServiceHelper.queryCoandDimRef(bsed, welfarePayerId);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        if (dynamicObject == null) {
            model.endInit();
            this.getView().updateView("entryentity");
            return;
        }
        // The order of addField calls must match the order of the values in addRow below, because
        // values are matched to fields by position.
        TableValueSetter entry = new TableValueSetter();
        entry.addField(COAND_DIM_REF);
        entry.addField(ENTRY_WELFARE_PAYER);
        entry.addField(SIN_SUR_STD);
        entry.addField(ENTRY_BSED);
        entry.addField(ENTRY_BSLED);
        entry.addField("datastatus");
        entry.addField("creator");
        entry.addField("createtime");
        entry.addField("modifier");
        entry.addField("modifytime");
        DynamicObject welfarePayer = dynamicObject.getDynamicObject(WELFARE_PAYER);
        // bsed is overwritten with the record's own start date, so the rows show the record's
        // validity start, not the date the user typed.
        bsed = dynamicObject.getDate("bsed");
        Date bsled = dynamicObject.getDate("bsled");
        String dataStatus = dynamicObject.getString("datastatus");
        Long creator = dynamicObject.getLong("creator.id");
        Date createTime = dynamicObject.getDate("createtime");
        Long modifier = dynamicObject.getLong("modifier.id");
        Date modifyTime = dynamicObject.getDate("modifytime");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("mulsinsurstd");
        for (DynamicObject object : dynamicObjectCollection) {
            entry.addRow(dynamicObject.getPkValue(), welfarePayer.getPkValue(), object.getLong("fbasedataid.id"), bsed, bsled, dataStatus, creator, createTime, modifier, modifyTime
            );
        }
        // Rows are created in one batch while still in init mode. endInit and updateView then
        // commit the result and push it to the client.
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
