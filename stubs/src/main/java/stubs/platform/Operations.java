// Stand-in for the host platform: the operation service. Plug-ins registered for ENTITY.OPKEY in
// operations.properties run as the platform runs them: prepare fields, add validators, each
// validator on the rows still valid, before, then in one transaction begin, the built-in action
// (a save stamps a declared modifytime, numbers a new record by its code rule, makes a new
// history record current, and versions records saved audited) and end, then after. A registry value may name the built-in action first ("save:classes"); ENTITY.OPKEY.name
// names the operation.
package stubs.platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

public final class Operations {
    private static final String[] ACTIONS = {"save", "delete", "submit", "audit", "unaudit", "none"};
    private static Properties registry;

    private Operations() {
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = Registry.load("operations.properties");
        }
        return registry;
    }

    /** Runs the operation on stored records given by id. */
    public static OperationResult runByIds(String entity, String opKey, List<Object> ids, OperateOption option) {
        return runByIds(entity, opKey, ids, option, new HashMap<>());
    }

    /** Runs the operation on stored records given by id, with the field values the caller changed on them. */
    public static OperationResult runByIds(String entity, String opKey, List<Object> ids, OperateOption option,
                                           Map<String, String> changes) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = Store.get().loadById(entity, id);
            if (record == null) {
                throw new IllegalArgumentException(entity + " has no record " + id);
            }
            changes.forEach((field, value) -> record.set(field, value.isEmpty() ? null : value));
            records.add(record);
        }
        return run(entity, opKey, records.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult run(String entity, String opKey, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        String spec = registry().getProperty(entity + "." + opKey, "").trim();
        String action = null;
        int colon = spec.indexOf(':');
        if (colon > 0) {
            for (String a : ACTIONS) {
                if (a.equals(spec.substring(0, colon).trim())) {
                    action = a;
                    spec = spec.substring(colon + 1);
                }
            }
        }
        if (action == null) {
            action = opKey.startsWith("save") && !"saveafteraudit".equals(opKey) ? "save" : opKey;
        }
        // the operation's name as the entity's metadata gives it (ENTITY.OPKEY.name), else its key
        String opName = registry().getProperty(entity + "." + opKey + ".name", opKey).trim();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : spec.split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn)
                            Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                    plugin.initialize(opt, result);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name, e);
                }
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validatorArgs));
        ExtendedDataEntity[] all = new ExtendedDataEntity[records.length];
        for (int i = 0; i < records.length; i++) {
            all[i] = new ExtendedDataEntity(records[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> remaining = new ArrayList<>();
            for (ExtendedDataEntity e : all) {
                if (!failed.contains(e.getDataEntityIndex())) {
                    remaining.add(e);
                }
            }
            if (remaining.isEmpty()) {
                break;
            }
            validator.initialize(entity, opKey, opName, opt, remaining.toArray(new ExtendedDataEntity[0]),
                    result.getValidateResult());
            validator.validate();
            for (OperateErrorInfo info : result.getValidateResult().getErrors()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(info.getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            if (!failed.contains(i)) {
                valid.add(records[i]);
            }
        }
        result.setBillCount(records.length);
        result.setSuccess(failed.isEmpty());
        if (valid.isEmpty()) {
            return result;
        }
        try {
            execute(entity, opKey, action, plugins, valid.toArray(new DynamicObject[0]), result, opt);
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void execute(String entity, String opKey, String action, List<AbstractOperationServicePlugIn> plugins,
                                DynamicObject[] records, OperationResult result, OperateOption option) {
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, records);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        DynamicObject[] rows = before.getDataEntities();
        Db.inTransaction(() -> {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, rows);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            builtIn(entity, action, rows, option);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, rows);
            plugins.forEach(p -> p.endOperationTransaction(end));
        });
        AfterOperationArgs after = new AfterOperationArgs(opKey, rows);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
    }

    private static void builtIn(String entity, String action, DynamicObject[] rows, OperateOption option) {
        String status = null;
        switch (action) {
            case "save":
                stamp(entity, rows);
                // a caller may name the status the records are saved with
                String saveStatus = option.getVariableValue("status", null);
                if (saveStatus != null && !saveStatus.isEmpty()) {
                    for (DynamicObject row : rows) {
                        row.set("status", saveStatus);
                    }
                }
                Store.get().save(entity, rows);
                if ("C".equals(saveStatus)) {
                    // records saved audited are history records: each gets its first version
                    BaseDataHisHelper.saveTimeVersion(rows, true);
                }
                return;
            case "delete":
                Store.get().delete(entity, Store.ids(rows));
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "saveafteraudit":
                // a change to audited time-versioned data: the current rows given take the new
                // values, and every row becomes a version in force from its bsed (a row whose id
                // is not its boid is a new version only)
                stamp(entity, rows);
                List<DynamicObject> current = new ArrayList<>();
                for (DynamicObject row : rows) {
                    if (row.getLong("id") != 0L && (row.getLong("boid") == 0L || row.getLong("boid") == row.getLong("id"))) {
                        current.add(row);
                    }
                }
                Store.get().save(entity, current.toArray(new DynamicObject[0]));
                BaseDataHisHelper.saveTimeVersion(rows, true);
                return;
            default:
                return;
        }
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        Store.get().save(entity, rows);
        if ("C".equals(status)) {
            // time-versioned data (rows with a boid) get their first version when audited
            List<DynamicObject> versioned = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (row.getLong("boid") != 0L) {
                    versioned.add(row);
                }
            }
            BaseDataHisHelper.saveTimeVersion(versioned.toArray(new DynamicObject[0]), true);
        }
    }

    /**
     * A save stamps a declared modifytime; a new record of history data (boid declared) is its own
     * current version, with the data status of its dates (pending, in effect, expired); a record without a number takes one from the code rule of its form's entity
     * (@coderule).
     */
    private static void stamp(String entity, DynamicObject[] rows) {
        boolean codeRule = Forms.registry(entity).getProperty("@coderule") != null;
        for (DynamicObject row : rows) {
            if (codeRule && (row.getString("number") == null || row.getString("number").isEmpty())) {
                row.set("number", CodeRuleServiceHelper.getNumber(entity, row, null));
            }
            if (row.getDataEntityType().getProperty("modifytime") != null) {
                row.set("modifytime", new Date());
            }
            if (row.getDataEntityType().getProperty("boid") != null && row.getLong("boid") == 0L) {
                if (row.getLong("id") == 0L) {
                    row.set("id", Db.nextIds(1)[0]);
                }
                row.set("boid", row.getLong("id"));
                row.set("iscurrentversion", Boolean.TRUE);
                if (row.getString("datastatus") == null || row.getString("datastatus").isEmpty()) {
                    Date today = SITDateTimeUtils.getTodayDateWithoutTime();
                    boolean pending = row.getDate("bsed") != null && row.getDate("bsed").after(today);
                    boolean expired = row.getDate("bsled") != null && row.getDate("bsled").before(today);
                    row.set("datastatus", pending ? "0" : expired ? "2" : "1");
                }
            }
        }
    }

    /** The lines a user sees for an operation's result. */
    public static List<String> describe(String opKey, OperationResult result) {
        List<String> lines = new ArrayList<>();
        lines.add("operation " + opKey + ": " + (result.isSuccess() ? "success" : "failed")
                + ", done " + result.getSuccessPkIds());
        for (OperateErrorInfo info : result.getValidateResult().getErrors()) {
            String row = info.getTitle() != null ? info.getTitle() : "id " + info.getPkValue();
            lines.add("  " + info.getLevel() + " [" + row + "]: " + info.getMessage());
        }
        if (result.getMessage() != null && result.isShowMessage()) {
            lines.add("  message: " + result.getMessage());
        }
        return lines;
    }
}
