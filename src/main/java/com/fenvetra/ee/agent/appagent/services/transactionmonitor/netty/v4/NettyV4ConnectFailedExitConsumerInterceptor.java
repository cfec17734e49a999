/*
 * Turns a failed outbound Netty connect into error reports on the business transaction. At method
 * begin, it stops if Netty monitoring is off or the call fails the validator. If the thread
 * already has a current transaction, it only clears the correlation payload and stops. Otherwise
 * it takes a scrubbed exit URI from the first argument and lets the parent class start tracking.
 * When the second argument is non-null, it reports it as an error and as a span error. The end
 * hook passes to the parent only when begin returned a state, so the two hooks pair through that
 * state object.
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ConnectFailedExitConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "NettyV4ConnectFailedExitConsumerInterceptor";

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;

    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;

    /**
     * Position of this interceptor in the registry's Id enum, taken by ordinal(), so reordering
     * that enum changes the id this class reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ConnectFailedExitConsumerInterceptor.ordinal();

    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

    private final NettyConfiguration nettyConfiguration;
    private final ThreadLocalManager threadLocalManager;
    private final NettyV4URIExtractor nettyV4URIExtractor;
    private final NettyV4Utils nettyV4Utils;
    private final SensitiveDataScrubber sensitiveDataScrubber;

    @Inject
    public NettyV4ConnectFailedExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository, NettyConfiguration nettyConfiguration,
                                                       ThreadLocalManager threadLocalManager, NettyV4URIExtractor nettyV4URIExtractor, NettyV4Utils nettyV4Utils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.nettyConfiguration = nettyConfiguration;
        this.threadLocalManager  = threadLocalManager;
        this.nettyV4URIExtractor = nettyV4URIExtractor;
        this.nettyV4Utils = nettyV4Utils;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // This is checked on every call. Returning null here also makes onMethodEndTracked skip
        // the parent's end handling.
        if (!nettyConfiguration.isEnabled()) {
            logger.trace("returning as netty disabled");
            return null;
        }

        CustomActivityContext activityContext = this.getCustomActivityContext(transformationId);
        // Filters calls against the validator configured for this transformation id. A mismatch
        // ends with a null state, like the disabled case.
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as instrumentation point does not match validator config.");
            return null;
        }

        final IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // When a transaction is already current on this thread, no new activity is started. The
        // payload is looked up only so its correlation entry can be removed when the activity is
        // set to consume payloads on lookup.
        if (btContext != null && btContext.getCurrentTransaction() != null) {
            Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues, transformationId);
            if (payload != null && activityContext.shouldConsumePayloadOnLookup()) { // transaction already present, so clear the payload from the correlation table
                transactionMonitor.removeInstanceForCorrelationInfo(payload);
            }
            if (logger.isDebugEnabled()) {
                logger.debugParams("ctc already present {}, payload {}, payload removed {} at {}#{}", descriptionOf(btContext.getCurrentTransaction()), descriptionOf(payload), activityContext.shouldConsumePayloadOnLookup(), className, methodName);
            }
            return null;
        }

        // paramValues[0] is treated as a channel promise. The URI is scrubbed before use and
        // serves only as context for the error reported below.
        String uri = nettyV4Utils.getTrackedExitUriFromChannelPromise(paramValues[0], logger, nettyV4URIExtractor, sensitiveDataScrubber);

        // The parent starts activity tracking. A null state means no transaction was found, so no
        // error is reported and the end hook does nothing.
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        if (state == null) {
            logger.debugParams("no transaction found");
            return null;
        }

        // paramValues[1] is the failure cause. When it is null, tracking still goes on with the
        // returned state and nothing is reported.
        if (paramValues[1] == null) {
            logger.debugParams("no error found");
            return state;
        }

        // The same cause is reported twice: as an error object built with the URI and -1L, and as
        // a span error on the current transaction. The cast requires the second argument to be a
        // Throwable.
        transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(paramValues[1], uri, -1L));
        transactionMonitor.getErrorMonitor().reportSpanError((Throwable) paramValues[1], transactionMonitor.getCurrentTransaction());
        return state;

    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A null state means onMethodBeginTracked returned early, so the parent has no tracked
        // activity to close.
        if (state == null) {
            logger.trace("Returning as state is null.");
            return;
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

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

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

}
