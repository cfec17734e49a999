package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods marked as receivers of custom calls, by class and method name, with their marker
 * data. Markers are registered when the receiver instrumentation is applied and removed with it.
 */
public final class CustomReceiverMatcher
{
    /**
     * This map is separate from CustomCallMatcher's but keyed the same way, so one method can be
     * marked both as a call and as a receiver.
     */
    private static final Map<String, CustomReceiverMarkerData> MARKERS = new ConcurrentHashMap<String, CustomReceiverMarkerData>();

    private CustomReceiverMatcher()
    {
    }

    public static void registerReceiver(String className, String methodName, CustomReceiverMarkerData data)
    {
        // Incomplete registrations are dropped without notice.
        if (className != null && methodName != null && data != null)
        {
            MARKERS.put(CustomCallMatcher.key(className, methodName), data);
        }
    }

    public static void unregisterReceiver(String className, String methodName)
    {
        MARKERS.remove(CustomCallMatcher.key(className, methodName));
    }

    public static void clear()
    {
        MARKERS.clear();
    }

    /**
     * @return the marker data of the intercepted method, or null when it is not a receiver
     */
    public static CustomReceiverMarkerData matchReceiverCall(MethodExecutionEnvironment env)
    {
        if (env == null || env.getClassName() == null || env.getMethodName() == null)
        {
            return null;
        }
        // Uses the same "class#method" key as call markers, so all overloads of a method share one
        // entry.
        return MARKERS.get(CustomCallMatcher.key(env.getClassName(), env.getMethodName()));
    }
}
