/*
 * Builds a rule set once, at construction, that attaches ThrowableInterceptor to
 * connection-creating methods of the Jakarta connection-factory interfaces. Three rules are added,
 * one each for ConnectionFactory, QueueConnectionFactory and TopicConnectionFactory, and all three
 * use the same method-name list. getRuleSet returns that same set on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessagingErrorRules implements IRules {
    private final RuleSet ruleSet;

    @Inject
    public JakartaMessagingErrorRules() {
        ruleSet = createRuleSet();
    }

    private RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // The connection-factory rules are the only group added, and that happens before the set
        // is wrapped in the named RuleSet.
        addRulesForConnectionFactory(rules);

        return new RuleSet("Jakarta Messaging Error Rules", rules);
    }

    private void addRulesForConnectionFactory(Set<TransformationRule> rules) {
        // Methods are selected with the INLIST mode of StringMatchBoot, and the same four names
        // are used for all three factory interfaces.
        MatchInterfaceFilter filter = new MatchInterfaceFilter(
                JakartaMessagingConstants.CONNECTION_FACTORY_INTERFACE,
                new StringMatchBoot(StringMatchBootType.INLIST, "createConnection, createQueueConnection, createTopicConnection, createContext"));

        TransformationRule rule = new TransformationRule(filter, ThrowableInterceptor.class);
        rules.add(rule);

        // Each factory interface gets its own filter and rule object; only the interface name
        // differs from the first rule.
        MatchInterfaceFilter filter1 = new MatchInterfaceFilter(
                JakartaMessagingConstants.QUEUE_CONNECTION_FACTORY_INTERFACE,
                new StringMatchBoot(StringMatchBootType.INLIST, "createConnection, createQueueConnection, createTopicConnection, createContext"));

        TransformationRule rule1 = new TransformationRule(filter1, ThrowableInterceptor.class);
        rules.add(rule1);

        MatchInterfaceFilter filter2 = new MatchInterfaceFilter(
                JakartaMessagingConstants.TOPIC_CONNECTION_FACTORY_INTERFACE,
                new StringMatchBoot(StringMatchBootType.INLIST, "createConnection, createQueueConnection, createTopicConnection, createContext"));

        // All three rules use ThrowableInterceptor, the same interceptor class.
        TransformationRule rule2 = new TransformationRule(filter2, ThrowableInterceptor.class);
        rules.add(rule2);
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }
}
