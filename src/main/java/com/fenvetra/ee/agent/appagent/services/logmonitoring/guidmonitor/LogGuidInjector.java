/*
 * Immutable description of one logging framework's diagnostic-context API: the class name, the put
 * and remove method names with their parameter types, and the cache slot that
 * LogGuidInjectionReflector uses for it. The manager builds one per framework, and the reflector
 * reads it on each tag or untag.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

public class LogGuidInjector {
    private final String className;
    private final String putMethod;
    private final Class[] putArgs;
    private final String removeMethod;
    private final Class[] removeArgs;
    /**
     * Must lie in 0 to 2, the size of the reflector's cache arrays, and be unique per framework.
     */
    private final int cacheIndex;

    public LogGuidInjector(String className, String putMethod, Class[] putArgs,
                           String removeMethod, Class[] removeArgs, int cacheIndex) {
        this.className = className;
        this.putMethod = putMethod;
        this.putArgs = putArgs;
        this.removeMethod = removeMethod;
        this.removeArgs = removeArgs;
        this.cacheIndex = cacheIndex;
    }

    public String getClassName() {
        return this.className;
    }

    public String getPutMethod(){
        return this.putMethod;
    }

    /**
     * Returns the held array itself, so changing its elements changes later method lookups.
     */
    public Class[] getPutArgs() {
        return this.putArgs;
    }

    public String getRemoveMethod(){
        return this.removeMethod;
    }

    public Class[] getRemoveArgs() {
        return this.removeArgs;
    }

    public int getCacheIndex() {
        return this.cacheIndex;
    }
}
