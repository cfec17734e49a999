/*
 * TextMessage wrapper built with true, returned for jakarta.jms.TextMessage.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

public class JakartaTextMessage extends TextMessage {

    public JakartaTextMessage() {
        super(true);
    }
}
