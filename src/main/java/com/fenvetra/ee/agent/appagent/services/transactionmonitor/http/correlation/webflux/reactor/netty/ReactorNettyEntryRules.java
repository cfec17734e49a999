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
 * Rules of Reactor Netty HTTP servers (WebFlux): the entry where the server operations start handling a request (0.7 and 0.8+ packages), the status code, the not-found response and the completion of the response.
 */
public class ReactorNettyEntryRules implements IRules {
    private static final String RULE_CONTEXT = "Reactor Netty Entry Rules";
    private final RuleSet ruleSet;

    public ReactorNettyEntryRules() {
        // Built once, so getRuleSet always returns the same set.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // Rules go into a set, so the order they are added in carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // 0.7 entry
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.ipc.netty.http.server.HttpServerOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "onHandlerStart")), ReactorNettyAsyncEntryStartInterceptorV07x.class));
        // 0.8+ entry
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.netty.http.server.HttpServerOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "onInboundNext")), ReactorNettyAsyncEntryStartInterceptorV08x.class));
        // status code
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.netty.http.server.HttpServerOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "status")), ReactorNettyHttpErrorCodeInterceptor.class));
        // not found
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.netty.http.server.HttpServerOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "sendNotFound")), ReactorNettyHttp404ErrorCodeInterceptor.class));
        // completion
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.netty.http.server.HttpServerOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "onOutboundComplete")), ReactorNettyAsyncEntryCompletionInterceptor.class));
        // Completion has a rule for each package with the same interceptor, so either version's
        // onOutboundComplete ends the transaction. Status and sendNotFound are matched only in the
        // reactor.netty package, so a 0.7 server gets no status code from these rules.
        rules.add(new TransformationRule(new MatchClassNameFilter("reactor.ipc.netty.http.server.HttpServerOperations", new StringMatchBoot(StringMatchBootType.EQUALS, "onOutboundComplete")), ReactorNettyAsyncEntryCompletionInterceptor.class));
        // The context string names this set when it is applied and removed.
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
