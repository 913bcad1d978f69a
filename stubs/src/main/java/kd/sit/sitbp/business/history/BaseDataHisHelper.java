// Replacement of the SIT base library (kd.sit.sitbp): the history model of time-versioned data.
// A record has one current row (iscurrentversion = true, boid = its own id) holding its present
// data, and version rows (iscurrentversion = false, boid = the current row's id), each in force
// from bsed to bsled. A version's datastatus is "0" (pending: starts after today), "1" (in
// effect), "2" (expired: ended before today) or "-2" (replaced by a later save).
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import stubs.platform.Store;

public class BaseDataHisHelper {
    private static final List<String> CURRENT_ROW_KEPT = Arrays.asList("id", "iscurrentversion", "firstbsed");

    /** Limits f to current rows. */
    public static void addHisCurrFilter(QFilter f) {
        f.and(getHisCurrFilter());
    }

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Limits f to version rows. */
    public static void addHisVerFilter(QFilter f) {
        f.and("iscurrentversion", "=", "0");
    }

    /**
     * Drops the filters an HR list adds by default (its mandatory scope). The stand-in's lists
     * add none: their filters are the show parameter's, the filter panel's and the plug-ins'.
     */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> qFilters) {
    }

    /** A list of history versions: opened with "hisinfolist" or with option "showhisversion". */
    public static boolean isHisList(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
    }

    /** A page of one history version: opened with "ishispage" true. */
    public static boolean isHisPage(IFormView view) {
        return Boolean.parseBoolean(String.valueOf(view.getFormShowParameter().getCustomParam("ishispage")));
    }

    /** Every declared field of the entity, entry fields as "entry.field", comma separated. */
    public static String getSelectProperties(String entity) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            fields.add(p.getName());
            DynamicProperty prop = (DynamicProperty) p;
            if ("entry".equals(prop.getKind())) {
                for (IDataEntityProperty rowField : prop.getItemType().getProperties()) {
                    fields.add(p.getName() + "." + rowField.getName());
                }
            }
        }
        return String.join(",", fields);
    }

    /** 2999-12-31 00:00, the end of versions in force until further notice. */
    public static Date getMaxBsled() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    /**
     * Writes a new version of each record from its data and dates (bsed, else today; bsled,
     * else getMaxBsled()); the current row keeps the first bsed (firstbsed) and takes the data of
     * a version in effect today. The record is the
     * current row or a copy of it (boid or id naming the current row; a copy's own id not stored yet
     * is the version's); a record not stored yet is first stored as the current row. When adjustOthers,
     * versions of the same record overlapping the new one are cut to make room: an earlier one
     * ends the day before, a later one starts the day after, one inside is replaced.
     */
    public static void saveTimeVersion(DynamicObject[] records, boolean adjustOthers) {
        if (records == null) {
            return;
        }
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        for (DynamicObject record : records) {
            String entity = record.getDataEntityType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            long mainId = record.getLong("boid") != 0L ? record.getLong("boid") : record.getLong("id");
            DynamicObject main = mainId == 0L ? null : Store.get().loadById(entity, mainId);
            if (main == null) {
                main = new DynamicObject(type);
                SITBaseDataHelper.transferDynamicObject(record, main, null, null);
                main.set("id", mainId);
                Store.get().save(entity, new DynamicObject[]{main});
                mainId = main.getLong("id");
            }
            Date bsed = SITDateTimeUtils.dayOf(record.getDate("bsed") == null ? today : record.getDate("bsed"));
            Date bsled = SITDateTimeUtils.dayOf(record.getDate("bsled") == null ? getMaxBsled() : record.getDate("bsled"));
            main.set("boid", mainId);
            main.set("iscurrentversion", Boolean.TRUE);
            if (main.getDate("firstbsed") == null || bsed.before(main.getDate("firstbsed"))) {
                main.set("firstbsed", bsed);
            }
            if (main.getString("datastatus") == null || main.getString("datastatus").isEmpty()) {
                main.set("datastatus", status(bsed, bsled, today));
            }
            List<DynamicObject> changed = adjustOthers ? cut(entity, mainId, bsed, bsled, today) : new ArrayList<>();
            DynamicObject version = new DynamicObject(type);
            SITBaseDataHelper.transferDynamicObject(record, version, Collections.singleton("id"), null);
            version.set("boid", mainId);
            long id = record.getLong("id");
            if (id != 0L && id != mainId && Store.get().loadById(entity, id) == null) {
                // a copy given an id of its own before it is stored keeps it as the version's
                version.set("id", id);
            }
            version.set("iscurrentversion", Boolean.FALSE);
            version.set("bsed", bsed);
            version.set("bsled", bsled);
            version.set("datastatus", status(bsed, bsled, today));
            if (!bsed.after(today) && !bsled.before(today)) {
                // the current row shows the version in effect today
                SITBaseDataHelper.transferDynamicObject(version, main, CURRENT_ROW_KEPT, null);
            }
            changed.add(main);
            changed.add(version);
            Store.get().save(entity, changed.toArray(new DynamicObject[0]));
        }
    }

    private static List<DynamicObject> cut(String entity, long mainId, Date bsed, Date bsled, Date today) {
        List<DynamicObject> changed = new ArrayList<>();
        QFilter filter = new QFilter("boid", "=", mainId);
        filter.and("iscurrentversion", "=", "0");
        filter.and("datastatus", "!=", "-2");
        for (DynamicObject v : Store.get().load(entity, new QFilter[]{filter}, "bsed")) {
            if (v.getDate("bsed") == null) {
                continue;
            }
            Date start = SITDateTimeUtils.dayOf(v.getDate("bsed"));
            Date end = SITDateTimeUtils.dayOf(v.getDate("bsled") == null ? getMaxBsled() : v.getDate("bsled"));
            if (end.before(bsed) || start.after(bsled)) {
                continue;
            }
            if (start.before(bsed)) {
                if (end.after(bsled)) {
                    DynamicObject tail = new DynamicObject(v.getDataEntityType());
                    SITBaseDataHelper.transferDynamicObject(v, tail, Collections.singleton("id"), null);
                    tail.set("bsed", SITDateTimeUtils.addDay(bsled, 1L));
                    tail.set("datastatus", status(tail.getDate("bsed"), end, today));
                    changed.add(tail);
                }
                v.set("bsled", SITDateTimeUtils.addDay(bsed, -1L));
            } else if (end.after(bsled)) {
                v.set("bsed", SITDateTimeUtils.addDay(bsled, 1L));
            } else {
                v.set("datastatus", "-2");
                changed.add(v);
                continue;
            }
            v.set("datastatus", status(v.getDate("bsed"), v.getDate("bsled") == null ? end : v.getDate("bsled"), today));
            changed.add(v);
        }
        return changed;
    }

    private static String status(Date bsed, Date bsled, Date today) {
        return bsed.after(today) ? "0" : bsled.before(today) ? "2" : "1";
    }
}
