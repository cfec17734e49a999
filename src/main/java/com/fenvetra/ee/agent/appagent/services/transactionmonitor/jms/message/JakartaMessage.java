/*
 * Generic wrapper built with true, returned for other jakarta.jms messages.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

public class JakartaMessage extends JavaJMSMessage {

    public JakartaMessage() {
        super(true);
    }
}
