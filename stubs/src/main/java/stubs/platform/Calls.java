// Stand-in for the host platform: calls a public method as another program would (API, RPC,
// threads), with arguments given as JSON and converted to the parameter types (a record as
// {"entity": ..., "id": ...} is loaded from the store, with the other fields given set on it, or
// without an id is a new record; a table is {row: {column: value}}, a page is its page id).
// Methods joined by dots are called each on the result of the one before (on its object where it
// returns nothing), with one argument array each.
package stubs.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public final class Calls {
    private Calls() {
    }

    /** Calls a static method, or one of an object made with constructor arguments (null: static). */
    public static Object call(String className, String constructorArgs, String method, String args) throws Throwable {
        JSONArray methodArgs = args == null || args.trim().isEmpty() ? new JSONArray() : JSON.parseArray(args);
        if (!method.contains(".")) {
            return call(className, constructorArgs, method, methodArgs, false);
        }
        String[] chain = method.split("\\.");
        Object result = call(className, constructorArgs, chain[0], argsAt(methodArgs, 0), true);
        for (int i = 1; i < chain.length; i++) {
            JSONArray next = argsAt(methodArgs, i);
            Method m = (Method) pick(result.getClass().getMethods(), next.size(), chain[i], false);
            m.setAccessible(true);
            Object value = invoke(m, result, next);
            result = m.getReturnType() == void.class && i < chain.length - 1 ? result : value;
        }
        return result;
    }

    /** In a chain (chained), a method that returns nothing gives its object to the next. */
    private static Object call(String className, String constructorArgs, String method, JSONArray methodArgs,
                               boolean chained) throws Throwable {
        Class<?> type = Class.forName(className);
        Object target = null;
        if (constructorArgs != null) {
            JSONArray ctorArgs = JSON.parseArray(constructorArgs);
            Constructor<?> ctor = (Constructor<?>) pick(type.getDeclaredConstructors(), ctorArgs.size());
            ctor.setAccessible(true);
            target = invoke(ctor, null, ctorArgs);
        }
        Method m = null;
        for (Class<?> c = type; c != null && m == null; c = c.getSuperclass()) {
            m = (Method) pick(c.getDeclaredMethods(), methodArgs.size(), method, target == null);
        }
        if (m == null) {
            throw new NoSuchMethodException(className + "." + method + " with " + methodArgs.size() + " arguments");
        }
        m.setAccessible(true);
        Object result = invoke(m, target, methodArgs);
        return chained && m.getReturnType() == void.class ? target : result;
    }

    private static JSONArray argsAt(JSONArray chainArgs, int i) {
        return i < chainArgs.size() ? chainArgs.getJSONArray(i) : new JSONArray();
    }

    private static Executable pick(Executable[] candidates, int count) {
        return pick(candidates, count, null, false);
    }

    private static Executable pick(Executable[] candidates, int count, String name, boolean staticOnly) {
        for (Executable e : candidates) {
            if (e.getParameterCount() == count && (name == null || name.equals(e.getName()))
                    && (!staticOnly || Modifier.isStatic(e.getModifiers()))) {
                return e;
            }
        }
        return null;
    }

    /** A result as the caller reads it: JSON, with each record shown as its stored fields. */
    public static String text(Object result) {
        ValueFilter records = (owner, key, value) -> value instanceof DynamicObject ? Records.format((DynamicObject) value) : value;
        return result instanceof DynamicObject ? Records.format((DynamicObject) result) : JSON.toJSONString(result, records);
    }

    /**
     * An argument as the parameter's type: a table from {row: {column: value}} (whole-number row
     * keys as Long), a page from its page id (null: the current page), else by fastjson.
     */
    private static Object convert(Object arg, Type type) {
        Class<?> raw = TypeUtils.getClass(type);
        if (Table.class.isAssignableFrom(raw) && arg instanceof JSONObject) {
            Table<Object, String, Object> table = HashBasedTable.create();
            for (Map.Entry<String, Object> row : ((JSONObject) arg).entrySet()) {
                Object key = row.getKey().matches("-?\\d+") ? (Object) Long.valueOf(row.getKey()) : row.getKey();
                ((JSONObject) row.getValue()).forEach((column, value) -> table.put(key, column, value));
            }
            return table;
        }
        if (type == DynamicObject.class && arg instanceof JSONObject) {
            JSONObject json = (JSONObject) arg;
            DynamicObject record = json.get("id") == null ? Records.newRecord(json.getString("entity"))
                    : Store.get().loadById(json.getString("entity"), json.get("id"));
            for (Map.Entry<String, Object> e : json.entrySet()) {
                if (record != null && !"entity".equals(e.getKey()) && !"id".equals(e.getKey())) {
                    record.set(e.getKey(), e.getValue());
                }
            }
            return record;
        }
        if (IFormView.class.isAssignableFrom(raw)) {
            return arg == null ? Forms.current() : SessionManager.getCurrent().getViewNoPlugin(String.valueOf(arg));
        }
        return TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance());
    }

    private static Object invoke(Executable e, Object target, JSONArray args) throws Throwable {
        Type[] types = e.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        try {
            return e instanceof Method ? ((Method) e).invoke(target, values) : ((Constructor<?>) e).newInstance(values);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
