package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.AAppConfigObject;

/**
 * Base of the business transaction objects: a named configuration object of an application.
 */
public abstract class ABusinessTransactionObject extends AAppConfigObject {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no state of its own; all fields come from AAppConfigObject.
     */
    public ABusinessTransactionObject() {
    }
}
