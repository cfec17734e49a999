/*
 * Holds a default bitness string per file type in the final label field. Constants come in two
 * spellings, upper-case kinds and lower-case names, and several pairs share a value. Most entries
 * give "64", the two service entries give "x64", and the rest give null.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum FileTypeDefaultBit {
    /**
     * Null, not an empty string, marks a missing default here, so calling a method on label
     * without a null check throws NullPointerException for these entries.
     */
    APP_AGENT(null),
    MACHINE_AGENT("64"),
    DOT_NET_APP_AGENT("64"),
    PHP_APP_AGENT("64"),
    NODEJS_APP_AGENT("64"),
    PYTHON_APP_AGENT("64"),
    NATIVE_SDK("64"),
    NATIVE_WEB_SERVER("64"),
    DB_AGENT(null),
    SIM_MACHINE_AGENT(null),
    SERVICE_AVAIL_MACHINE_AGENT("x64"),
    APM_APP_AGENT(null),
    ANALYTICS_AGENT(null),
    GOLANG_SDK("64"),
    WMB_AGENT(null),
    NETVIZ_AGENT(null),
    SMART_AGENT("64"),

    /**
     * Lower-case constants repeat values under other names; e.g. smart_agent, SMART_AGENT and
     * appdsmartagent all give "64".
     */
    smart_agent("64"),
    sun_jvm(null),
    java_jdk8(null),
    machine_bundle("64"),
    machine("64"),
    dotnet("64"),
    php_tar("64"),
    nodejs_v20("64"),
    nodejs_v19("64"),
    nodejs_v18("64"),
    nodejs_v17("64"),
    nodejs_v16("64"),
    nodejs_v15("64"),
    nodejs_v14("64"),
    nodejs_v13("64"),
    nodejs_v12("64"),
    nodejs_v11("64"),
    nodejs_v10("64"),
    nodejs_v9("64"),
    nodejs_v8("64"),
    python("64"),
    cpp_sdk("64"),
    webserver_sdk("64"), // webserver-sdk및 apache-sdk에 대한 디폴트 비트 값
    db_agent(null),
    sim(null),
    sn_integration("x64"),
    android(null),
    analytics_bundle(null),
    golang_sdk("64"),
    wmb(null),
    netviz_linux(null),
    apache("64"),
    apache_webserver("64"),
    appdsmartagent("64");

    public final String label;
    private FileTypeDefaultBit(String label) {
        this.label = label;
    }
}
