/*
 * Maps each agent kind to a fixed lowercase string in label, e.g. DOT_NET_APP_AGENT to
 * "dotnet_msi", set once by the private constructor.
 */
package com.fenvetra.ee.controller.api.constants;

public enum FMAgentTypeMapping {
    APP_AGENT("java"),
    MACHINE_AGENT("machine"),
    DB_AGENT("db"),
    DOT_NET_APP_AGENT("dotnet_msi"),
    PHP_APP_AGENT("php"),
    NODEJS_APP_AGENT("node"),
    PYTHON_APP_AGENT("python"),
    NATIVE_WEB_SERVER("apache_webserver");

    public final String label;
    private FMAgentTypeMapping(String label) {
        this.label = label;
    }
}
