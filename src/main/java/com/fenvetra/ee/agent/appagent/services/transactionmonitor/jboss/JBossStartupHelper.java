package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jboss;

import com.fenvetra.ee.util.string.StringOperations;

/**
 * Helper class to append proper system properties depending on the
 * starting jar for the JBoss case.
 * This class only contains static methods.
 */

public class JBossStartupHelper {

    /** System property specifying package names for classes which should not be loaded by module classLoader but delegated  */
    protected static final String SYSTEM_PKGS_PROPERTY = "jboss.modules.system.pkgs";

    /** Logging package name and agent package name for the system packages property */
    protected static final String LOG_PKGS_TO_APPEND = "org.jboss.logmanager";
    protected static final String SINGULARITY_PKG_TO_APPEND = "com.fenvetra";

    /**
     * System property used by BCI engine to specify list of packages which will be used
     * by boot classpath classes.
     */
    protected static final String BCI_LOOKAHEAD_PROPERTY = "appdynamics.bciengine.class.lookahead";
    /** List of packages from which classes should not be loaded by boot classpath classes */
    protected static final String BCI_LOOKAHEAD_VALUE = "!*";

    /**
     * Appends the agent package <code>com.fenvetra</code> to the JBoss system packages, unless it is
     * already there, so that agent classes are delegated instead of being loaded by the module classLoader.
     *
     * In addition the <code>appdynamics.bciengine.class.lookahead</code> property is set if it is empty.
     */
    public static void setStartupSystemProperties() {

        // get currently set packages
        String pkgs = System.getProperty(SYSTEM_PKGS_PROPERTY);

        // sanity check... agent packages migth already be there
        if (pkgs != null) {
            // This is a substring test, so any existing entry containing com.fenvetra counts as
            // present and nothing is appended. Example: "org.jboss.logmanager" becomes
            // "org.jboss.logmanager,com.fenvetra".
            if (pkgs.indexOf(SINGULARITY_PKG_TO_APPEND) == -1) {
                pkgs += "," + SINGULARITY_PKG_TO_APPEND;
            }
        } else {
            pkgs = SINGULARITY_PKG_TO_APPEND;
        }

        // The property is written back even when unchanged, so it is always set after this call.
        System.setProperty(SYSTEM_PKGS_PROPERTY, pkgs);

        // An existing non-empty value is kept; only a missing or empty value is replaced with
        // "!*".
        if (StringOperations.isEmpty(System.getProperty(BCI_LOOKAHEAD_PROPERTY))) {
            System.setProperty(BCI_LOOKAHEAD_PROPERTY, BCI_LOOKAHEAD_VALUE);
        }

    }
}
