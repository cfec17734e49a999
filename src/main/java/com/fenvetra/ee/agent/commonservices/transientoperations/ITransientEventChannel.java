package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

/**
 * Polls the controller for the operations of transient sessions and answers them.
 */
public interface ITransientEventChannel {

    void start();

    /**
     * In ATransientEventChannel, stopping lets a poll already running finish.
     */
    void stop();

    /**
     * @return the handler of the session type, or null
     */
    ITransientSessionOperationsHandler getOperationsHandler(TransientOperationConstants.SESSION_TYPE sessionType);
}
