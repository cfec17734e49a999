package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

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
 * Rules of the Ning / AsyncHttpClient async HTTP client: the exit and its async start where a request is executed with its AsyncHandler, and the async end in the handler's completion and failure callbacks.
 */
public class NingAsyncHttpRules implements IRules {
    private static final String RULE_CONTEXT = "Ning Async HTTP Rules";
    private final RuleSet ruleSet;

    public NingAsyncHttpRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A HashSet keeps no order, so the order of the add calls below carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // com.ning client
        rules.add(new TransformationRule(new MatchClassNameFilter("com.ning.http.client.AsyncHttpClient", new MethodInfo("executeRequest", new String[] {"com.ning.http.client.Request", "com.ning.http.client.AsyncHandler"})), NingAsyncHttpExitInterceptor.class));
        // Same method as the exit rule above, bound to the start interceptor, so one
        // executeRequest gets both.
        rules.add(new TransformationRule(new MatchClassNameFilter("com.ning.http.client.AsyncHttpClient", new MethodInfo("executeRequest", new String[] {"com.ning.http.client.Request", "com.ning.http.client.AsyncHandler"})), NingAsyncHttpExitStartInterceptor.class));
        // org.asynchttpclient
        rules.add(new TransformationRule(new MatchClassNameFilter("org.asynchttpclient.DefaultAsyncHttpClient", new MethodInfo("executeRequest", new String[] {"org.asynchttpclient.Request", "org.asynchttpclient.AsyncHandler"})), NingAsyncHttpExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("org.asynchttpclient.DefaultAsyncHttpClient", new MethodInfo("executeRequest", new String[] {"org.asynchttpclient.Request", "org.asynchttpclient.AsyncHandler"})), NingAsyncHttpExitStartInterceptor.class));
        // async end
        rules.add(new TransformationRule(new MatchInterfaceFilter("com.ning.http.client.AsyncHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "onCompleted")), NingAsyncHttpExitEndInterceptor.class));
        rules.add(new TransformationRule(new MatchInterfaceFilter("com.ning.http.client.AsyncHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "onThrowable")), NingAsyncHttpExitEndInterceptor.class));
        // The org.asynchttpclient handler interface is a different type and needs its own pair of
        // end rules.
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.asynchttpclient.AsyncHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "onCompleted")), NingAsyncHttpExitEndInterceptor.class));
        rules.add(new TransformationRule(new MatchInterfaceFilter("org.asynchttpclient.AsyncHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "onThrowable")), NingAsyncHttpExitEndInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
