/*
 * Keeps one runtime parameter map per thread. Each thread sees only the map it set, until it sets
 * another.
 */
package oracle.essbase.ds.helper;

import java.util.Map;

public class RuntimeParamsHelper {

    private static ThreadLocal<Map<String,Object>> paramsThreadLocal = new ThreadLocal<Map<String,Object>>();

    public static Map<String,Object> getParams() {
        return paramsThreadLocal.get();
    }

    public static void setParams(Map<String,Object> map) {
        paramsThreadLocal.set(map);
    }

}
