// Stand-in for the host platform: the data source of a list: the stored records of its entity
// that meet its filters, in its order, as rows of the list's entity type; and the footer totals
// of the stored fields to be summed.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryBuilder queryBuilder = new QueryBuilder();

    /** What the list queries: set by the platform before each load. */
    public void setQuery(MainEntityType entityType, List<QFilter> qFilters, String orderBy) {
        this.entityType = entityType;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Store.get().load(entityType.getName(), qFilters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        for (int i = start; i < all.size() && i - start < limit; i++) {
            DynamicObject row = new DynamicObject(entityType);
            row.getValues().putAll(all.get(i).getValues());
            page.add(row);
        }
        return page;
    }

    /** A total per field to be summed that the entity stores; a mutable list. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<>();
        MainEntityType stored = EntityMetadataCache.getDataEntityType(entityType.getName());
        DynamicObjectCollection rows = null;
        for (ListField field : queryBuilder.getSumFields()) {
            if (field.getSummary() != 1 || stored.getProperty(field.getListFieldKey()) == null) {
                continue;
            }
            rows = rows == null ? getData(0, Integer.MAX_VALUE) : rows;
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                BigDecimal v = row.getBigDecimal(field.getListFieldKey());
                sum = v == null ? sum : sum.add(v);
            }
            NumberPrecision number = new NumberPrecision();
            number.setResult(sum);
            number.setPrecision(sum.scale());
            SummaryResult result = new SummaryResult(field.getListFieldKey(), sum, 1);
            result.setNumberPrecision(number);
            results.add(result);
        }
        return results;
    }

    /** How the list is queried: whether every row is selected (for export), and the fields summed. */
    public static class QueryBuilder {
        private boolean selectedAllRows;
        private List<ListField> sumFields = new ArrayList<>();

        public boolean isSelectedAllRows() {
            return selectedAllRows;
        }

        public List<ListField> getSumFields() {
            return sumFields;
        }

        public void setSumFields(List<ListField> sumFields) {
            this.sumFields = sumFields;
        }
    }
}
