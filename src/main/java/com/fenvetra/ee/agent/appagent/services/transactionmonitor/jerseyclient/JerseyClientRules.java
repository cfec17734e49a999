package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of the Jersey 2+ client: the synchronous exit on ClientRuntime.invoke, the async exit and its start on ClientRuntime.submit, and the async end on the response callback.
 */
public class JerseyClientRules implements IRules {
    private static final String RULE_CONTEXT = "Jersey Client Rules";
    private final RuleSet ruleSet;

    public JerseyClientRules() {
        // Built once and reused for every getRuleSet() call.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // synchronous exit
        rules.add(new TransformationRule(new MatchClassNameFilter("org.glassfish.jersey.client.ClientRuntime", new MethodInfo("invoke", new String[] {"org.glassfish.jersey.client.ClientRequest"})), SyncJerseyClientExitInterceptor.class));
        // async exit and start
        rules.add(new TransformationRule(new MatchClassNameFilter("org.glassfish.jersey.client.ClientRuntime", new MethodInfo("submit", new String[] {"org.glassfish.jersey.client.ClientRequest", "org.glassfish.jersey.client.ResponseCallback"})), AsyncJerseyClientExitPointInterceptor.class));
        // ClientRuntime.submit gets both the async exit point interceptor and this start
        // interceptor.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.glassfish.jersey.client.ClientRuntime", new MethodInfo("submit", new String[] {"org.glassfish.jersey.client.ClientRequest", "org.glassfish.jersey.client.ResponseCallback"})), AsyncJerseyClientExitStartInterceptor.class));
        // async end
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.glassfish.jersey.client.ResponseCallback", new StringMatchBoot(StringMatchBootType.EQUALS, "completed")), AsyncJerseyClientExitEndInterceptor.class));
        // Both completed and failed end the async call, so a failed call is ended as well.
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.glassfish.jersey.client.ResponseCallback", new StringMatchBoot(StringMatchBootType.EQUALS, "failed")), AsyncJerseyClientExitEndInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
