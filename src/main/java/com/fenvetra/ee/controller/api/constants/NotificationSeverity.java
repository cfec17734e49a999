/*
 * Orders notification severities and merges two of them.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum NotificationSeverity {

    INFO,
    WARN,
    ERROR;

    /**
     * Returns the more severe of this and the argument in INFO, WARN, ERROR order; e.g.
     * WARN.or(INFO) is WARN. INFO returns the argument as given, so INFO.or(null) is null.
     */
    public NotificationSeverity or(NotificationSeverity notificationSeverity) {
        if (this == ERROR) {
            return ERROR;
        } else if (this == WARN) {
            if (notificationSeverity == ERROR) {
                return ERROR;
            }
            return WARN;
        }
        return notificationSeverity;
    }

}
