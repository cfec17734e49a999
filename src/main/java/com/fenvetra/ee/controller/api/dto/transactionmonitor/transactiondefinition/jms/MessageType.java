package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Kind of JMS message body.
 */
public enum MessageType {
    TEXT,
    OBJECT,
    MAP,
    BYTES,
    STREAM,
    /**
     * A constant of its own, separate from MessageDestinationType.UNKNOWN.
     */
    UNKNOWN;
}
