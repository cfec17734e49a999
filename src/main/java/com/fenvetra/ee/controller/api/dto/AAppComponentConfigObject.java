package com.fenvetra.ee.controller.api.dto;

/**
 * A configuration object that belongs to one application component (tier) of an application.
 */
public abstract class AAppComponentConfigObject extends AAppConfigObject {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long: 0 until set, since "no component" cannot be null.
     */
    private long applicationComponentId;

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }
}
