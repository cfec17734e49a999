/*
 * Builds, once per instance, the set of bytecode transformation rules that instrument Netty 4 HTTP
 * client traffic and groups them into one RuleSet. The constructor fills a single HashSet by
 * calling four helpers in turn. The first adds rules on the pipeline write path and on inbound
 * reads that start, mark and stop an exit call. The second adds producer/consumer custom-activity
 * rules that carry context across connect, write, read and close. The third adds Micronaut
 * response-read rules, and the last puts a marker interceptor on several async HTTP client entry
 * points. getRuleSet then hands out that same prebuilt RuleSet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the rule set for Netty v4 HTTP exit calls.
 */
@Singleton
public class NettyV4ExitRules implements IRules {

    /**
     * Built once in the constructor and never reassigned, so every caller of getRuleSet shares
     * this one instance.
     */
    private final RuleSet ruleSet;

    private final NettyV4Utils nettyV4Utils;

    @Inject
    public NettyV4ExitRules(NettyV4Utils nettyV4Utils) {
        // Must be assigned before createRuleSet runs, because the rule helpers call nettyV4Utils
        // to build class-match conditions and validators; reversing these two lines would
        // dereference a null field during construction.
        this.nettyV4Utils = nettyV4Utils;
        ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        // Returns the cached set without rebuilding it, so repeated calls do not create new rule
        // objects.
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // One mutable set is passed to every helper, which adds into it. As a HashSet it does not
        // keep the insertion order of the calls below.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        addExitRules(rules);
        addExitCorrelationRules(rules);
        addMicronautCorrelationRules(rules);
        addNingDisableRules(rules);

        // The string is only the label given to the set; the rules themselves come from the four
        // helper calls above.
        return new RuleSet("Netty v4 HTTP exit rules", rules);
    }

    /**
     * Adds four rules: two on AbstractChannelHandlerContext.invokeWrite0 (main exit and exit
     * start), one marker on the pipeline head write, and one exit stop on inbound channelRead.
     */
    private void addExitRules(Set<TransformationRule> rules) {
        // exit start
        MethodInfo methodInfo = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        // The value gathered from argument position 0 of invokeWrite0 must implement HttpRequest,
        // so only writes of HTTP request messages trigger NettyV4ExitInterceptor; other outbound
        // messages on the same context are ignored by this rule.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo);
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        List<ClassMatchCondition> classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest",
                dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, NettyV4ExitInterceptor.class, false, classMatchConditions));

        // exit start - marker
        MethodInfo methodInfo3 = new MethodInfo("write", NettyV4Constants.HEAD_CONTEXT_WRITE_PARAMS);
        // Has no class-match condition, so the marker interceptor is applied to every call of
        // HeadContext.write with these parameters, whatever message type is written.
        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter("io.netty.channel.DefaultChannelPipeline$HeadContext", methodInfo3);
        rules.add(new TransformationRule(classNameFilter3, NettyV4ExitMarkerInterceptor.class));

        // exit start - invokeWrite0
        MethodInfo methodInfo2 = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        // Targets the same method and uses the same HttpRequest condition as the first rule but a
        // different interceptor. A single HTTP request write therefore goes through both
        // NettyV4ExitInterceptor and NettyV4ExitStartInterceptor; two more invokeWrite0 rules are
        // added in addExitCorrelationRules.
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo2);
        MethodInvocationDataGathererConfig dataGathererConfig12 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

        List<ClassMatchCondition> classMatchConditions2 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest",
                dataGathererConfig12);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter2, NettyV4ExitStartInterceptor.class, false, classMatchConditions2));

        // exit stop
        MethodInfo methodInfo4 = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Matches channelRead on classes filtered by the ChannelInboundHandlerAdapter superclass
        // name. Position 1 is the second channelRead argument, which must implement
        // LastHttpContent, so the stop interceptor fires on the final content part of a response
        // rather than on every inbound chunk.
        MatchSuperClassNameFilter superClassMatchClassNameFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", methodInfo4);
        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        List<ClassMatchCondition> classMatchConditions3 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.LastHttpContent",
                dataGathererConfig2);
        rules.add(nettyV4Utils.getTransformationRule(superClassMatchClassNameFilter, NettyV4ExitEndInterceptor.class, false, classMatchConditions3));
    }

    /**
     * Registers custom-activity producer and consumer rules. Each one gathers a value (the return
     * value, an argument, or the invoked object's channel) that the shared custom-activity context
     * uses to link the connect, request write, response read and channel close steps of one exit.
     */
    private void addExitCorrelationRules(Set<TransformationRule> rules) {
        // Bootstrap - doConnect0
        MethodInfo doConnectMethodInfo0 = new MethodInfo("doConnect0",
                NettyV4Constants.DO_CONNECT_0_METHOD_PARAMS);
        MatchClassNameFilter doConnectClassNameFilter0 = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doConnectMethodInfo0);
        // Gathers the return value of doConnect0 itself via the "this" chain, unlike the doConnect
        // and doResolveAndConnect rules further down, which gather "channel" from the return
        // value.
        MethodInvocationDataGathererConfig doConnectReturnDataGathererConfig0 = MIDCUtils.createReturnDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(doConnectClassNameFilter0, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(doConnectReturnDataGathererConfig0, true, true, null)));

        // Bootstrap - doResolveAndConnect0
        MethodInfo doConnectMethodInfo1 = new MethodInfo("doResolveAndConnect0",
                NettyV4Constants.DO_RESOLVE_AND_CONNECT_0_METHOD_PARAMS);
        // Same producer setup as doConnect0, applied to the doResolveAndConnect0 variant, so
        // either Bootstrap connect path records the context.
        MatchClassNameFilter doConnectClassNameFilter1 = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doConnectMethodInfo1);
        MethodInvocationDataGathererConfig doConnectReturnDataGathererConfig1 = MIDCUtils.createReturnDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(doConnectClassNameFilter1, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(doConnectReturnDataGathererConfig1, true, true, null)));

        // fulfillConnectPromise
        MethodInfo fulfillConnectPromiseMethodInfo = new MethodInfo("fulfillConnectPromise",
                NettyV4Constants.FULFILL_CONNECT_PROMISE_PARAMS);
        MatchClassNameFilter fulfillConnectPromiseClassNameFilter = new MatchClassNameFilter("io.netty.channel.nio.AbstractNioChannel$AbstractNioUnsafe", fulfillConnectPromiseMethodInfo);
        // Consumes the context on the successful connect completion, using argument position 0 of
        // fulfillConnectPromise as the value to match against.
        MethodInvocationDataGathererConfig fulfillConnectPromiseReturnDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        rules.add(new TransformationRule(fulfillConnectPromiseClassNameFilter, NettyV4ExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(fulfillConnectPromiseReturnDataGathererConfig, true, false, null)));

        // fulfillConnectPromise - failure
        MethodInfo fulfillConnectPromiseFailedMethodInfo = new MethodInfo("fulfillConnectPromise", NettyV4Constants.FULFILL_CONNECT_PROMISE_FAILED_PARAMS);
        // Same method name as the rule above, told apart only by the parameter list in
        // FULFILL_CONNECT_PROMISE_FAILED_PARAMS. That overload routes to the connect-failed
        // consumer, so failed connects are reported separately from successful ones.
        MatchClassNameFilter fulfillConnectPromiseClassNameFailedFilter = new MatchClassNameFilter("io.netty.channel.nio.AbstractNioChannel$AbstractNioUnsafe", fulfillConnectPromiseFailedMethodInfo);
        MethodInvocationDataGathererConfig fulfillConnectPromiseFailedMidcConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        rules.add(new TransformationRule(fulfillConnectPromiseClassNameFailedFilter, NettyV4ConnectFailedExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(fulfillConnectPromiseFailedMidcConfig, true, false, null)));

        // channel provider resolve - failure
        MethodInfo channelProviderResolveFailedListenerMethodInfo = new MethodInfo("operationComplete",
                NettyV4Constants.CHANNEL_PROVIDER_RESOLVE_FAILED_LISTENER_METHOD_PARAMS);
        // The JVM gives lambda classes generated names made of the host class, "$$Lambda$" and a
        // generated suffix, so an exact name cannot match. STARTSWITH catches every lambda defined
        // in Vert.x ChannelProvider that has an operationComplete method with these parameters.
        StringMatchBoot channelProviderresolveFailedListenerClassName =
                new StringMatchBoot(StringMatchBootType.STARTSWITH, "io.vertx.core.net.impl.ChannelProvider$$Lambda$");
        MatchClassNameFilter channelProviderResolveFailedListenerClassNameFilter =
                new MatchClassNameFilter(channelProviderresolveFailedListenerClassName, channelProviderResolveFailedListenerMethodInfo);
        MethodInvocationDataGathererConfig channelProviderResolveFailedMethodInvocationDataGathererConfig
                = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        rules.add(new TransformationRule(channelProviderResolveFailedListenerClassNameFilter, NettyV4ResolverFailedExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(channelProviderResolveFailedMethodInvocationDataGathererConfig, true, false, null)));

        // Bootstrap - doConnect
        MethodInfo doConnectMethodInfo2 = new MethodInfo("doConnect",
                NettyV4Constants.DO_RESOLVE_AND_CONNECT_METHOD_PARAMS);
        // Gathers "channel" from the value returned by doConnect, so the context is keyed on the
        // connected channel rather than the returned object itself.
        MatchClassNameFilter doConnectClassNameFilter2 = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doConnectMethodInfo2);
        MethodInvocationDataGathererConfig doConnectReturnDataGathererConfig2 = MIDCUtils.createReturnDataGathererConfig(new String[]{"channel"});
        rules.add(new TransformationRule(doConnectClassNameFilter2, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(doConnectReturnDataGathererConfig2, true, true, null)));

        // Bootstrap - doResolveAndConnect
        MethodInfo doResolveAndConnectMethodInfo = new MethodInfo("doResolveAndConnect",
                NettyV4Constants.DO_RESOLVE_AND_CONNECT_METHOD_PARAMS);
        // Same return-value "channel" gathering as doConnect; together with the rules above, this
        // covers four Bootstrap connect methods.
        MatchClassNameFilter doResolveAndClassNameFilter = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doResolveAndConnectMethodInfo);
        MethodInvocationDataGathererConfig doResolveAndReturnDataGathererConfig = MIDCUtils.createReturnDataGathererConfig(new String[]{"channel"});
        rules.add(new TransformationRule(doResolveAndClassNameFilter, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(doResolveAndReturnDataGathererConfig, true, true, null)));

        // request write - consumer
        MethodInfo methodInfo = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo);
        MethodInvocationDataGathererConfig dataGathererConfig4 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        List<ClassMatchCondition> classMatchConditions4 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest",
                dataGathererConfig4);
        // The HttpRequest check becomes a validator on the custom activity, not a rule condition.
        // The activity key, however, comes from the "channel" of the invoked context object, not
        // from the written message, so the check and the key use two different sources.
        ValidatorConfig validatorConfig = nettyV4Utils.buildValidatorConfig(classMatchConditions4);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"channel"});
        rules.add(new TransformationRule(classNameFilter, NettyV4ExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig, true, false, validatorConfig)));

        // request write - producer
        MethodInfo methodInfo5 = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        // Same method, validator and channel key as the consumer rule just above, but with the
        // producer interceptor, so a single HTTP request write both consumes the context linked to
        // its channel and produces one for the later read.
        MatchClassNameFilter classNameFilter5 = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo5);
        MethodInvocationDataGathererConfig dataGathererConfig5 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        List<ClassMatchCondition> classMatchConditions5 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest",
                dataGathererConfig5);
        ValidatorConfig validatorConfig2 = nettyV4Utils.buildValidatorConfig(classMatchConditions5);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig2 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"channel"});
        rules.add(new TransformationRule(classNameFilter5, NettyV4ExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig2, true, false, validatorConfig2)));

        // close
        MethodInfo methodInfo2 = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Same filter and LastHttpContent test on argument 1 as the exit stop rule, here feeding a
        // consumer whose key is taken from argument 0 with the "channel" chain.
        MatchSuperClassNameFilter superClassMatchClassNameFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", methodInfo2);
        MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        List<ClassMatchCondition> classMatchConditions6 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.LastHttpContent",
                dataGathererConfig3);

        ValidatorConfig validatorConfig3 = nettyV4Utils.buildValidatorConfig(classMatchConditions6);
        // Argument 0 of channelRead is followed through "channel", so the read is matched to the
        // same channel key the write produced.
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig3 = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        rules.add(new TransformationRule(superClassMatchClassNameFilter, NettyV4ExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig3, true, false, validatorConfig3)));

        //close on inactive rule
        MethodInfo methodInfo5a = new MethodInfo("channelInactive", NettyV4Constants.CHANNEL_INACTIVE_METHOD_PARAMS);
        // Has no validator, so the consumer runs on every channelInactive of matched handlers,
        // which lets a channel closed before a last content part still be tied back to its exit.
        MatchSuperClassNameFilter superClassMatchClassNameFilter5a = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", methodInfo5a);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig5a = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        rules.add(new TransformationRule(
                superClassMatchClassNameFilter5a,
                NettyV4ExitConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(
                        customActivityContextDataGathererConfig5a,
                        true,
                        false,
                        null)));

        // exit error code
        MethodInfo methodInfo6 = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Same channelRead filter as the close rule, but it requires argument 1 to implement
        // HttpResponse, so the error-code interceptor sees the response head where the status is
        // carried.
        MatchSuperClassNameFilter superClassMatchClassNameFilter2 = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", methodInfo6);
        MethodInvocationDataGathererConfig dataGathererConfig6 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        List<ClassMatchCondition> classMatchConditions7 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpResponse",
                dataGathererConfig6);
        ValidatorConfig validatorConfig4 = nettyV4Utils.buildValidatorConfig(classMatchConditions7);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig5 = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        // This is the only custom-activity context in this method created with false as its first
        // flag; every other rule here passes true.
        rules.add(new TransformationRule(superClassMatchClassNameFilter2, NettyV4ExitHttpErrorCodeInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig5, false, false, validatorConfig4)));
    }

    /**
     * Adds three channelRead rules for responses read by Micronaut and by handlers filtered on the
     * Netty inbound handler class names.
     */
    private void addMicronautCorrelationRules(Set<TransformationRule> rules) {
        // channelRead - ChannelInboundHandlerAdapter and HttpResponse
        MethodInfo channelRead2MethodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Argument 1 must implement HttpResponse, and the key is the channel reached from argument
        // 0, as in the generic exit rules above. The interceptor here is the Micronaut producer.
        MatchSuperClassNameFilter channelReadSuperClassMatchClassNameFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", channelRead2MethodInfo);
        MethodInvocationDataGathererConfig channelReadDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        List<ClassMatchCondition> channelReadClassMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpResponse",
                channelReadDataGathererConfig);
        ValidatorConfig channelReadValidatorConfig = nettyV4Utils.buildValidatorConfig(channelReadClassMatchConditions);
        MethodInvocationDataGathererConfig channelReadExitDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        rules.add(new TransformationRule(channelReadSuperClassMatchClassNameFilter, MicronautExitProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(channelReadExitDataGathererConfig, true, false, channelReadValidatorConfig)));

        // channelRead - SimpleChannelInboundHandler and FullHttpResponse
        MethodInfo channelRead0MethodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Uses MatchClassNameFilter, not the MatchSuperClassNameFilter of the rule above, and
        // narrows the message to FullHttpResponse before the Micronaut consumer runs.
        ClassMethodFilter channelRead0SuperClassMatchClassNameFilter = new MatchClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", channelRead0MethodInfo);
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        List<ClassMatchCondition> classMatchConditions0 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.FullHttpResponse",
                dataGathererConfig);
        ValidatorConfig validatorConfig0 = nettyV4Utils.buildValidatorConfig(classMatchConditions0);
        MethodInvocationDataGathererConfig exitDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        rules.add(new TransformationRule(channelRead0SuperClassMatchClassNameFilter, MicronautExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(exitDataGathererConfig, true, false, validatorConfig0)));

        // channelRead - PipeliningServerHandler and FullHttpResponse
        MethodInfo channelRead1MethodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Same FullHttpResponse validator and channel key as the previous rule, applied to
        // Micronaut's PipeliningServerHandler.
        ClassMethodFilter channelRead1SuperClassMatchClassNameFilter = new MatchClassNameFilter("io.micronaut.http.server.netty.handler.PipeliningServerHandler", channelRead1MethodInfo);
        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        List<ClassMatchCondition> classMatchConditions1 = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.FullHttpResponse",
                dataGathererConfig1);
        ValidatorConfig validatorConfig1 = nettyV4Utils.buildValidatorConfig(classMatchConditions1);
        MethodInvocationDataGathererConfig exitDataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(new String[]{"channel"}, 0);
        rules.add(new TransformationRule(channelRead1SuperClassMatchClassNameFilter, MicronautExitConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(exitDataGathererConfig1, true, false, validatorConfig1)));
    }

    /**
     * Puts NettyMarkerInterceptor on execute(Request, AsyncHandler) of three async HTTP client
     * classes. Each rule matches one exact class name with parameter types from that client's own
     * package.
     */
    private void addNingDisableRules(Set<TransformationRule> rules) {
        // className and paramTypes are reassigned for each client while methodName stays
        // "execute".
        String className = "com.ning.http.client.providers.netty.NettyAsyncHttpProvider";
        String methodName = "execute";
        String[] paramTypes = {"com.ning.http.client.Request", "com.ning.http.client.AsyncHandler"};
        rules.add(getDisableRuleWithMethodParams(className, methodName, paramTypes));

        className = "org.asynchttpclient.DefaultAsyncHttpClient";
        // A new array is assigned rather than the old one being changed, so the MethodInfo built
        // for the earlier rule keeps its original parameter types even if it holds on to that
        // array.
        paramTypes = new String[]{"org.asynchttpclient.Request", "org.asynchttpclient.AsyncHandler"};
        rules.add(getDisableRuleWithMethodParams(className, methodName, paramTypes));

        // The parameter types must use the same shaded package as the class, or the method would
        // not match.
        className = "play.shaded.ahc.org.asynchttpclient.DefaultAsyncHttpClient";
        paramTypes = new String[]{"play.shaded.ahc.org.asynchttpclient.Request",
                "play.shaded.ahc.org.asynchttpclient.AsyncHandler"};
        rules.add(getDisableRuleWithMethodParams(className, methodName, paramTypes));
    }

    /**
     * Builds an unconditional rule: exact class name, method name and parameter types, with the
     * marker interceptor and no data gatherer or custom-activity context.
     */
    private TransformationRule getDisableRuleWithMethodParams(String className, String methodName, String[] params) {
        MethodInfo methodInfo = new MethodInfo(methodName, params);
        ClassMethodFilter filter = new MatchClassNameFilter(className, methodInfo);
        return new TransformationRule(filter, NettyMarkerInterceptor.class);
    }
}
