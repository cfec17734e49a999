package com.fenvetra.ee.agent.appagent.java9;

/**
 * Module operations that the agent needs on Java 9 and later. Modules are passed as Object so that
 * callers compile and run on Java 8 as well.
 */
public interface IJava9Util {

    /**
     * The module of the class (java.lang.Module), or null before Java 9.
     */
    Object getModuleForClass(Class<?> cls);

    /**
     * Exports these packages of the module to the unnamed modules, where the agent's and the
     * application's class path classes live.
     */
    void addExportsToAll(Object module, String[] packages);

    /**
     * Opens the package of the class to the agent's module, so the agent may reflect on its
     * non-public members.
     */
    void addOpensToAgent(Class<?> cls);

    /**
     * Lets the module read the agent's module, so that code rewritten to call the agent links.
     */
    void addReadsToAgent(Object module);
}
