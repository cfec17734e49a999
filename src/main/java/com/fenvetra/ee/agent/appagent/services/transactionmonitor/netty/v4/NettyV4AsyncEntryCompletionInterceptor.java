/*
 * Tracks completion of a Netty 4 HTTP response for an async entry transaction, handing the work to
 * the inherited custom-HTTP completion logic. At method begin the call is first screened by
 * NettyConfiguration, then by the ValidatorConfig of the rule context registered for the
 * transformation id. If either check fails it returns null without calling the parent. The parent
 * receives the response reflector through its constructor, the channel from the invoked
 * ChannelHandlerContext, and the response from the first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4AsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR = "NettyV4AsyncEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra.NettyV4AsyncEntryCompletionInterceptor";
    private static final String DESC = "entry.netty.v4.http.NettyV4AsyncEntryCompletionInterceptor";
    /**
     * Ordinal of this interceptor in the fast interceptor registry, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4AsyncEntryCompletionInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.com.singularity.NettyV4AsyncEntryCompletionInterceptor");
    private final NettyV4Utils nettyV4Utils;
    private final NettyConfiguration nettyConfiguration;
    private final TransactionMonitor transactionMonitor;

    @Inject
    public NettyV4AsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil, NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils, ATEPConstructorArgs args, NettyConfiguration nettyConfiguration, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, asyncTransactionUtil, nettyV4HttpResponseReflector, threadLocalManager);
        this.nettyV4Utils = nettyV4Utils;
        this.nettyConfiguration = nettyConfiguration;
        this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!this.nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled");
            return null;
        }
        // The rule context is looked up from the BCI engine by transformationId and cast to
        // NettyRuleContext; its validator config decides whether this call counts.
        NettyRuleContext context = CustomActivityUtil.getRuleContext(this.transactionMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context.getValidatorConfig();
        // The last two arguments to isValidPayload are passed as null here.
        if (!this.nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as entry does not match validator config");
            return null;
        }
        // Only calls that pass both checks reach the parent begin logic and get its state object
        // back.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // Here the invoked object itself is the ChannelHandlerContext, unlike the error
        // interceptor, which reads it from the first argument.
        if (invokedObject == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return this.nettyV4Utils.getChannelFromCtx(logger, invokedObject);
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        // A null response is only logged and is still returned to the caller.
        if (paramValues[0] == null) {
            logger.debug("HttpResponse object is null.");
        }
        return paramValues[0];
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
