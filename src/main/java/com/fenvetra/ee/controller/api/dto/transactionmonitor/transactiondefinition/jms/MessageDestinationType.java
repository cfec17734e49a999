package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Kind of destination a message was received from.
 */
public enum MessageDestinationType {
    /**
     * Shared by MessageMatchRule and DotNetMessageMatchRule.
     */
    QUEUE,
    TOPIC,
    UNKNOWN;
}
