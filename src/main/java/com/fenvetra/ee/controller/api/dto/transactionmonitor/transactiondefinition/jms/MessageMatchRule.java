package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;

/**
 * Matches received messages by destination, destination type and message properties or content.
 */
public class MessageMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    private MessageDestinationType destinationType;

    private StringMatch destinationName;

    /**
     * Reuses HTTPParameterMatchData, so each property condition checks a name for existence or
     * compares its value; null until set and stored by reference.
     */
    private HTTPParameterMatchData[] properties;

    /**
     * One StringMatch over the message content; null until set.
     */
    private StringMatch messageContent;

    public MessageMatchRule() {
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(MessageDestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public StringMatch getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(StringMatch destinationName) {
        this.destinationName = destinationName;
    }

    public HTTPParameterMatchData[] getProperties() {
        return properties;
    }

    public void setProperties(HTTPParameterMatchData[] properties) {
        this.properties = properties;
    }

    public StringMatch getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(StringMatch messageContent) {
        this.messageContent = messageContent;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each property condition, or "null" when no array is set.
        return "MessageMatchRule[" + "destinationType=" + destinationType + ", " + "destinationName=" + destinationName + ", " + "properties=" + java.util.Arrays.toString(properties) + ", " + "messageContent=" + messageContent + "]";
    }
}
