package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;

/**
 * Turns an EventMessageBoot into its bare summary string.
 */
public final class EventMessageConverter {

    private EventMessageConverter() {
    }

    /** The event summary; null for null. */
    public static String convert(EventMessageBoot message) {
        return message == null ? null : message.getMessage();
    }
}
