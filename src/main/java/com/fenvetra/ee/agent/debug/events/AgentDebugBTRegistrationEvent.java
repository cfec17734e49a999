package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.List;
import java.util.Map;

/**
 * A business transaction registration request or answer, with its payload.
 */
public class AgentDebugBTRegistrationEvent extends AgentDebugEvent {

    /**
     * The payload is stored under "payload" as passed. For an answer, setRequestPayload adds the
     * request it answers.
     */
    public AgentDebugBTRegistrationEvent(String type, Map<String, Object> payload) {
        super(type);
        put("payload", payload);
    }

    /**
     * For an answer: the payload of the request it answers.
     */
    public void setRequestPayload(Map<String, Object> requestPayload) {
        // A second call replaces the earlier value, because put overwrites by name.
        put("requestPayload", requestPayload);
    }

    public void setApplicationDiagnosticDatas(List<ApplicationDiagnosticData> applicationDiagnosticDatas) {
        put("applicationDiagnosticDatas", applicationDiagnosticDatas);
    }
}
