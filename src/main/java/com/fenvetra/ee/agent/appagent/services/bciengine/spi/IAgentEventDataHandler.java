package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;

import java.util.Map;

/**
 * Sends agent events (information, warnings, errors) to the controller.
 */
public interface IAgentEventDataHandler {

    void onInfoAgentEvent(String eventSubType, Map<String, String> eventDetails, String summary, boolean doPartialSummary);

    void onErrorAgentEvent(String eventSubType, Map<String, String> eventDetails, String summary);

    /**
     * Unlike the other methods, the caller picks the event type here.
     */
    void onErrorEvent(EventTypeBoot eventTypeBoot, String eventSubType, Map<String, String> eventDetails, String summary,
                      boolean doPartialSummary);

    void onWarnAgentEvent(String eventSubType, Map<String, String> eventDetails, String summary);
}
