/*
 * MapMessage wrapper built with true, returned by getMessageClass for jakarta.jms.MapMessage.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

public class JakartaMapMessage extends MapMessage {

    public JakartaMapMessage() {
        super(true);
    }
}
