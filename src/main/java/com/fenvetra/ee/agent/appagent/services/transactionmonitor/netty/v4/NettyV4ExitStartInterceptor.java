/*
 * Intercepts Netty 4 HTTP client calls as HTTP exit points, where the invoked object is a channel
 * handler context and the first argument is the outgoing request. onMethodEndTracked applies three
 * gates in turn: the Netty configuration must be enabled, the call must match the validator config
 * of the rule for this transformation, and the thread's current transaction must already hold an
 * exit call. Only then does it hand off to the async base class. The getPayload and getContext
 * overrides turn the context into its channel and into an HTTPHost built from the channel's remote
 * address and the request URI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitStartInterceptor";
    /**
     * Works out to "com.fenvetra.NettyV4ExitStartInterceptor", which getName returns; the logger
     * name below adds its own prefix in front of this.
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    /**
     * Taken from the enum constant's ordinal, so reordering the registry enum changes this
     * interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitStartInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);
    /**
     * Only its isEnabled flag is read, as the first gate in onMethodEndTracked.
     */
    private final NettyConfiguration nettyV4ExitConfiguration;
    private final NettyV4Utils nettyV4Utils;
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public NettyV4ExitStartInterceptor(ATEPConstructorArgs args,
                                       NettyConfiguration nettyV4ExitConfiguration,
                                       NettyV4Utils nettyV4Utils,
                                       NettyV4HttpRequestReflector nettyV4HttpRequestReflector,
                                       ThreadLocalManager threadLocalManager) {
        super(args);
        this.nettyV4ExitConfiguration = nettyV4ExitConfiguration;
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // A null context gives a null payload without attempting reflection.
        if (invokedObject == null) {
            logger.debug("Returning null as invokedObject is null.");
            return null;
        }
        // The invoked object is treated as the channel handler context, so the payload is its
        // channel.
        return nettyV4Utils.getChannelFromCtx(logger, invokedObject);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Checked before the rule lookup, so a disabled configuration costs no engine or validator
        // work.
        if (!nettyV4ExitConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled");
            return;
        }
        // The rule context is looked up by transformationId, so each instrumented method is
        // checked against its own validator config.
        NettyRuleContext context = CustomActivityUtil.getRuleContext(txMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context.getValidatorConfig();

        // The two trailing arguments are passed as null at this point.
        if (!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as exit does not match validator config");
            return;
        }

        // The BT context is extracted or created, but its current transaction can still be null,
        // hence the check below.
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        // Without an exit call already in progress, nothing is tracked and the call ends here
        // silently.
        if (ctc == null || ctc.getCurrentExitCall() == null) {
            logger.trace("Returning as either ctc or current exit call is null.");
            return;
        }
        // All gates passed; the base class receives the arguments unchanged.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationId);
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // As in getPayload, the invoked object is the context from which the channel is read.
        Object channel = nettyV4HttpRequestReflector.getChannel(invokedObject);
        if (channel == null) {
            logger.debug("Unable to retrieve HttpHost info as channel is null.");
            return null;
        }
        boolean isSsl = nettyV4Utils.isSecure(channel, logger);
        // paramValues[0] is read as the HTTP request, so at least one parameter must be present.
        String uri = nettyV4HttpRequestReflector.getURI(paramValues[0]);

        // The host is taken from the request's Host header when that is non-empty, and otherwise
        // from reverse DNS of the channel's remote address. The port always comes from the remote
        // address.
        return nettyV4HttpRequestReflector.createHttpHostForNetty(isSsl, channel, uri, paramValues[0]);
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
