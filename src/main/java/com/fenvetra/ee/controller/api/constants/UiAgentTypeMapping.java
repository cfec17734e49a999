/*
 * Maps agent type names, in both lowercase and uppercase spellings, to a short display label. The
 * label is held in a public final field that the constructor sets once.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum UiAgentTypeMapping {
    /**
     * Labels are not unique: sun_jvm, java_jdk8 and APP_AGENT all carry "java", so a label cannot
     * be turned back into one constant. valueOf is case-sensitive, so "machine" and
     * "MACHINE_AGENT" are separate constants that share the label "machine".
     */
    smart_agent("smart agent"),
    sun_jvm("java"),
    java_jdk8("java"),
    machine_bundle("machine"),
    machine("machine"),
    dotnet("dotnet"),
    dotnet_msi("dotnet"),
    php_tar("php"),
    nodejs_v20("node"),
    nodejs_v19("node"),
    nodejs_v18("node"),
    nodejs_v17("node"),
    nodejs_v16("node"),
    nodejs_v15("node"),
    nodejs_v14("node"),
    nodejs_v13("node"),
    nodejs_v12("node"),
    nodejs_v11("node"),
    nodejs_v10("node"),
    nodejs_v9("node"),
    nodejs_v8("node"),
    python("python"),
    cpp_sdk("cpp"),
    webserver_sdk("webserver"),
    apache_webserver("webserver"),
    apache("webserver"),
    db_agent("db"),
    db("db"),
    sim("sim"),
    sn_integration("servicenow"),
    android("android"),
    analytics_bundle("analytics"),
    golang_sdk("golang"),
    wmb("wmb"),
    netviz_linux("netwiz"),
    APP_AGENT("java"),
    MACHINE_AGENT("machine"),
    DOT_NET_APP_AGENT("dotnet"),
    PHP_APP_AGENT("php"),
    NODEJS_APP_AGENT("node"),
    PYTHON_APP_AGENT("python"),
    NATIVE_SDK("cpp"),
    NATIVE_WEB_SERVER("webserver"),
    DB_AGENT("db"),
    SIM_MACHINE_AGENT(""),
    SERVICE_AVAIL_MACHINE_AGENT("servicenow"),
    APM_APP_AGENT("android"),
    ANALYTICS_AGENT("analytics"),
    GOLANG_SDK("golang"),
    WMB_AGENT("wmb"),
    NETVIZ_AGENT("netwiz");

    public final String label;

    UiAgentTypeMapping(String label) {
        this.label = label;
    }
}
