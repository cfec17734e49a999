package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

/**
 * A text payload whose body is read lazily through reflection and cached until reset.
 */
public class TextMessage extends JavaJMSMessage {

    private static IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.jms.TextMessage");

    // The field responsible for holding returning the actual Payload contained within the JMS Message. This is lazy
    // loaded.
    private String text;

    public TextMessage() {
        this(false);
    }

    public TextMessage(boolean jakartaMessage) {
        super(jakartaMessage);
        this.messageType = MessageType.TEXT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // The cached text must be cleared, or a pooled instance would return the previous
        // message's body.
        this.text = null;

        super.reset();
    }

    /**
     * Returns the payload already present within the JMS Message, or, it will initialize the desired payload
     *
     * @return the JMS payload already present within the JMS message.
     */
    public String getText() {
        // A null body is not cached, so it is fetched again on every call.
        if (this.text == null) {
            this.text = JMSMessageReflector.getTextMessageText(this.messageObject);
        }
        return this.text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The body is included only at trace level, and only if getText has already loaded it;
        // toString never triggers the reflective read.
        boolean isTrace = logger.isTraceEnabled();
        StringBuilder sb = new StringBuilder();
        sb.append(TextMessage.class.getSimpleName());
        if (isTrace) {
            sb.append("[ text = \'").append(this.text).append('\'');
            sb.append(super.toString());
        } else {
            sb.append("[").append(super.toString());
        }
        sb.append(']');
        return sb.toString();
    }

}
