/*
 * Starts an in-process consumer activity at a Netty 4 exit point, but only when the thread has no
 * current business transaction. onMethodBeginTracked runs a chain of early exits: Netty support
 * disabled, validator config mismatch, null payload, or a payload that is a server-socket channel.
 * When a transaction is already current, it may consume the payload's correlation entry and then
 * stops. Otherwise the ActivityInProcessConsumerInterceptor base starts tracking.
 * onMethodEndTracked forwards to the base only for non-null state, so every null returned at begin
 * also skips end handling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import dagger.Lazy;

import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ExitConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    /**
     * NAME, DESC and LOGGER_NAME are all derived from this string. The logger used in this class
     * is not declared here; it comes from the base.
     */
    private static final String INTERCEPTOR = "NettyV4ExitConsumerIntercetor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." +  INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitConsumerInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

    private final NettyConfiguration nettyConfiguration;
    /**
     * Supplies the thread's BT context, which is checked at begin to decide whether a transaction
     * is already running.
     */
    private final ThreadLocalManager threadLocalManager;
    private final NettyV4Utils nettyV4Utils;

    /**
     * TransactionMonitoringService arrives as a Lazy and is passed on to the base. It is resolved
     * in begin only after every early-exit check has passed.
     */
    @Inject
    public NettyV4ExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                          AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                          ThreadLocalManager threadLocalManager,
                                          NettyConfiguration nettyConfiguration,
                                          NettyV4Utils nettyV4Utils){
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.nettyConfiguration = nettyConfiguration;
        this.threadLocalManager = threadLocalManager;
        this.nettyV4Utils = nettyV4Utils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){

        if(!nettyConfiguration.isEnabled()){
            logger.debug("Returning as Netty Configuration is disabled");
            return null;
        }
        // Both the validator config and the payload extraction are driven by the activity context
        // registered for this transformationId.
        CustomActivityContext context = getCustomActivityContext(transformationId);
        ValidatorConfig validatorConfig = context.getInstrumentationPointValidatorConfig();
        // Unlike the other Netty 4 interceptors here, validation goes through CustomActivityUtil
        // directly rather than through nettyV4Utils.
        if(!CustomActivityUtil.isValid(validatorConfig, invokedObject, className, methodName, paramValues, null, null)){
            logger.trace("Returning as instrumentation point does not match validator config.");
            return null;
        }
        Object payload = extractPayload(context, invokedObject, className, methodName, paramValues, transformationId);
        if(payload == null){
            logger.debugParams("return as payload is null at {}#{}", className, methodName);
            return null;
        }
        // A server-socket payload ends the call here, and no activity is tracked for it.
        if (isServerSocket(payload, className, methodName)) {
            return null;
        }

        IBTContext ctx = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // A null context and a context with no current transaction both fall through to the base,
        // which starts the activity.
        if (ctx != null && ctx.getCurrentTransaction() != null) {
            // With the consume flag set, the payload's correlation entry is removed even though no
            // activity starts here. With the flag clear, the entry stays for later lookups.
            if (context.shouldConsumePayloadOnLookup()) {
                transactionMonitor.removeInstanceForCorrelationInfo(payload);
            }
            // The guard keeps descriptionOf from running when debug logging is off.
            if(logger.isDebugEnabled()){
                logger.debugParams("ctc already present {}, payload {}, payload removed {} at {}#{}", descriptionOf(ctx.getCurrentTransaction()), descriptionOf(payload), context.shouldConsumePayloadOnLookup(), className, methodName);
            }
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId){
        if(state == null) {
            logger.trace("Returning as state is null.");
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * Future payloads are never treated as server sockets, and the helper is not called for them.
     * Any other payload is judged by nettyV4Utils, which logs through this class's logger.
     */
    protected boolean isServerSocket(Object payload, String className, String methodName){
        if (!(payload instanceof Future) && nettyV4Utils.isServerSocket(payload, logger)) {
            if(logger.isDebugEnabled()){
                logger.debugParams("return as payload is a server socket channel {} at {}#{}", descriptionOf(payload), className, methodName);
            }
            return true;
        }
        return false;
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

    /**
     * Exposes LOGGER_NAME, which is "com.fenvetra.tm.netty.v4." followed by the INTERCEPTOR
     * string.
     */
    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
