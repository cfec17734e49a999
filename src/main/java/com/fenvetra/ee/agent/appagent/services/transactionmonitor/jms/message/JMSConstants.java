package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

/**
 * Base of the JMS reflection helpers: the names of the JMS API types they check objects against.
 */
public abstract class JMSConstants {
    public static final String JAVAX_JMS_MESSAGE = "javax.jms.Message";
    public static final String JAKARTA_JMS_MESSAGE = "jakarta.jms.Message";
}
