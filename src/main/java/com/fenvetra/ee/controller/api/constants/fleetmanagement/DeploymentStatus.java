/*
 * Deployment lifecycle states, with a case-insensitive parser and a cached list of all values.
 */
package com.fenvetra.ee.controller.api.constants.fleetmanagement;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum DeploymentStatus {
    SCHEDULED, TRIGGERED, IN_PROGRESS, SUCCESS, FAILED;

    /**
     * Built once because values() returns a new array on every call.
     */
    private static final List<DeploymentStatus> DEPLOYMENT_STATUS = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * Compares names ignoring case, so "in_progress" yields IN_PROGRESS. Unknown text or null
     * yields null, since equalsIgnoreCase returns false for null.
     */
    public static DeploymentStatus from(String status) {
        for (DeploymentStatus st : DeploymentStatus.values()) {
            if (st.name().equalsIgnoreCase(status)) {
                return st;
            }
        }
        return null;
    }

    public static List<DeploymentStatus> getDeploymentStatus() {
        return DEPLOYMENT_STATUS;
    }

}
