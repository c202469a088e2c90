// Stand-in for the Crosswalk web runtime (org.xwalk.core): how XWalkView.addJavascriptInterface reaches the page through a platform WebView.
package org.xwalk.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The platform WebView shows a page only methods marked android.webkit.JavascriptInterface, while
 * the objects given to XWalkView are marked with this package's JavascriptInterface. So XWalkView
 * registers this object for each one under PREFIX + name, and on each page load runs script()
 * which defines window[name] with a function per marked method. A function passes its arguments
 * as a JSON array to call(), which picks the marked method of that name and argument count,
 * converts the values to its parameter types (String, int, boolean, String[]) and returns its
 * result as a one-element JSON array (null for void), which the function unpacks.
 */
public final class JavascriptBridge {

    static final String PREFIX = "_xwalk_";
    private static final String TAG = "XWalkBridge";

    private final Object target;
    private final List<Method> methods = new ArrayList<>();

    JavascriptBridge(Object target) {
        this.target = target;
        for (Method m : target.getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                methods.add(m);
            }
        }
    }

    @android.webkit.JavascriptInterface
    public String call(String method, String args) {
        try {
            JSONArray values = new JSONArray(args);
            for (Method m : methods) {
                if (m.getName().equals(method) && m.getParameterCount() == values.length()) {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] params = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        params[i] = convert(values.get(i), types[i]);
                    }
                    Object result = m.invoke(target, params);
                    return m.getReturnType() == void.class ? null : new JSONArray().put(result).toString();
                }
            }
            Log.w(TAG, "no method " + method + " taking " + values.length() + " arguments");
        } catch (Exception e) {
            Log.w(TAG, "call of " + method + " failed", e);
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        if (type == int.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            return value instanceof String ? (int) Double.parseDouble((String) value) : 0;
        }
        if (type == boolean.class) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == String[].class && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = (String) convert(array.get(i), String.class);
            }
            return strings;
        }
        return value;
    }

    /** The script that defines window[name] over the object registered as PREFIX + name. */
    String script(String name) {
        Set<String> names = new LinkedHashSet<>();
        for (Method m : methods) {
            names.add(m.getName());
        }
        return "(function(){var b=window[" + JSONObject.quote(PREFIX + name) + "];if(!b)return;var o={};"
                + new JSONArray(names) + ".forEach(function(m){o[m]=function(){"
                + "var r=b.call(m,JSON.stringify(Array.prototype.slice.call(arguments)));"
                + "return r==null?undefined:JSON.parse(r)[0];};});window[" + JSONObject.quote(name) + "]=o;})();";
    }
}
