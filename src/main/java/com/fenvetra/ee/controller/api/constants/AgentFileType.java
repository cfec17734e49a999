/*
 * Pairs each agent kind with a fixed label string stored in a public final field; the lowercase
 * constants machine and db carry the same labels as MACHINE_AGENT and DB_AGENT.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum AgentFileType {

    APP_AGENT("java-jdk8"),

    MACHINE_AGENT("machine-bundle"),

    DOT_NET_APP_AGENT("dotnet"),

    PHP_APP_AGENT("php-tar"),

    NODEJS_APP_AGENT("nodejs-v18"),

    PYTHON_APP_AGENT("python"),

    NATIVE_SDK("cpp-sdk"),

    NATIVE_WEB_SERVER("webserver-sdk"),

    DB_AGENT("db-agent"),

    SERVICE_AVAIL_MACHINE_AGENT("sn-integration"),

    APM_APP_AGENT("android"),

    ANALYTICS_AGENT("analytics-bundle"),

    GOLANG_SDK("golang-sdk"),

    NETVIZ_AGENT("netviz-linux"),
	
	machine("machine-bundle"),

    db("db-agent"),
	
	SMART_AGENT("appdsmartagent");

    /**
     * Set once per constant by the constructor; because two labels repeat, a label alone does not
     * identify one constant.
     */
    public final String label;

    private AgentFileType(String label) {
        this.label = label;
    }
}
