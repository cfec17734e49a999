package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAgentControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends the events of one interval to "/controller/instance/id/events".
 */
public class EventDataRequest extends ABinaryControllerRequest implements IEventDataRequest, IAgentControllerRequest {

    public static final String EVENTS_SUFFIX = "events";

    static final String APPLICATION_EVENTS = "agent-events";

    static final String BT_EVENTS = "bt-events";

    static final String MACHINE_EVENTS = "machine-events";

    public EventDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(controllerHost, port, machineId, logger);
        // Appends to the url the superclass built, giving the "/events" path.
        this.url = this.url + "/" + EVENTS_SUFFIX;
    }

    public EventDataRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public EventDataRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
        super(servletRequest, logger);
    }

    public EventDataRequest(ILogger logger) {
        super(logger);
    }

    @Override
    protected String getName() {
        return "Event Data";
    }

    @Override
    public void setTimestamp(Date timestamp) {
        // Stored as the decimal string of epoch milliseconds, e.g. "1500" for a Date 1.5 seconds
        // after the epoch. A null Date throws NullPointerException.
        payload.put("timestamp", Long.valueOf(timestamp.getTime()).toString());
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> list(String key, boolean create) {
        // This cast is unchecked, so element types are not verified, and a value under key that is
        // not a List throws ClassCastException here.
        List<T> list = (List<T>) payload.get(key);
        if (list == null && create) {
            list = new ArrayList<T>();
            payload.put(key, list);
        }
        return list == null ? Collections.<T>emptyList() : list;
    }

    @Override
    public void addApplicationEvents(List<? extends AgentEventData> events) {
        // Creates the list on the first add. A null events argument throws NullPointerException.
        this.<AgentEventData>list(APPLICATION_EVENTS, true).addAll(events);
    }

    @Override
    public List<AgentEventData> getApplicationEvents() {
        return list(APPLICATION_EVENTS, false);
    }

    @Override
    public void addBTEvents(List<BTEventData> events) {
        this.<BTEventData>list(BT_EVENTS, true).addAll(events);
    }

    @Override
    public List<BTEventData> getBTEvents() {
        return list(BT_EVENTS, false);
    }

    @Override
    public void addMachineEvents(List<MachineEventData> events) {
        this.<MachineEventData>list(MACHINE_EVENTS, true).addAll(events);
    }

    @Override
    public List<MachineEventData> getMachineEvents() {
        return list(MACHINE_EVENTS, false);
    }
}
