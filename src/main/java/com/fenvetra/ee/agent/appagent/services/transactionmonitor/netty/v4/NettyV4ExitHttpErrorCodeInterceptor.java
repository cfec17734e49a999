/*
 * Intercepts a Netty 4 call and, when the HTTP status it carries can be reported, attaches an HTTP
 * error object to that call's channel so later lookups on any thread can find it.
 * onMethodBeginTracked first checks the Netty configuration and the instrumentation validator. It
 * then either reports under the transaction already on the thread, or lets the superclass start
 * tracking and reports only if that returns a status. reportError reads the channel context from
 * paramValues[0] and the status source from paramValues[1], so the intercepted method's arguments
 * must come in that order. The error object is stored in the transaction monitor's cross-thread
 * correlation, keyed by the channel, and an error object already stored there is left in place.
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor that captures HTTP error codes of Netty 4 exit calls.
 */
@Singleton
public class NettyV4ExitHttpErrorCodeInterceptor extends ActivityInProcessConsumerInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitHttpErrorCodeInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http."+INTERCEPTOR;
    /**
     * The id is the ordinal of this interceptor's constant in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the id that getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitHttpErrorCodeInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4."+INTERCEPTOR;

    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Utils nettyV4Utils;
    private final HTTPErrorCodeReporter httpErrorCodeReporter;
    private final NettyV4Version nettyV4Version;
    private final NettyV4URIExtractor uriExtractor;
    private final ThreadLocalManager threadLocalManager;

    /**
     * Taken once from the static accessor at construction and kept for the life of this singleton,
     * so every intercepted call looks up and tracks correlation through the same monitor.
     */
    private final TransactionMonitor txMonitor;

    @Inject
    public NettyV4ExitHttpErrorCodeInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                        AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                        NettyConfiguration nettyConfiguration,
                                        NettyV4Utils nettyV4Utils,
                                        HTTPErrorCodeReporter httpErrorCodeReporter,
                                        NettyV4Version nettyV4Version,
                                        NettyV4URIExtractor uriExtractor,
                                        ThreadLocalManager threadLocalManager) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
        this.httpErrorCodeReporter = httpErrorCodeReporter;
        this.nettyV4Version = nettyV4Version;
        this.uriExtractor = uriExtractor;
        this.threadLocalManager = threadLocalManager;
        TransactionMonitoringService transactionMonitoringService1 = transactionMonitoringService.get();
        // The monitor comes from a static accessor, not from the Lazy instance fetched just above.
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    /**
     * Returns null when the call is skipped or an existing transaction was reused, and otherwise
     * passes through whatever the superclass returned.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // With Netty disabled, nothing is tracked and no error is reported.
        if(!nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled.");
            return null;
        }

        // The validator config is looked up per transformation id, so each instrumented method can
        // have its own match rules.
        CustomActivityContext activityContext = getCustomActivityContext(transformationId);
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(),
                                        invokedObject,
                                        className,
                                        methodName,
                                        paramValues,
                                        null,
                                        null)) {
            logger.trace("Returning as instrumentation point does not match validator config.");
            return null;
        }

        // The result can still be null, so it is checked before use.
        IBTContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        // When a transaction is already running, the error is reported against it and null is
        // returned, so the superclass never starts another one.
        if (ctc != null && ctc.getCurrentTransaction() != null) {
            if (logger.isDebugEnabled()) {
                logger.debugParams("ctc already present {}", descriptionOf(ctc.getCurrentTransaction()));
            }
            reportError(paramValues);
            return null;
        } else {
            // With no current transaction, a non-null status from the superclass means tracking
            // began and the error can be reported. A null status skips reporting.
            Object status = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            if (status != null) {
                reportError(paramValues);
            } else {
                logger.debug("return, state is null");
            }
            return status;
        }
    }

    private void reportError(Object[] paramValues) {
        Object request = getRequest(paramValues);
        // The channel is the correlation key, so this finds any object an earlier call tracked for
        // the same channel.
        Object exitCorrelation = txMonitor.lookupObjectAcrossThreadsCorrelationInfo(request);
        // An error object already recorded for this channel is kept rather than replaced by a
        // second report.
        if (exitCorrelation instanceof IErrorObject) {
            logger.debugParams("Found existing error object {}", exitCorrelation);
        } else {
            // getHttpStatus signals an unusable status with -1. A status of -1 only logs
            // "invalid", while any other value goes on to build an error object.
            int errorCode = getErrorCode(paramValues);
            if(errorCode != -1) {
                logger.debugParams("get exit call request {} for reporting error code", request);
                if(request != null) {
                    // The reporter gets the status, the channel, the URI extractor and the current
                    // transaction. It may return null, which is handled below.
                    IErrorObject httpErrorCodeErrorObject = httpErrorCodeReporter.createExitCallHTTPErrorCodeErrorObject(errorCode, request , uriExtractor,
                            threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction());

                    if(httpErrorCodeErrorObject != null) {
                        // Tracking under the channel is what the lookup at the start of
                        // reportError finds on later calls.
                        txMonitor.trackObjectAcrossThreadsCorrelationInfo(request,httpErrorCodeErrorObject);
                    } else {
                        logger.debug("Not reporting error code as error object is null");
                    }
                } else {
                    logger.debug("Not reporting error code as request is null");
                }

            } else {
                logger.debug("Not reporting error code as it is invalid");
            }
        }
    }

    /**
     * paramValues[0] is treated as the ChannelHandlerContext, and the channel is taken from it. A
     * null context yields a null request, which stops reporting.
     */
    private Object getRequest(Object[] paramValues) {
        if (paramValues[0] == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        } else {
            return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
        }
    }

    /**
     * The Netty 4 version is passed along so the status is read in the way that version needs.
     */
    private int getErrorCode(Object[] paramValues) {
        return nettyV4Utils.getHttpStatus(paramValues[1], logger, nettyV4Version);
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
