/*
 * A binary controller request that carries find-entry-point events to the controller. The events
 * are held in the inherited payload map as a list under "agent-events", and a send time is held
 * under "timestamp". Only the host/port constructor adds the "fep-channel" path segment to the
 * inherited URL; the constructors that take a response or a servlet request rebuild the request
 * from existing data.
 */
package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.events.FindEntryPointEventData;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.ABinaryControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FindEntryPointEventDataRequest extends ABinaryControllerRequest implements IFindEntryPointEventControllerDataRequest {
    /**
     * Has the same value as TRANSIENT_EVENTS_SUFFIX in IFindEntryPointEventControllerDataRequest.
     */
    public static final String EVENTS_SUFFIX = "fep-channel";

    public FindEntryPointEventDataRequest(ILogger requestLogger) {
        super(requestLogger);
    }

    public FindEntryPointEventDataRequest(IHttpExecutionResponse response, ILogger requestLogger) throws ResponseReadException {
        super(response, requestLogger);
    }

    public FindEntryPointEventDataRequest(String controllerHostName, int controllerPort, String applicationName, ILogger requestLogger) {
        super(controllerHostName, controllerPort, applicationName, requestLogger);
        // The base constructor builds the URL first, and this line then appends the channel, for
        // example "<base>/fep-channel".
        this.url += "/" + EVENTS_SUFFIX;
    }

    public FindEntryPointEventDataRequest(HttpServletRequest request, ILogger requestLogger) throws RequestReadException {
        super(request, requestLogger);
    }

    @Override
    protected String getName() {
        return "FIND ENTRY POINT EVENT DATA";
    }


    public void addFindEntryPointEvents(List<FindEntryPointEventData> agentEvents) {
        // The payload stores values untyped, so this cast is unchecked. The list is created on
        // first use and stored, so repeated calls append to the same list.
        List<FindEntryPointEventData> events = (List<FindEntryPointEventData>) payload.get("agent-events");
        if (events == null) {
            events = new ArrayList<FindEntryPointEventData>();
            payload.put("agent-events", events);
        }

        // agentEvents must be non-null, because addAll throws NullPointerException on null.
        events.addAll(agentEvents);

    }

    public List<FindEntryPointEventData> getFindEntryPointEvents() {
        List<FindEntryPointEventData> agentEvents = (List<FindEntryPointEventData>) payload.get("agent-events");

        if (agentEvents == null) {
            // Returns an immutable empty list when no events were added. Otherwise it returns the
            // payload's own list, so changes to that list change the request.
            return Collections.emptyList();
        } else {
            return agentEvents;
        }
    }


    public void setTimestamp(Date timestamp) {
        // Stores epoch milliseconds as a decimal string, so a Date at 1000 ms becomes "1000". A
        // null timestamp throws NullPointerException.
        payload.put("timestamp", Long.valueOf(timestamp.getTime()).toString());
    }
}
