package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAgentControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends results of transient operations to "/controller/instance/id/transient-events"; the
 * answer carries the operations the controller has for the node under "operations".
 */
public class TransientEventDataRequest extends ABinaryControllerRequest implements ITransientEventDataRequest, IAgentControllerRequest {

    static final String EVENTS = "transient-events";

    static final String OPERATIONS = "operations";

    public TransientEventDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(controllerHost, port, machineId, logger);
        // TRANSIENT_EVENTS_SUFFIX is inherited from a supertype; it is appended after a slash to
        // the URL the superclass set.
        this.url = this.url + "/" + TRANSIENT_EVENTS_SUFFIX;
    }

    public TransientEventDataRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public TransientEventDataRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    public TransientEventDataRequest(ILogger logger) {
        super(logger);
    }

    @Override
    protected String getName() {
        return "Transient Event Data";
    }

    @Override
    public void setTimestamp(Date timestamp) {
        // Stored as decimal milliseconds text, not as a Long: a Date at 1500 ms gives "1500". A
        // null Date throws NullPointerException.
        payload.put("timestamp", Long.valueOf(timestamp.getTime()).toString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addEvents(List<TransientEventData> events) {
        List<TransientEventData> list = (List<TransientEventData>) payload.get(EVENTS);
        // Created on the first call; later calls append, so events from several calls accumulate.
        if (list == null) {
            list = new ArrayList<TransientEventData>();
            payload.put(EVENTS, list);
        }
        list.addAll(events);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TransientEventData> getTransientEvents() {
        List<TransientEventData> list = (List<TransientEventData>) payload.get(EVENTS);
        // With no events this is an immutable empty list; otherwise the stored list itself.
        return list == null ? Collections.<TransientEventData>emptyList() : list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ITransientOperationInfo> getEvents() {
        // Returns the operations stored under "operations", not the events; null when none were
        // set.
        return (List<ITransientOperationInfo>) payload.get(OPERATIONS);
    }

    @Override
    public void setOperations(List<ITransientOperationInfo> operations) {
        // Stores a copy of the caller's list; null stores null.
        payload.put(OPERATIONS, operations == null ? null : new ArrayList<ITransientOperationInfo>(operations));
    }
}
