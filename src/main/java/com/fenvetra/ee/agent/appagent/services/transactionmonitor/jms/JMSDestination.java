package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * A message's destination as the agent names it: its kind (queue, topic or unknown), its name and
 * its logical name (the name the application uses, which can differ from the provider's
 * physical name). An instance is reused by its message payload: reset clears it, init fills it.
 */
public class JMSDestination {

    /**
     * This is a shared instance, so it must never be reset or re-initialised: either call would
     * change it for every holder.
     */
    public static final JMSDestination UNKNOWN_DESTINATION =
            new JMSDestination(MessageDestinationType.UNKNOWN, "Unknown", "Unknown");

    private MessageDestinationType type;
    private String logicalDestinationName;
    private String destinationName;

    /**
     * Every field stays null until init is called. getType still reports UNKNOWN.
     */
    public JMSDestination() {
    }

    public JMSDestination(MessageDestinationType type, String logicalDestinationName, String destinationName) {
        this.type = type;
        this.logicalDestinationName = logicalDestinationName;
        this.destinationName = destinationName;
    }

    /**
     * Sets every field and returns this destination.
     */
    public JMSDestination init(MessageDestinationType type, String logicalDestinationName, String destinationName) {
        this.type = type;
        this.logicalDestinationName = logicalDestinationName;
        this.destinationName = destinationName;
        return this;
    }

    public void reset() {
        // After a reset, the names are null and getType reports UNKNOWN, the same as a fresh
        // instance.
        type = null;
        logicalDestinationName = null;
        destinationName = null;
    }

    /**
     * The kind of destination; UNKNOWN while it is not set.
     */
    public MessageDestinationType getType() {
        return type == null ? MessageDestinationType.UNKNOWN : type;
    }

    public String getLogicalDestinationName() {
        return logicalDestinationName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public String toString() {
        return "JMSDestination[" + getType() + ", " + destinationName + ", logical=" + logicalDestinationName + "]";
    }
}
