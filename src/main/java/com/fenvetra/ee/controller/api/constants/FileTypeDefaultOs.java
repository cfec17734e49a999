/*
 * Holds a default operating-system string per file type in the final label field, with the same
 * upper-case and lower-case constants as FileTypeDefaultBit. Most entries give "linux" and the two
 * .NET entries give "windows".
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum FileTypeDefaultOs {
    /**
     * An empty string rather than null marks no default OS, so label is never null in this enum
     * and callers test it with isEmpty().
     */
    APP_AGENT(""),
    MACHINE_AGENT("linux"),
    DOT_NET_APP_AGENT("windows"),
    PHP_APP_AGENT("linux"),
    NODEJS_APP_AGENT("linux"),
    PYTHON_APP_AGENT("linux"),
    NATIVE_SDK("linux"),
    NATIVE_WEB_SERVER("linux"),
    DB_AGENT(""),
    SIM_MACHINE_AGENT(""),
    /**
     * This entry has no default OS even though FileTypeDefaultBit gives it "x64".
     */
    SERVICE_AVAIL_MACHINE_AGENT(""),
    APM_APP_AGENT(""),
    ANALYTICS_AGENT(""),
    GOLANG_SDK("linux"),
    WMB_AGENT(""),
    NETVIZ_AGENT("linux"),
    SMART_AGENT("linux"),

    /**
     * The only label that is neither an OS name nor empty; it yields "smart agent", while
     * SMART_AGENT and appdsmartagent yield "linux".
     */
    smart_agent("smart agent"),
    sun_jvm(""),
    java_jdk8(""),
    machine_bundle("linux"),
    machine("linux"),
    dotnet("windows"),
    php_tar("linux"),
    nodejs_v20("linux"),
    nodejs_v19("linux"),
    nodejs_v18("linux"),
    nodejs_v17("linux"),
    nodejs_v16("linux"),
    nodejs_v15("linux"),
    nodejs_v14("linux"),
    nodejs_v13("linux"),
    nodejs_v12("linux"),
    nodejs_v11("linux"),
    nodejs_v10("linux"),
    nodejs_v9("linux"),
    nodejs_v8("linux"),
    python("linux"),
    cpp_sdk("linux"),
    webserver_sdk("linux"), // webserver-sdk 및 apache-sdk에 대한 디폴트 OS 값
    db_agent(""),
    sim(""),
    sn_integration(""),
    android(""),
    analytics_bundle(""),
    golang_sdk("linux"),
    wmb(""),
    netviz_linux("linux"),
    apache("linux"),
    apache_webserver("linux"),
    appdsmartagent("linux");

    public final String label;
    private FileTypeDefaultOs(String label) {
        this.label = label;
    }
}
