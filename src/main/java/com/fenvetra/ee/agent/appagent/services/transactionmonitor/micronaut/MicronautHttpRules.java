package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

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
 * Rules of Micronaut 1-3 HTTP: the server entry where the routing handler reads a request, its completion, error and status code, and the client exits with their async start and end.
 */
public class MicronautHttpRules implements IRules {
    private static final String RULE_CONTEXT = "Micronaut HTTP Rules";
    private final RuleSet ruleSet;

    public MicronautHttpRules() {
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A set, so the order in which rules are added carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // server entry
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.server.netty.RoutingInBoundHandler", new MethodInfo("channelRead0", new String[] {"io.netty.channel.ChannelHandlerContext", "io.micronaut.http.HttpRequest"})), MicronautHttpEntryInterceptor.class));
        // server completion
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.server.netty.RoutingInBoundHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "writeFinalNettyResponse")), MicronautAsyncEntryCompletionInterceptor.class));
        // writeHttpResponse counts as a completion too; it is the chunk interceptor's path.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.server.netty.RoutingInBoundHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "writeHttpResponse")), MicronautAsyncEntryCompletionChunkInterceptor.class));
        // A request that fails in the handler completes here, through the error interceptor.
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.server.netty.RoutingInBoundHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "exceptionCaught")), MicronautAsyncEntryCompletionErrorInterceptor.class));
        // status code
        rules.add(new TransformationRule(new MatchInterfaceFilter("io.micronaut.http.MutableHttpResponse", new StringMatchBoot(StringMatchBootType.EQUALS, "status")), MicronautHttpErrorCodeInterceptor.class));
        // client exchange
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient", new StringMatchBoot(StringMatchBootType.EQUALS, "exchange")), MicronautSendHttpExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient", new StringMatchBoot(StringMatchBootType.EQUALS, "exchange")), MicronautSendAsyncHttpExitStartInterceptor.class));
        // client stream
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient", new StringMatchBoot(StringMatchBootType.EQUALS, "dataStream")), MicronautStreamHttpExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient", new StringMatchBoot(StringMatchBootType.EQUALS, "dataStream")), MicronautStreamAsyncHttpExitStartInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient", new StringMatchBoot(StringMatchBootType.EQUALS, "jsonStream")), MicronautStreamHttpExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient", new StringMatchBoot(StringMatchBootType.EQUALS, "jsonStream")), MicronautStreamAsyncHttpExitStartInterceptor.class));
        // client end
        rules.add(new TransformationRule(new MatchClassNameFilter("io.micronaut.http.client.netty.DefaultHttpClient$FullHttpResponseHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "channelRead0")), MicronautAsyncHttpExitEndInterceptor.class));
        return new RuleSet(RULE_CONTEXT, rules);
    }
}
