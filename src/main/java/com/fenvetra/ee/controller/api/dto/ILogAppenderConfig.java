package com.fenvetra.ee.controller.api.dto;

/**
 * How the log output of one logging framework is collected for analytics.
 */
public interface ILogAppenderConfig {

    /**
     * Names the logging framework whose output this configuration covers.
     */
    String getFrameworkName();

    boolean isEnabled();
}
