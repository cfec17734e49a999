package com.fenvetra.ee.controller.api.dto;

/**
 * A configuration object whose settings apply within a scope (an account or an application).
 */
public abstract class AScopedConfigObject extends AConfigObject {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until set; the value alone does not say whether it is an account or an application.
     */
    private long scopeId;

    public long getScopeId() {
        return scopeId;
    }

    public void setScopeId(long scopeId) {
        this.scopeId = scopeId;
    }
}
