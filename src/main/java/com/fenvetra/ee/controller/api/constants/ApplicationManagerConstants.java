package com.fenvetra.ee.controller.api.constants;

/**
 * Defaults of the application settings.
 */
public final class ApplicationManagerConstants {

    /** Hours a business transaction with no calls is kept before it is purged. */
    public static final int DEFAULT_BUSINESS_TRANSACTION_RETENTION_PERIOD_IN_HOURS = 24 * 30;

    /**
     * The retention default is 24 * 30 = 720 hours, thirty days.
     */
    private ApplicationManagerConstants() {
    }
}
