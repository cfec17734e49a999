package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

import java.util.Map;

/**
 * An operation the controller hands an agent for a transient session (for example live mode).
 */
public interface ITransientOperationInfo {

    long getOpId();

    String getOperation();

    /**
     * Which kind of transient session the operation belongs to.
     */
    TransientOperationConstants.SESSION_TYPE getSessionType();

    Map<String, String> getParameters();
}
