package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of the Jetty 12 HTTP client: the exit, its async start and the hand-off of the transaction on HttpRequest.send(listener); the async end when the request's listeners are notified of the Result.
 */
public class JettyV12AsyncExitHttpRules implements IRules {
    private static final String RULE_CONTEXT = "Jetty 12 Async HTTP Rules";
    private final RuleSet ruleSet;

    public JettyV12AsyncExitHttpRules() {
        // The rule set is built once, in the constructor, and the same instance is returned every
        // time.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // exit, async start and hand-off on send
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.transport.HttpRequest", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.Response$CompleteListener"})), JettyV12HttpExitInterceptor.class));
        // Two interceptors are attached to the same send method. The rules sit in a HashSet, so
        // insertion order sets no order between them.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.transport.HttpRequest", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.Response$CompleteListener"})), JettyV12AsyncExitProducerInterceptor.class));
        // The start interceptor sits on HttpClient.send(HttpRequest, List), not on
        // HttpRequest.send.
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.HttpClient", new MethodInfo("send", new String[] {"org.eclipse.jetty.client.transport.HttpRequest", "java.util.List"})), JettyV12AsyncHttpExitStartInterceptor.class));
        // async end when the Result is complete
        rules.add(new TransformationRule(new MatchClassNameFilter("org.eclipse.jetty.client.transport.ResponseListeners", new MethodInfo("notifyComplete", new String[] {"org.eclipse.jetty.client.Result"})), JettyV12AsyncHttpExitEndInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
