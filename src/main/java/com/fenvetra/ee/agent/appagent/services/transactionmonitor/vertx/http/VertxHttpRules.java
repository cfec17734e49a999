package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of Vert.x 3 HTTP: the server entry where the request handler is called, the async marker, status code and completion of the response, the hand-offs to the context, and the client exit with its async start, end and response thread.
 */
public class VertxHttpRules implements IRules {
    /**
     * Label under which this rule set is known.
     */
    private static final String RULE_CONTEXT = "Vert.x HTTP Rules";
    private final RuleSet ruleSet;

    public VertxHttpRules() {
        // Built once per instance. getRuleSet always returns this same object.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A HashSet keeps no insertion order, so nothing may depend on the order of the rules
        // below.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // Vert.x handles the message itself
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.Http1xServerConnection", new StringMatchBoot(StringMatchBootType.EQUALS, "handleMessage")), VertxMarkerInterceptor.class));
        // server entry
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpServerRequestImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "handleBegin")), VertxHttpEntryStartInterceptor.class));
        // handleBegin carries two interceptors: the entry start that opens the transaction and the
        // marker that keeps it open for an async response.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpServerRequestImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "handleBegin")), VertxHttpEntryMarkerInterceptor.class));
        // status code
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpServerResponseImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "setStatusCode")), VertxHttpErrorCodeInterceptor.class));
        // completion
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpServerResponseImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "end")), VertxHttpEntryCompletionInterceptor.class));
        // end on the server response carries both the completion that closes the transaction and
        // the status code consumer.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpServerResponseImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "end")), VertxHttpStatusCodeConsumerInterceptor.class));
        // hand-offs
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpServerRequestImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "response")), VertxHttpURITrackingProducerInterceptor.class));
        // runOnContext belongs to the core context class rather than an HTTP class, so it fires on
        // every context hand-off. The interceptor itself checks the enable property.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.impl.ContextImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "runOnContext")), Vertx36PlusInProcessProducerInterceptor.class));
        // client exit
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpClientRequestImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "end")), VertxHttpExitInterceptor.class));
        // end on the client request carries both the exit interceptor and the async exit start.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpClientRequestImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "end")), AsyncVertxHttpExitPointStartInterceptor.class));
        // handleResponse ends the async exit begun at end.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpClientRequestImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "handleResponse")), AsyncVertxHttpExitPointEndInterceptor.class));
        // handleEnd on the client response is where the response thread is picked up.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.vertx.core.http.impl.HttpClientResponseImpl", new StringMatchBoot(StringMatchBootType.EQUALS, "handleEnd")), VertxClientConsumerInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
