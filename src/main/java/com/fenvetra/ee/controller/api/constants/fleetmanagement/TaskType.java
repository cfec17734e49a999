/*
 * Task kinds, each with a lowercase label, plus a static parser for some of the labels and a
 * cached list of all values.
 */
package com.fenvetra.ee.controller.api.constants.fleetmanagement;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum TaskType {
    INSTALL("install"),
    UPGRADE("upgrade"),
    ROLLBACK("rollback"),
    RESTART("restart"),
    PROFILE("profile"),
    ONBOARDING("onboarding");

    private String label;

    private static final List<TaskType> TASK_TYPES = Collections.unmodifiableList(Arrays.asList(values()));

    TaskType(String label) {
        this.label = label;
    }

    /**
     * Static twin of getLabel(); a null taskType throws NullPointerException.
     */
    public static String getLabel(TaskType taskType) {
        return taskType.label;
    }

    /**
     * Case-sensitive and covers only four labels: "install" gives INSTALL, but "profile",
     * "onboarding" and "Install" all give null. A null value throws NullPointerException at
     * value.equals.
     */
    public static TaskType from (String value) {
        if (value.equals("install")) {
            return INSTALL;
        }
        if (value.equals("upgrade")) {
            return UPGRADE;
        }
        if (value.equals("rollback")) {
            return ROLLBACK;
        }
        if (value.equals("restart")) {
            return RESTART;
        }
        return null;
    }

    public static List<TaskType> getTaskTypes() {
        return TASK_TYPES;
    }

    public String getLabel() {
        return label;
    }
}
