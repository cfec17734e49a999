package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event that belongs to one business transaction.
 */
public class BTEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    /**
     * Not part of the inherited toString, so it does not show there.
     */
    private long businessTransactionId;

    public BTEventData() {
    }

    public BTEventData(long timestamp, NotificationSeverity severity, EventType eventType,
                       Map<String, String> eventDetails, String summary, long businessTransactionId) {
        // The five-argument super constructor leaves errorId 0.
        super(timestamp, severity, eventType, eventDetails, summary);
        this.businessTransactionId = businessTransactionId;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }
}
