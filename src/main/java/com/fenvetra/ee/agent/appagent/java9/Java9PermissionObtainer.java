package com.fenvetra.ee.agent.appagent.java9;

/**
 * Gets the agent the access it needs to reflect on a class of a named module (Java 9 and later):
 * the class's package is opened to the agent.
 */
public class Java9PermissionObtainer {

    private final IJava9Util java9Util;

    public Java9PermissionObtainer(IJava9Util java9Util) {
        this.java9Util = java9Util;
    }

    /**
     * Opens the class's package to the agent.
     */
    public void obtainPermission(Class<?> cls) {
        // A null class is ignored, because Java9Util.addOpensToAgent reads the class's module
        // without a null check.
        if (cls != null) {
            java9Util.addOpensToAgent(cls);
        }
    }
}
