/*
 * Decides which persons' social insurance files need a certificate, checks those persons through
 * SITCertCommonHelper, and keeps certificate use in step with file state. verifyCert splits files
 * into persons that need a certificate and persons that do not. It sends the first group to
 * verifyCertForApply and merges the reply into success and fail sets plus the reply's message map.
 * calPersonCertByPersonId maps person ids to index ids and hands them to calPersonCertByIndexId.
 * That method updates certificates for index ids that still have a qualifying file and releases
 * them for the others. showWarningTip reuses verifyCert to decide whether to show a tip.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITListUtil;

import org.apache.commons.collections.ListUtils;

public class SinSurPersonCertCommonHelper {
    private static final Log LOGGER = LogFactory.getLog(SinSurPersonCertCommonHelper.class);

    /**
     * Fixes the certificate key and the entity "hcsi_sinsurfile"; verifyCert reads the returned
     * map under "result", "datas" and "msg".
     */
    public static Map<String, Object> verifyCertForApply(List<Long> personIndexIds) {
        return SITCertCommonHelper.verifyCertForApply("2AXKDRPJUQ77", "hcsi_sinsurfile", personIndexIds);
    }

    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        // Sets collapse duplicate person index ids, so several files of one person yield one entry
        // per set.
        Set<Long> successList = new HashSet<>(16);
        Set<Long> failList = new HashSet<>(16);
        Set<Long> requireList = new HashSet<>(16);

        for(DynamicObject file : files) {
            Long pid = file.getLong("person.personindexid");
            if (isRequireCert(file)) {
                requireList.add(pid);
            } else {
                successList.add(pid);
            }
        }

        LOGGER.info("SinSurPersonCertCommonHelper requireList: {}", requireList);
        // The call is made even when no file required a certificate.
        Map<String, Object> resultUsable = verifyCertForApply(new ArrayList<>(requireList));
        // Unboxing throws NullPointerException if the reply has no "result" entry.
        boolean result = (Boolean)resultUsable.get("result");
        List hsaDetail;
        if (result) {
            successList.addAll(requireList);
        } else {
            // On failure "datas" lists the index ids lacking a certificate and the rest of
            // requireList count as passed, e.g. requireList {1,2,3} with datas [2] gives failList
            // {2} and adds 1 and 3 to successList.
            List<Long> noCerts = (List)resultUsable.get("datas");
            failList.addAll(noCerts);
            hsaDetail = ListUtils.removeAll(requireList, noCerts);
            successList.addAll(hsaDetail);
        }

        // Callers read four keys: the two id sets, "message" lifted from the nested msg map, and
        // the whole "msg" map, which showWarningTip inspects.
        Map<String, Object> resultMap = new HashMap(2);
        resultMap.put("successList", successList);
        resultMap.put("failList", failList);
        LOGGER.info("SinSurPersonCertCommonHelper resultUsable: {}", JSON.toJSONString(resultUsable));
        Map<String, String> checkCountMap = (Map)resultUsable.get("msg");
        resultMap.put("message", checkCountMap.get("message"));
        resultMap.put("msg", resultUsable.get("msg"));
        return resultMap;
    }

    /**
     * True only when sinsurstatus is "normal" and the file's end date bsled is today or later; a
     * file that ended yesterday is false, and one ending today is true.
     */
    private static boolean isRequireCert(DynamicObject salaryfile) {
        boolean isRequire = false;
        Date bsled = salaryfile.getDate("bsled");

        try {
            // A null end date means an open-ended file, so a far-future date is put in its place,
            // which keeps before(today) false.
            if (bsled == null) {
                bsled = SITDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            }
        } catch (ParseException e) {
            LOGGER.info("[cert]:parse datetime 2999-12-31 error", e);
        }

        // Today is taken without a time part, so a bsled equal to today is not "before" and still
        // counts.
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        String status = salaryfile.getString("status");
        return "normal".equals(salaryfile.getString("sinsurstatus")) && !bsled.before(today);
    }

    public static void calPersonCertByPersonId(List<Long> personIds) {
        // Reads the current history version of each hrpi_person id and collects its personindexid;
        // ids with no current row add nothing.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_person");
        QFilter idFilter = new QFilter("id", "in", personIds);
        BaseDataHisHelper.addHisCurrFilter(idFilter);
        DynamicObjectCollection fileDys = serviceHelper.queryOriginalCollection("personindexid", new QFilter[]{idFilter});
        List<Long> pIds = (List)fileDys.stream().map((dy) -> {
            return dy.getLong("personindexid");
        }).collect(Collectors.toList());
        calPersonCertByIndexId(pIds, personIds);
    }

    public static void calPersonCertByIndexId(List<Long> personIndexIds, List<Long> personIds) {
        // Holds the files that still need a certificate under the filters built in
        // getNeedCertByFileType.
        DynamicObject[] sinSurFileDys = getNeedCertByFileType(personIndexIds, "hcsi_sinsurfile", "sinsurstatus", personIds);
        Set<Long> requireCertSinSurIds = (Set)Arrays.stream(sinSurFileDys).map((dy) -> {
            return dy.getLong("personindexid");
        }).collect(Collectors.toSet());
        // Index ids with a qualifying file get an update, and all other requested ids get a
        // release, e.g. ids [10,11,12] with qualifying files only for 10 and 12 update [10,12] and
        // release [11].
        SITCertCommonHelper.updateCert("2AXKDRPJUQ77", "hcsi_sinsurfile", new ArrayList(requireCertSinSurIds));
        List<Long> releaseDelIds = ListUtils.removeAll(personIndexIds, requireCertSinSurIds);
        SITCertCommonHelper.releaseCert("2AXKDRPJUQ77", "hcsi_sinsurfile", releaseDelIds);
    }

    /**
     * All filters are ANDed: the given index ids, status "C" and not "E", rows with
     * iscurrentversion false, the pay status ("normal" for hcsi_sinsurfile, "1" for any other
     * entity), datastatus 1 or 0, and boid outside the abandoned set. Only personindexid is
     * selected.
     */
    private static DynamicObject[] getNeedCertByFileType(List<Long> personIndexIds, String billName, String statusType, List<Long> personIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billName);
        QFilter pIdFilter = new QFilter("personindexid", "in", personIndexIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter isVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter qIdFilter = new QFilter("status", "!=", "E");
        QFilter payFilter;
        if ("hcsi_sinsurfile".equals(billName)) {
            payFilter = new QFilter(statusType, "=", "normal");
        } else {
            payFilter = new QFilter(statusType, "=", "1");
        }

        List<String> dataStatus = new ArrayList(2);
        dataStatus.add("1");
        dataStatus.add("0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", dataStatus);
        QFilter abandonFilter = getAbandonFilter(serviceHelper, pIdFilter);
        QFilter[] params = new QFilter[]{pIdFilter, statusFilter, isVersionFilter, qIdFilter, payFilter, dataStatusFilter, abandonFilter};
        return serviceHelper.query("personindexid", params);
    }

    /**
     * Collects ids of current-version rows with status "E" for the same persons, so
     * getNeedCertByFileType can drop history rows whose boid points at them. With none found, a 1
     * = 1 condition keeps the filter array free of nulls without removing rows.
     */
    private static QFilter getAbandonFilter(HRBaseServiceHelper serviceHelper, QFilter personFilter) {
        QFilter currentFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter abandonStatusFilter = new QFilter("status", "=", "E");
        DynamicObject[] queryAbandonDys = serviceHelper.query("id", new QFilter[]{personFilter, currentFilter, abandonStatusFilter});
        List<Long> abandonIdList = new ArrayList(queryAbandonDys.length);
        DynamicObject[] abandonDys = queryAbandonDys;
        int abandonCount = queryAbandonDys.length;

        for(int index = 0; index < abandonCount; ++index) {
            DynamicObject queryResultDy = abandonDys[index];
            abandonIdList.add(queryResultDy.getLong("id"));
        }

        QFilter abandonFilter;
        if (SITListUtil.isEmpty(abandonIdList)) {
            abandonFilter = new QFilter("1", "=", 1);
        } else {
            abandonFilter = new QFilter("boid", "not in", abandonIdList);
        }

        return abandonFilter;
    }

    /**
     * Shows preMsg plus the returned message only when the msg map has showMessage "true" and
     * showMessageType "2"; in every other case nothing is shown.
     */
    public static void showWarningTip(IFormView showView, String preMsg, List<DynamicObject> dys) {
        Map<String, Object> resultUsable = verifyCert(dys);
        Map<String, String> checkCountMap = (Map)resultUsable.get("msg");
        String showMessageType = (String)checkCountMap.get("showMessageType");
        if ("true".equals(checkCountMap.get("showMessage")) && "2".equals(showMessageType)) {
            showView.showTipNotification(preMsg + (String)checkCountMap.get("message"));
        }

    }
}
