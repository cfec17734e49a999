package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;

public final class NotificationSeverityConverter {

    private NotificationSeverityConverter() {
    }

    public static NotificationSeverity convert(NotificationSeverityBoot severity) {
        // Maps by constant name. A name missing from NotificationSeverity throws
        // IllegalArgumentException.
        return severity == null ? null : NotificationSeverity.valueOf(severity.name());
    }
}
