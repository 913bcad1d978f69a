// Replacement of the SIT base library (kd.sit.sitbp): permissions. The stand-in has one user with
// all rights: every function is allowed, every organisation and employee group stored is
// permitted, and data rules let every row through.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import stubs.platform.Store;

public class SITPermissionServiceHelper {
    private static List<Long> storedIds(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : Store.get().load(entity, null, "id")) {
            ids.add(record.getLong("id"));
        }
        return ids;
    }

    /** The user's data rules: one that every row meets. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String app, String entity, String permItemId) {
        return new ArrayList<>(Collections.singletonList(new QFilter("1", "=", 1)));
    }

    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String app, String entity, String opKey) {
        return getAuthorizedDataRuleQFilter(app, entity, null);
    }

    public static HasPermOrgResult getPermOrgs(String userType, String app, String entity, String permItemId) {
        return new HasPermOrgResult(true, storedIds("bos_org"));
    }

    public static HasPermOrgResult getPermOrgs(String app, String entity, String permItemId) {
        return getPermOrgs(null, app, entity, permItemId);
    }

    public static HasPermOrgResult getPermOrgs(String app, String entity) {
        return getPermOrgs(null, app, entity, null);
    }

    /** The permitted welfare payers; null: no restriction. */
    public static Set<Long> getWelfarePayerSetByPermItem(String app, String entity) {
        return null;
    }

    public static Set<Long> getWelfarePayerSetByPermItem(Long userId, String app, String entity, String permItemId) {
        return null;
    }

    /** The permitted employee groups; null: no restriction. */
    public static Set<Long> getEmpgrpSetByPermItem(String app, String entity, String permItemId) {
        return null;
    }

    /** The employee groups the app may use: all stored ones. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return storedIds("hbss_empgroup");
    }

    public static boolean hasPerm(long userId, String app, String entity, String permItemId) {
        return true;
    }

    public static boolean hasPermByPermItemNum(long userId, String entity, String permItemNumber) {
        return true;
    }

    public static boolean isSuperUser() {
        return true;
    }

    /** The data rule on a basedata field; null: none. */
    public static QFilter getDataRuleForBdProp(long userId, String app, String entity, String propKey,
                                               String permItemId) {
        return null;
    }

    public static String getNoPermTips(String what) {
        return ResManager.loadKDString("无“{0}”的权限。", "SITPermissionServiceHelper_0", "sit-sitbp-business", what);
    }

    /** Whether the page's operation must stop for want of function or data rights: never here. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean checkData) {
        return false;
    }
}
