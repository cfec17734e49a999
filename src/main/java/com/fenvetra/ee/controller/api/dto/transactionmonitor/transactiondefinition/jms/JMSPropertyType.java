package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Type of a JMS message property, which names the getter that reads it.
 */
public enum JMSPropertyType {
    BOOLEAN,
    BYTE,
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    STRING,
    /**
     * Has no case of its own in getID; the default returns "Object".
     */
    OBJECT,
    CHARACTER;
}
