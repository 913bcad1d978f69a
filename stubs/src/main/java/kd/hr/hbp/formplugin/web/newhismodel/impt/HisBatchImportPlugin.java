// Stand-in for the HR platform: the base of a batch import plug-in of history-model data. The
// import start page reads its defaults; the import (stubs.platform.BatchImport) hands it the rows
// of the file in batches: beforeSave, then save, with the import's log.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;

public abstract class HisBatchImportPlugin {
    /** The entity imported. */
    protected MainEntityType mainEntityType;

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /** The fields that match a row to a stored record. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** "new" adds records, "override" updates them. */
    public String getDefaultImportType() {
        return "new";
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The choices of "match stored data by". */
    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        return null;
    }

    /** The entity type of the rows. */
    protected MainEntityType buildMainEntityType(Object args) {
        return mainEntityType;
    }

    /** One batch, as the import runs it. */
    public void saveBatch(List<ImportBillData> rows, ImportLogger logger) {
        beforeSave(rows, logger);
        save(rows, logger);
    }

    public int batchSize() {
        return getBatchImportSize();
    }
}
