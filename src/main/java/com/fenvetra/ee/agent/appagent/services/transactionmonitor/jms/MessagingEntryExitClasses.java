package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Marks the classes that install the messaging entry and exit rules.
 */
public interface MessagingEntryExitClasses {
}
