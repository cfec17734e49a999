package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event about the machine the agent runs on.
 */
public class MachineEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    private String machineId;

    public MachineEventData() {
    }

    public MachineEventData(long timestamp, NotificationSeverity severity, EventType eventType,
                            Map<String, String> eventDetails, String summary) {
        // Leaves machineId null; it is set separately and, like other subclass fields, not shown
        // by toString.
        super(timestamp, severity, eventType, eventDetails, summary);
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
}
