package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of Spring Integration: the entry where a message handler handles a message and where a pollable channel's receive returns one (also inside a polling loop), and the exit where a message is sent on a channel.
 */
public class SpringIntegrationRules implements IRules {
    /**
     * Context name the RuleSet is created under.
     */
    private static final String RULE_CONTEXT = "Spring Integration Rules";
    private final RuleSet ruleSet;

    public SpringIntegrationRules() {
        // Built once in the constructor; getRuleSet always returns this same instance.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * Handler entry and channel exit match one exact signature, handleMessage(Message) and
     * send(Message, long). Receive and doPoll match every overload by name alone.
     */
    private RuleSet createRuleSet() {
        // A HashSet keeps no order, so nothing may depend on the order the rules are added in.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // handler entry
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.springframework.integration.handler.AbstractMessageHandler", new MethodInfo("handleMessage", new String[] {"org.springframework.messaging.Message"})), SpringIntegrationMessageHandlerEntryInterceptor.class));
        // receive entry
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.springframework.messaging.PollableChannel", new StringMatchBoot(StringMatchBootType.EQUALS, "receive")), SpringIntegrationReceiveEntryInterceptor.class));
        // receive loop
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.springframework.integration.endpoint.AbstractPollingEndpoint", new StringMatchBoot(StringMatchBootType.EQUALS, "doPoll")), SpringIntegrationReceiveLoopEntryInterceptor.class));
        // channel exit
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.springframework.integration.channel.AbstractMessageChannel", new MethodInfo("send", new String[] {"org.springframework.messaging.Message", "long"})), SpringIntegrationMessageChannelExitInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
