// Stand-in for the host platform: calls a public method as another program would (API, RPC,
// threads), with arguments given as JSON and converted to the parameter types (a record as
// {"entity": ..., "id": ...} is loaded from the store). Methods joined by dots are called each on
// the result of the one before, with one argument array each.
package stubs.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;

public final class Calls {
    private Calls() {
    }

    /** Calls a static method, or one of an object made with constructor arguments (null: static). */
    public static Object call(String className, String constructorArgs, String method, String args) throws Throwable {
        JSONArray methodArgs = args == null || args.trim().isEmpty() ? new JSONArray() : JSON.parseArray(args);
        if (!method.contains(".")) {
            return call(className, constructorArgs, method, methodArgs);
        }
        String[] chain = method.split("\\.");
        Object result = call(className, constructorArgs, chain[0], argsAt(methodArgs, 0));
        for (int i = 1; i < chain.length; i++) {
            JSONArray next = argsAt(methodArgs, i);
            Method m = (Method) pick(result.getClass().getMethods(), next.size(), chain[i], false);
            m.setAccessible(true);
            result = invoke(m, result, next);
        }
        return result;
    }

    private static Object call(String className, String constructorArgs, String method, JSONArray methodArgs) throws Throwable {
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
        return invoke(m, target, methodArgs);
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

    private static Object invoke(Executable e, Object target, JSONArray args) throws Throwable {
        Type[] types = e.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            values[i] = types[i] == DynamicObject.class && arg instanceof JSONObject
                    ? Store.get().loadById(((JSONObject) arg).getString("entity"), ((JSONObject) arg).get("id"))
                    : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
        }
        try {
            return e instanceof Method ? ((Method) e).invoke(target, values) : ((Constructor<?>) e).newInstance(values);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
