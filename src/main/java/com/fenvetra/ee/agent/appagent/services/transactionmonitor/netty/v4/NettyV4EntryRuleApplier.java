package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the Netty 4 HTTP server rules and binds their interceptors. A request is read where
 * the pipeline passes it on (AbstractChannelHandlerContext.invokeChannelRead with an HttpRequest
 * message), the status code and the end of the response where they are written (invokeWrite0
 * with an HttpResponse, and with a LastHttpContent). The message type is checked at run time
 * against each rule's condition.
 */
@Singleton
public class NettyV4EntryRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4EntryRuleApplier");
    /**
     * All four rules target this one class name, so any rule whose class name or method signature
     * no longer matches it stops firing.
     */
    private static final String CHANNEL_HANDLER_CONTEXT = "io.netty.channel.AbstractChannelHandlerContext";

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public NettyV4EntryRuleApplier(IBCIEngineService bciEngineService, NettyV4Utils nettyV4Utils) {
        // The rule set is built once here. apply and unapply both work on this same set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, createRuleSet(nettyV4Utils));
    }

    /**
     * This is static and needs only the utils, so the rule set can be built without an applier or
     * an engine.
     */
    static RuleSet createRuleSet(NettyV4Utils utils) {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // The message is the first argument of both methods.
        MethodInvocationDataGathererConfig message = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

        // This matches invokeChannelRead only with a single java.lang.Object parameter. An
        // overload with another signature is not instrumented.
        MatchClassNameFilter read = new MatchClassNameFilter(CHANNEL_HANDLER_CONTEXT, new MethodInfo("invokeChannelRead", new String[]{"java.lang.Object"}));
        // Because of the condition, the entry interceptor runs only for messages that implement
        // HttpRequest. Body chunks read on the same method pass by.
        rules.add(utils.getTransformationRule(read, NettyV4EntryInterceptor.class, false,
                utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpRequest", message)));

        MatchClassNameFilter write = new MatchClassNameFilter(CHANNEL_HANDLER_CONTEXT, new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS));
        // The error code interceptor runs on any write whose message implements HttpResponse.
        rules.add(utils.getTransformationRule(write, NettyV4ErrorCodeInterceptor.class, false,
                utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpResponse", message)));
        // A FullHttpResponse implements both HttpResponse and LastHttpContent, so one write of it
        // fires both write rules.
        rules.add(utils.getTransformationRule(write, NettyV4AsyncEntryCompletionInterceptor.class, false,
                utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.LastHttpContent", message)));

        MatchClassNameFilter caught = new MatchClassNameFilter(CHANNEL_HANDLER_CONTEXT, new MethodInfo("invokeExceptionCaught", new String[]{"java.lang.Throwable"}));
        // This rule has no message condition. Every exception caught on any context reaches the
        // error interceptor, whether or not the channel carries HTTP.
        rules.add(new TransformationRule(caught, NettyV4AsyncEntryCompletionErrorInterceptor.class));
        return new RuleSet("Netty v4 HTTP entry rules", rules);
    }

    @Override
    public void bindInterceptors() {
        // The injector can be null. In that case nothing is bound and nothing here retries.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4EntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4AsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4AsyncEntryCompletionErrorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ErrorCodeInterceptor());
            // Besides the interceptors the four rules name, this also binds the producer, consumer
            // and generic entry interceptors.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.genericNettyV4EntryInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    /**
     * Same as apply, under the name the servlet rule applier calls.
     */
    public void applyRules() {
        apply();
    }

    @Override
    public void unapply() {
        // This removes the same rule set that apply added.
        ruleSetApplier.unapplyRules();
    }
}
