package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

/**
 * To convert an arbitrary file type value from management portal
 * to a type that can be handled by the back end software update storage
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public enum PortalAgentType {
    /**
     * Several portal names map to one storage type: dotnet_msi to "dotnet", and webserver,
     * apache_webserver and apache to "webserver-sdk".
     */
    java("java-jdk8"),
    machine("machine-bundle"),
    dotnet("dotnet"),
    dotnet_msi("dotnet"),
    php("php-tar"),
    /**
     * Node always maps to the v18 package.
     */
    node("nodejs-v18"),
    python("python"),
    cpp("cpp-sdk"),
    webserver("webserver-sdk"),
    apache_webserver("webserver-sdk"),
    apache("webserver-sdk"),
    db("db-agent"),
    /**
     * An empty label means there is no storage type for this portal name.
     */
    sim(""),
    servicenow("sn-integration"),
    android("android"),
    analytics("analytics-bundle"),
    /**
     * The constant names are matched as they stand, including goland and netwiz.
     */
    goland("golang-sdk"),
    wmb(""),
    netwiz("netviz-linux"),
    smart_agent("appdsmartagent"),
    smartagent("appdsmartagent");


    public final String label;
    private PortalAgentType(String label) {
        this.label = label;
    }
}
