package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods marked as custom calls, by class and method name, with their marker data. Markers
 * are registered when the custom call instrumentation is applied and removed with it.
 */
public final class CustomCallMatcher
{
    private static final Map<String, CustomCallMarkerData> MARKERS = new ConcurrentHashMap<String, CustomCallMarkerData>();

    private CustomCallMatcher()
    {
    }

    /**
     * The key has class and method name only, no descriptor. For example, "com.acme.Sender#send"
     * stands for every overload of send, so the last registration applies to all of them.
     */
    static String key(String className, String methodName)
    {
        return className + "#" + methodName;
    }

    public static void registerCustomCall(String className, String methodName, CustomCallMarkerData data)
    {
        // Incomplete registrations are dropped without notice, so the map never holds a null
        // value.
        if (className != null && methodName != null && data != null)
        {
            MARKERS.put(key(className, methodName), data);
        }
    }

    public static void unregisterCustomCall(String className, String methodName)
    {
        MARKERS.remove(key(className, methodName));
    }

    public static void clear()
    {
        MARKERS.clear();
    }

    /**
     * @return the marker data of the intercepted method, or null when it is not a custom call
     */
    public static CustomCallMarkerData matchCustomCall(MethodExecutionEnvironment env)
    {
        // Checked first so that a missing name is never looked up as the literal "null" inside a
        // key.
        if (env == null || env.getClassName() == null || env.getMethodName() == null)
        {
            return null;
        }
        return MARKERS.get(key(env.getClassName(), env.getMethodName()));
    }
}
