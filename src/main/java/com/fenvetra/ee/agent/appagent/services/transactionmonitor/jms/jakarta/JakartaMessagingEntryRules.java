/*
 * Builds a named rule set once, at construction, to mark message-delivery entry points. One rule
 * matches implementations of jakarta.jms.MessageListener.onMessage(Message), and another matches
 * Spring's SessionAwareMessageListener.onMessage(Message, Session). Both attach
 * JakartaMessageListenerInterceptor, and getRuleSet returns that same set on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JakartaMessagingEntryRules implements IRules {
    private final RuleSet ruleSet;

    @Inject
    public JakartaMessagingEntryRules() {
        ruleSet = createRuleSet();
    }

    private RuleSet createRuleSet() {
        // A HashSet drops duplicates by TransformationRule equality, so rules that compare equal
        // would be kept only once.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        addRules(rules);
        return new RuleSet("Jakarta Messaging Entry Rules", rules);
    }

    private void addRules(Set<TransformationRule> rules) {

        // MessageListener.onMessage
        MatchInterfaceFilter messageListenerIntf = new MatchInterfaceFilter("jakarta.jms.MessageListener",
                                                                    getMessageListenerMethodInfo());
        TransformationRule messageListenerRule = new TransformationRule(messageListenerIntf,
                                                                        JakartaMessageListenerInterceptor.class);
        rules.add(messageListenerRule);

        // Spring Framework - SessionAwareMessageListener
        MatchInterfaceFilter sessionAwareListener = new MatchInterfaceFilter(
                "org.springframework.jms.listener.SessionAwareMessageListener",
                new MethodInfo("onMessage", new String[] { "jakarta.jms.Message", "jakarta.jms.Session" }));
        // The Spring rule uses the same interceptor class as the plain listener rule, so both
        // listener styles are handled as the same kind of entry.
        TransformationRule sessionAwareRule = new TransformationRule(sessionAwareListener,
                                                                     JakartaMessageListenerInterceptor.class);
        rules.add(sessionAwareRule);
    }

    /**
     * The parameter type is given by its jakarta.jms name, so it describes only the jakarta
     * onMessage signature, not a javax.jms one.
     */
    private MethodInfo getMessageListenerMethodInfo() {
        return new MethodInfo("onMessage", new String[]{"jakarta.jms.Message"});
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }
}
