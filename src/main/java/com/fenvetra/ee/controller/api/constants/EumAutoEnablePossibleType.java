package com.fenvetra.ee.controller.api.constants;

/**
 * Whether end-user monitoring can be switched on automatically for a business transaction.
 */
public enum EumAutoEnablePossibleType {
    /**
     * UNKNOWN is a third answer, distinct from both POSSIBLE and NOT_POSSIBLE.
     */
    POSSIBLE,
    NOT_POSSIBLE,
    UNKNOWN;
}
