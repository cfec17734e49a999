package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

/**
 * Base of the JMS reflection helpers (JMSMessageReflector).
 */
public abstract class JMSConstants {
}
