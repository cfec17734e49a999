package com.fenvetra.ee.controller.api.dto;

/**
 * Error detection settings of Ruby agents: those of the application's error configuration.
 */
public class RubyErrorConfiguration extends ErrorConfiguration {

    /**
     * Declares no fields of its own, so the type alone marks these settings as Ruby ones.
     */
    private static final long serialVersionUID = 1L;

    public RubyErrorConfiguration() {
    }
}
