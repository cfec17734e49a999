package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of the Reactor Netty HTTP client: the thread that receives the response continues the transaction that made the call.
 */
public class ReactorNettyExitRules implements IRules {
    private static final String RULE_CONTEXT = "Reactor Netty Exit Rules";
    private final RuleSet ruleSet;

    public ReactorNettyExitRules() {
        // Built once, so getRuleSet always returns the same set.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // Only the reactor.netty client package is matched. A client in the 0.7 reactor.ipc.netty
        // package gets no rule here.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // response thread
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.netty.http.client.HttpClientOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "onInboundNext")), ReactorNettyExitConsumerInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
