package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of the Jetty 8 HTTP client: the exit and its async start on HttpClient.send(HttpExchange), and the async end on the exchange's completion and failure callbacks.
 */
public class JettyV8AsyncHttpRules implements IRules {
    private static final String RULE_CONTEXT = "Jetty 8 Async HTTP Rules";
    private final RuleSet ruleSet;

    public JettyV8AsyncHttpRules() {
        // Built once per instance; getRuleSet hands out this same set on every call.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A HashSet keeps no insertion order, so the order the rules are added here does not fix
        // the order the engine receives them in.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // exit and async start on send
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.HttpClient", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.HttpExchange"})), JettyV8HttpExitInterceptor.class));
        // Same filter as the rule above but a different interceptor, so send gets both the exit
        // and the async start.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.HttpClient", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.HttpExchange"})), JettyV8AsyncHttpExitStartInterceptor.class));
        // async end on completion, failure and expiry
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.eclipse.jetty.client.HttpExchange", new StringMatchBoot(StringMatchBootType.EQUALS, "onResponseComplete")), JettyV8AsyncHttpExitEndInterceptor.class));
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.eclipse.jetty.client.HttpExchange", new StringMatchBoot(StringMatchBootType.EQUALS, "onException")), JettyV8AsyncHttpExitEndInterceptor.class));
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.eclipse.jetty.client.HttpExchange", new StringMatchBoot(StringMatchBootType.EQUALS, "onConnectionFailed")), JettyV8AsyncHttpExitEndInterceptor.class));
        // Expiry is an end path as well, so a timed-out exchange also reaches the end interceptor,
        // like completion, exception and connection failure.
        rules.add(new TransformationRule(new MatchSuperClassNameFilter("org.eclipse.jetty.client.HttpExchange", new StringMatchBoot(StringMatchBootType.EQUALS, "onExpire")), JettyV8AsyncHttpExitEndInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
