package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;

public final class EventTypeConverter {

    private EventTypeConverter() {
    }

    public static EventType convert(EventTypeBoot type) {
        // Maps by name. A boot type with no EventType twin throws IllegalArgumentException.
        return type == null ? null : EventType.valueOf(type.name());
    }
}
