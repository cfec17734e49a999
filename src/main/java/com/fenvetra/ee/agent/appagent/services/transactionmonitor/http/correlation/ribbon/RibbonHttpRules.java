package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of Ribbon HTTP clients: the synchronous <code>RestClient.execute</code> exit and the status of the RxNetty
 * responses received. The async start and end interceptors are bound by the applier but get no rule here: no
 * method is known where the end side is handed the request the start recorded.
 */
public class RibbonHttpRules implements IRules {
    private static final String RULE_CONTEXT = "RibbonHttpRules";
    private final RuleSet ruleSet;

    public RibbonHttpRules() {
        // The rule set is built once here, so every getRuleSet call on this instance returns the
        // same set.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // Rules go into a set, so the order they are added in carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // synchronous Ribbon call
        rules.add(new TransformationRule(new MatchClassNameFilter("com.netflix.niws.client.http.RestClient", new MethodInfo("execute", new String[] {"com.netflix.client.http.HttpRequest", "com.netflix.client.config.IClientConfig"})), RibbonHttpExitInterceptor.class));
        // status code of each response received
        rules.add(new TransformationRule(new MatchClassNameFilter("io.reactivex.netty.protocol.http.client.HttpClientResponse", new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), RibbonErrorInterceptor.class));
        // RULE_CONTEXT names the set the applier applies and removes as one unit.
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
