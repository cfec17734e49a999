package com.fenvetra.ee.controller.api.dto;

/**
 * Error detection settings of Node.js agents: those of the application's error configuration.
 */
public class NodeJsErrorConfiguration extends ErrorConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no fields; every setting is inherited from ErrorConfiguration.
     */
    public NodeJsErrorConfiguration() {
    }
}
