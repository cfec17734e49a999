package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.AJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.TextMessage;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;

/**
 * Matches a received message against a message match rule: destination kind, destination name,
 * message properties (a property rule matches when the property exists, and when a value is given
 * also when its value matches) and, for text messages, the content. A condition the rule leaves
 * out matches anything.
 */
public class MessageMatcher implements IMatchPointRuleMatcher {

    /**
     * ruleName and isExcludeRule do not change the result. Any payload that is not a message, or
     * any rule that is not a message rule, gives NO_MATCH.
     */
    public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String ruleName,
                                             boolean isExcludeRule) {
        if (!(payload instanceof AJMSMessage) || !(rule instanceof MessageMatchRule)) {
            return TransactionMatchType.NO_MATCH;
        }
        return matches((AJMSMessage) payload, (MessageMatchRule) rule)
                ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    static boolean matches(AJMSMessage message, MessageMatchRule rule) {
        JMSDestination destination = message.getDestination();
        MessageDestinationType type = rule.getDestinationType();
        // A rule type of null or UNKNOWN accepts every destination kind.
        if (type != null && type != MessageDestinationType.UNKNOWN && destination.getType() != type) {
            return false;
        }
        // This check also runs when the destination has no name: a non-empty name pattern then
        // fails the rule.
        if (!matches(rule.getDestinationName(), destination.getDestinationName())) {
            return false;
        }
        HTTPParameterMatchData[] properties = rule.getProperties();
        if (properties != null) {
            for (HTTPParameterMatchData property : properties) {
                // Property entries without a name condition are skipped; they do not fail the
                // rule.
                if (property == null || property.getName() == null) {
                    continue;
                }
                String name = property.getName().getMatchPattern();
                // A name condition whose pattern is null fails the rule, just as a missing
                // property does.
                if (name == null || !message.propertyExists(name)) {
                    return false;
                }
                // With no value condition, the property's existence alone is enough.
                if (property.getValue() != null && !matches(property.getValue(), message.getStringProperty(name))) {
                    return false;
                }
            }
        }
        if (rule.getMessageContent() != null) {
            // A content condition sees null for a non-text message, so any non-empty content
            // pattern fails it.
            String text = message instanceof TextMessage ? ((TextMessage) message).getText() : null;
            return matches(rule.getMessageContent(), text);
        }
        return true;
    }

    private static boolean matches(StringMatch condition, String value) {
        // An absent or empty pattern matches anything, even a null value. Any other pattern needs
        // a non-null value.
        if (condition == null || StringMatch.isEmptyPattern(condition.getMatchPattern())) {
            return true;
        }
        return value != null && condition.matchString(value);
    }
}
