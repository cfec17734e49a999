package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * Matches .NET messaging receives by destination.
 */
public class DotNetMessageMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * Shares MessageDestinationType with the JMS MessageMatchRule, so QUEUE, TOPIC and UNKNOWN are
     * the same constants in both; null until set.
     */
    private MessageDestinationType destinationType;

    /**
     * Unlike MessageMatchRule this rule has no property or content conditions.
     */
    private StringMatch destinationName;

    public DotNetMessageMatchRule() {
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

    @Override
    public String toString() {
        return "DotNetMessageMatchRule[" + "destinationType=" + destinationType + ", " + "destinationName=" + destinationName + "]";
    }
}
