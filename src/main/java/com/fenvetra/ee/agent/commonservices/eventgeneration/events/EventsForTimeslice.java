package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The events of one timeslice, by kind, with the timeslice's end.
 */
public class EventsForTimeslice {

    private final Date timesliceEnd;
    /**
     * The defaults are immutable empty lists, so set a list before adding anything to it.
     */
    private List<AgentEventData> applicationEvents = Collections.emptyList();
    private List<BTEventData> btEvents = Collections.emptyList();
    private List<MachineEventData> machineEvents = Collections.emptyList();

    public EventsForTimeslice(Date timesliceEnd) {
        this.timesliceEnd = timesliceEnd;
    }

    public Date getTimesliceEndTimestamp() {
        return timesliceEnd;
    }

    public List<AgentEventData> getApplicationEvents() {
        return applicationEvents;
    }

    /**
     * The setters keep the given list without copying it; passing null makes isEmpty throw.
     */
    public void setApplicationEvents(List<AgentEventData> applicationEvents) {
        this.applicationEvents = applicationEvents;
    }

    public List<BTEventData> getBtEvents() {
        return btEvents;
    }

    public void setBtEvents(List<BTEventData> btEvents) {
        this.btEvents = btEvents;
    }

    public List<MachineEventData> getMachineEvents() {
        return machineEvents;
    }

    public void setMachineEvents(List<MachineEventData> machineEvents) {
        this.machineEvents = machineEvents;
    }

    /**
     * This is true only when all three kinds of events are empty; the timeslice end is not
     * considered.
     */
    public boolean isEmpty() {
        return applicationEvents.isEmpty() && btEvents.isEmpty() && machineEvents.isEmpty();
    }
}
