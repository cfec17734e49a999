package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;

import java.util.Date;
import java.util.List;

/**
 * Sends the events of one interval (application, business transaction and machine events).
 */
public interface IEventDataRequest extends IAgentRequest, IAppAgentRequest {

    void setTimestamp(Date timestamp);

    /**
     * Accepts a list of any AgentEventData subtype. The getter returns the events as the common
     * type.
     */
    void addApplicationEvents(List<? extends AgentEventData> events);

    List<AgentEventData> getApplicationEvents();

    void addBTEvents(List<BTEventData> events);

    List<BTEventData> getBTEvents();

    void addMachineEvents(List<MachineEventData> events);

    List<MachineEventData> getMachineEvents();
}
