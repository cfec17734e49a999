package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of the http4s client: the exit and its async start where the client runs a request, and the async end where the response is received.
 */
public class Http4sExitRules implements IRules {
    private static final String RULE_CONTEXT = "Http4s Exit Rules";
    private final RuleSet ruleSet;

    public Http4sExitRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // exit and async start
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.http4s.client.Client", new StringMatchBoot(StringMatchBootType.EQUALS, "run")), Http4sExitInterceptor.class));
        // This uses the same filter as the rule above but a second interceptor, so every
        // Client.run call gets both the exit and its async start.
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.http4s.client.Client", new StringMatchBoot(StringMatchBootType.EQUALS, "run")), Http4sExitStartInterceptor.class));
        // async end
        rules.add(new TransformationRule(new MatchClassNameFilter("org.http4s.client.blaze.Http1Connection", new StringMatchBoot(StringMatchBootType.EQUALS, "parsePrelude")), Http4sExitEndInterceptor.class));
        // RULE_CONTEXT only names the set.
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
