package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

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
 * Rules of Spring WebClient on Reactor Netty: the exit and its async start where the connector connects with the request callback, the async end where the callback is applied to the sent request, and the hand-off of the transaction to the thread that receives the response.
 */
public class WebClientSpringRules implements IRules {
    private static final String RULE_CONTEXT = "Spring WebClient Rules";
    private final RuleSet ruleSet;

    public WebClientSpringRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A HashSet keeps no order, so the rules do not depend on the order in which they are
        // added.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // exit and async start
        rules.add(new TransformationRule(new MatchClassNameFilter("org.springframework.http.client.reactive.ReactorClientHttpConnector", new MethodInfo("connect", new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "java.util.function.Function"})), WebClientExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("org.springframework.http.client.reactive.ReactorClientHttpConnector", new MethodInfo("connect", new String[] {"org.springframework.http.HttpMethod", "java.net.URI", "java.util.function.Function"})), WebClientExitStartInterceptor.class));
        // async end on the request callback
        rules.add(new TransformationRule(new MatchInterfaceFilter("java.util.function.Function", new StringMatchBoot(StringMatchBootType.EQUALS, "apply")), WebClientExitEndInterceptor.class));
        // response thread
        rules.add(new TransformationRule(new MatchClassNameFilter("org.springframework.http.client.reactive.ReactorClientHttpResponse", new StringMatchBoot(StringMatchBootType.EQUALS, "getStatusCode")), WebClientConsumerInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
