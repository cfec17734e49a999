/*
 * Builds the instrumentation rule set for Play for Scala applications, mapping server methods to
 * interceptors across Netty, Akka HTTP and Pekko HTTP. Entry points go to
 * MessageReceivedEntryPointInterceptor, request start to PlayAsyncEntryMarkerInterceptor, and
 * result handling to the completion interceptors. Response-creation points go to
 * PlayNettyResponseInterceptor and cookie preparation to PlayResponseInterceptor. Each rule comes
 * from create, which applies the chosen match type to the method name. All rules go into one
 * HashSet, so their order carries no meaning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class PlayForScalaRules implements IRules {
    private static final String RULE_CONTEXT_PLAY_FOR_SCALA = "Play for Scala";

    @Override
    public RuleSet getRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // The Netty 3 upstream handler and the newer request handler both mark where a request is
        // received, so each gets the same entry interceptor.
        rules.add(create(PlayConstants.PLAY_DEFAULT_UPSTREAM_HANDLER, PlayConstants.MESSAGE_RECEIVED, StringMatchBootType.EQUALS,
                MessageReceivedEntryPointInterceptor.class));
        rules.add(create(PlayConstants.PLAY_REQUEST_HANDLER, PlayConstants.HANDLE, StringMatchBootType.EQUALS,
                MessageReceivedEntryPointInterceptor.class));

        // Mangled Scala method names mark the point where the action for a request begins to run.
        rules.add(create(PlayConstants.PLAY_DEFAULT_UPSTREAM_HANDLER, PlayConstants.UPSTREAM_HANDLE_ACTION,
                StringMatchBootType.EQUALS, PlayAsyncEntryMarkerInterceptor.class));// request starts
        rules.add(create(PlayConstants.PLAY_REQUEST_HANDLER, PlayConstants.REQUEST_HANDLE_ACTION, StringMatchBootType.EQUALS,
                PlayAsyncEntryMarkerInterceptor.class));// request starts

        rules.add(create(PlayConstants.NETTY_MODEL_CONVERSION, PlayConstants.CONVERT_RESULT, StringMatchBootType.EQUALS,
                PlayAsyncContextCompletionInterceptor.class)); // async request completed
        rules.add(create(PlayConstants.SERVER_RESULT_UTILS, PlayConstants.DETERMINE_RESULT_STREAMING, StringMatchBootType.EQUALS,
                PlayAsyncContextCompletionInterceptor.class));

        // NettyResultStreamer has its own completion interceptor, separate from the one used for
        // ServerResultUtils and NettyModelConversion.
        rules.add(create(PlayConstants.NETTY_RESULT_STREAMER, PlayConstants.SEND_RESULT, StringMatchBootType.EQUALS,
                PlayPre25AsyncContextCompletionInterceptor.class)); // async request completed

        // response creation points
        rules.add(create(PlayConstants.DEFAULT_HTTP_RESPONSE, PlayConstants.INIT, StringMatchBootType.EQUALS,
                PlayNettyResponseInterceptor.class));
        rules.add(create(PlayConstants.NETTY_RESULT_STREAMER, PlayConstants.CREATE_NETTY_RESPONSE, StringMatchBootType.EQUALS,
                PlayNettyResponseInterceptor.class));
        rules.add(create(PlayConstants.DEFAULT_FULL_HTTP_RESPONSE, PlayConstants.INIT, StringMatchBootType.EQUALS,
                PlayNettyResponseInterceptor.class));
        // CONTAINS matches any method name that includes the text, such as a name with a
        // Scala-added prefix or suffix.
        rules.add(create(PlayConstants.NETTY_MODEL_CONVERSION, PlayConstants.CREATE_STREAMED_RESPONSE, StringMatchBootType.CONTAINS,
                PlayNettyResponseInterceptor.class));
        rules.add(create(PlayConstants.NETTY_MODEL_CONVERSION, PlayConstants.CREATE_CHUNKED_RESPONSE, StringMatchBootType.CONTAINS,
                PlayNettyResponseInterceptor.class));

        // ENDSWITH matches any method whose name ends with "handleRequest" on the Akka HTTP server
        // class.
        rules.add(create(PlayConstants.PLAY_AKKA_HTTP_SERVER, PlayConstants.HANDLE_REQUEST, StringMatchBootType.ENDSWITH,
                MessageReceivedEntryPointInterceptor.class));

        rules.add(create(PlayConstants.PLAY_AKKA_HTTP_SERVER, PlayConstants.EXECUTE_ACTION, StringMatchBootType.EQUALS,
                PlayAsyncEntryMarkerInterceptor.class));// request starts
        rules.add(create(PlayConstants.PLAY_AKKA_HTTP_SERVER, PlayConstants.RUN_ACTION, StringMatchBootType.EQUALS,
                PlayAsyncEntryMarkerInterceptor.class));// request starts

        // The same method gets two rules, one to complete the async context and one to handle the
        // response.
        rules.add(create(PlayConstants.SERVER_RESULT_UTILS_V12, PlayConstants.PREPARE_COOKIES, StringMatchBootType.EQUALS,
                PlayAsyncContextCompletionInterceptor.class));
        rules.add(create(PlayConstants.SERVER_RESULT_UTILS_V12, PlayConstants.PREPARE_COOKIES, StringMatchBootType.EQUALS,
                PlayResponseInterceptor.class));

        // Pekko HTTP server
        rules.add(create(PlayConstants.PLAY_PEKKO_HTTP_SERVER, "handleRequest", StringMatchBootType.EQUALS,
                MessageReceivedEntryPointInterceptor.class));
        rules.add(create(PlayConstants.PLAY_PEKKO_HTTP_SERVER, "runAction", StringMatchBootType.EQUALS,
                PlayAsyncEntryMarkerInterceptor.class));// request starts

        // The context label names the rule set as a whole.
        return new RuleSet(RULE_CONTEXT_PLAY_FOR_SCALA, rules);
    }

    private TransformationRule create(String className, String methodName, StringMatchBootType matchBootType,
                                      Class<? extends AMethodInterceptor> interceptor) {

        // The class name goes to the filter unchanged, while the match type applies only to the
        // method name; for example, EQUALS with "handle" matches only a method named exactly
        // "handle".
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(matchBootType,
                methodName));
        return new TransformationRule(classNameFilter, interceptor);
    }
}
