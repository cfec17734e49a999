package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;

import java.util.Date;
import java.util.List;

/**
 * Sends the results of transient operations and receives the operations the controller has for
 * the node.
 */
public interface ITransientEventDataRequest extends IAgentRequest, IAppAgentRequest {

    String TRANSIENT_EVENTS_SUFFIX = "transient-events";

    void setTimestamp(Date timestamp);

    void addEvents(List<TransientEventData> events);

    /**
     * What the agent sends. getEvents holds what the controller sent back, despite the similar
     * names.
     */
    List<TransientEventData> getTransientEvents();

    /** On the answer: the operations the controller has for the node. */
    List<ITransientOperationInfo> getEvents();

    void setOperations(List<ITransientOperationInfo> operations);
}
