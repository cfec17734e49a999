package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of the Jetty 9+ HTTP client: the exit and its async start on HttpClient.send(request, listeners), where the correlation header is added to the request, and the async end when the response listeners are notified of the Result.
 */
public class JettyV9AsyncHttpRules implements IRules {
    private static final String RULE_CONTEXT = "Jetty 9 Async HTTP Rules";
    private final RuleSet ruleSet;

    public JettyV9AsyncHttpRules() {
        // Built once per instance; getRuleSet returns this same set every time.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A HashSet keeps no order, so no rule here can count on being handed over before another.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // exit and async start on send
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.HttpClient", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.HttpRequest", "java.util.List"})), JettyV9HttpExitInterceptor.class));
        // Same method and filter as the exit rule, bound to the start interceptor, so one send
        // gets both.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.HttpClient", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.HttpRequest", "java.util.List"})), JettyV9AsyncHttpExitStartInterceptor.class));
        // async end when the listeners get the Result
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.ResponseNotifier", new MethodInfo("notifyComplete", new String[] {"java.util.List", "org.eclipse.jetty.client.api.Result"})), JettyV9AsyncHttpExitEndInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
