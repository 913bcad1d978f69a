/*
 * Fills and saves the adjust form from an AdjustDataDTO that the opening list serialises to base64
 * under a custom parameter keyed by its own page id. afterCreateNewData and click each rebuild the
 * table of stored values from the store, so click compares entries with what is stored at save
 * time, not with what the form first showed. On OK, click gathers per person the changed values,
 * the cleared item ids and the memo into one table, passes it with the stored values to
 * AdjustDataService.saveAdjustData, and closes the view.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * The adjust form (hcsi_sinsurresultadj) the detail list opens with the adjust data of the persons
 * chosen: a row a person with the values of the adjustable items (columns by item id, an empty
 * value empty) and a memo. OK saves the values changed or cleared and the memo entered, then
 * closes.
 */
public class SInsurResultAdjEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Only btnok is listened to, so click handles just OK.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        AdjustDataDTO adjustDataDTO = getAdjustDataDTO();
        Table<Object, String, Object> shownTable = getShownTable(adjustDataDTO);
        // One entry row per searched person id, in the set's iteration order.
        for (Object calPersonId : adjustDataDTO.getSearchedCalPersonIdLinkedSet()) {
            DynamicObject row = this.getModel().getEntryEntity("entryentity").addNew();
            row.set("calperson", calPersonId);
            row.set("name", adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().get(calPersonId, "name"));
            // Only the person's valid item ids get cell values; other item columns stay unset.
            for (String itemId : getItemIds(adjustDataDTO, calPersonId)) {
                // A stored value flagged empty shows as a blank cell instead of its stored number.
                boolean isNull = Boolean.TRUE.equals(shownTable.get(calPersonId, itemId + "isnull"));
                row.set(itemId, isNull ? null : shownTable.get(calPersonId, itemId));
            }
        }
    }

    @Override
    public void click(EventObject event) {
        AdjustDataDTO adjustDataDTO = getAdjustDataDTO();
        Table<Object, String, Object> shownTable = getShownTable(adjustDataDTO);
        Table<Object, String, Object> changedTable = HashBasedTable.create();
        for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
            Object calPersonId = row.get("calperson");
            List<String> clearedItemIds = new ArrayList<>();
            for (String itemId : getItemIds(adjustDataDTO, calPersonId)) {
                Object value = row.get(itemId);
                // A blank cell is never a change; it counts as a deletion only when a real stored
                // value was shown.
                if (value == null) {
                    // a value shown and cleared is deleted
                    if (!Boolean.TRUE.equals(shownTable.get(calPersonId, itemId + "isnull")) && shownTable.contains(calPersonId, itemId)) {
                        clearedItemIds.add(itemId);
                    }
                    continue;
                }
                // Cell values convert through their text, and compareTo ignores scale, so 5
                // entered against a stored 5.00 is no change.
                BigDecimal newValue = new BigDecimal(String.valueOf(value));
                // a value changed, or any value entered where the shown one is empty
                if (Boolean.TRUE.equals(shownTable.get(calPersonId, itemId + "isnull"))
                        || newValue.compareTo((BigDecimal) shownTable.get(calPersonId, itemId)) != 0) {
                    changedTable.put(calPersonId, itemId, newValue);
                }
            }
            if (!clearedItemIds.isEmpty()) {
                // Deletions go under the pseudo-column waitDeleteItemIdList next to the item
                // columns.
                changedTable.put(calPersonId, "waitDeleteItemIdList", clearedItemIds);
            }
            // An empty memo is not put in the table.
            if (SITStringUtils.isNotEmpty(row.getString("memo"))) {
                changedTable.put(calPersonId, "memo", row.getString("memo"));
            }
        }
        AdjustDataService.saveAdjustData(adjustDataDTO.getCalTaskId(), changedTable, shownTable);
        this.getView().close();
    }

    private AdjustDataDTO getAdjustDataDTO() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // The key joins the form id with the parent page id, so each list page passes its own DTO.
        return SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("hcsi_sinsurresultadj" + parentPageId));
    }

    private static List<String> getItemIds(AdjustDataDTO adjustDataDTO, Object calPersonId) {
        // Unchecked cast: the DTO holds the valid item ids as a string list under validItemIdList.
        return (List<String>) adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().get(calPersonId, "validItemIdList");
    }

    /**
     * The stored values of the persons' adjustable items, with their files and empty flags, as the
     * import reads them.
     */
    private static Table<Object, String, Object> getShownTable(AdjustDataDTO adjustDataDTO) {
        // Collects the distinct file numbers of the searched persons in the task, as the service
        // looks values up by file number.
        Set<String> fileNumbers = AdjustDataHelper.queryCalPersonInfo("filenumberdb", AdjustDataHelper.getCalPersonFilter(
                new ArrayList<>(adjustDataDTO.getSearchedCalPersonIdLinkedSet()), adjustDataDTO.getCalTaskId(), false))
                .stream().map(calPersonDy -> calPersonDy.getString("filenumberdb")).collect(Collectors.toSet());
        Table<Object, String, Object> shownTable = HashBasedTable.create();
        // Only the shown table is kept; the map and the second table the service also fills are
        // discarded.
        AdjustDataService.getCalPersonInfo(adjustDataDTO.getCalTaskId(), fileNumbers, shownTable, new HashMap<>(16), HashBasedTable.create());
        return shownTable;
    }
}
