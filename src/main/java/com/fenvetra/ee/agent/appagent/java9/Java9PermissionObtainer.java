package com.fenvetra.ee.agent.appagent.java9;

/**
 * Gets the agent the access it needs to reflect on a class of a named module (Java 9 and later):
 * the class's package is opened to the agent, as long as the module access configuration allows
 * it.
 */
public class Java9PermissionObtainer {

    private final IJava9Util java9Util;

    public Java9PermissionObtainer(IJava9Util java9Util) {
        this.java9Util = java9Util;
    }

    /**
     * Opens the class's package to the agent; does nothing when module access is switched off.
     */
    public void obtainPermission(Class<?> cls) {
        if (cls != null && Java9ModuleAccessConfiguration.isModuleAccessEnabled()) {
            java9Util.addOpensToAgent(cls);
        }
    }
}
