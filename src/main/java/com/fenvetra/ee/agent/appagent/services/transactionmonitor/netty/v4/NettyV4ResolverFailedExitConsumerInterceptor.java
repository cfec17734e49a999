/*
 * Inspects the first argument of an intercepted Netty v4 call through NettyV4Utils and tracks a
 * consumer-side activity only when that argument reports a failed resolution. The begin hook
 * filters on configuration, the activity's validator config and the failure check, clears any
 * correlation info stored under the failed channel, and bails out if the thread already has a
 * current transaction. Otherwise it computes a scrubbed exit URI, lets the superclass start
 * tracking, and reports the failure cause through the error monitor. The end hook delegates to the
 * superclass only when the begin hook returned state.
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
public class NettyV4ResolverFailedExitConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

  private static final String INTERCEPTOR = "NettyV4ResolverFailedExitConsumerInterceptor";
  private static final String NAME = "com.fenvetra." + INTERCEPTOR;
  private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
  private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ResolverFailedExitConsumerInterceptor.ordinal();
  private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;
  private final NettyConfiguration nettyConfiguration;
  private final ThreadLocalManager threadLocalManager;
  private final NettyV4URIExtractor nettyV4URIExtractor;
  private final NettyV4Utils nettyV4Utils;
  private final SensitiveDataScrubber sensitiveDataScrubber;

  @Inject
  public NettyV4ResolverFailedExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                                      AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                                      NettyConfiguration nettyConfiguration,
                                                      ThreadLocalManager threadLocalManager,
                                                      NettyV4URIExtractor nettyV4URIExtractor,
                                                      NettyV4Utils nettyV4Utils,
                                                      SensitiveDataScrubber sensitiveDataScrubber) {
    super(transactionMonitoringService, asyncCorrelationADDRepository);
    this.nettyConfiguration = nettyConfiguration;
    this.threadLocalManager = threadLocalManager;
    this.nettyV4URIExtractor = nettyV4URIExtractor;
    this.nettyV4Utils = nettyV4Utils;
    this.sensitiveDataScrubber = sensitiveDataScrubber;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

    if (!nettyConfiguration.isEnabled()) {
      return null;
    }

    // Activity settings are looked up by transformationId, so each instrumentation point can carry
    // its own validator and payload rules.
    CustomActivityContext customActivityContext = getCustomActivityContext(transformationId);
    if (!CustomActivityUtil
      .isValid(customActivityContext.getInstrumentationPointValidatorConfig(), invokedObject, className, methodName, paramValues, null, null)) {
      logger.trace("Returning as instrumentation point does not match validator config.");
      return null;
    }

    // paramValues[0] is read without a length check, so the instrumented method must take at least
    // one argument; a successful resolution is never tracked.
    if (!nettyV4Utils.isResolverFailed(paramValues[0], logger)) {
      logger.debug("Returning as resolver succeeded.");
      return null;
    }

    Object failedChannel = nettyV4Utils.getFailedChannel(paramValues[0], logger);
    TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();

    // This correlation cleanup happens before the transaction check, so the entry for the failed
    // channel is removed even when the method returns early below.
    if (failedChannel != null) {
      // remove line-correlation-info if any added
      transactionMonitor.removeInstanceForCorrelationInfo(failedChannel);
      if (logger.isDebugEnabled()) {
        logger.debugParams("cancel channel future {}", descriptionOf(failedChannel));
      }
    }

    // A null context is treated the same as a context with no current transaction, so the code
    // falls through to starting tracking.
    IBTContext bt = threadLocalManager.heavyDutyExtractOrCreateBTContext();

    // check if active transaction there then don't start transaction
    if (bt != null && bt.getCurrentTransaction() != null) {
      // No new transaction is started here, but the payload is still extracted so that, when the
      // activity is set to consume payloads on lookup, its correlation entry is removed from the
      // transaction monitor.
      Object payload = extractPayload(customActivityContext, invokedObject, className, methodName, paramValues, transformationId);
      if (payload != null && customActivityContext.shouldConsumePayloadOnLookup()) {
        transactionMonitor.removeInstanceForCorrelationInfo(payload);
      }
      if (logger.isDebugEnabled()) {
        logger.debugParams("ctc already present {}, payload {}, payload removed {} at {}#{}",
          descriptionOf(bt.getCurrentTransaction()), descriptionOf(payload), customActivityContext.shouldConsumePayloadOnLookup(), className, methodName);
      }
      return null;
    }

    // get uri for tracking
    String trackedExitUri = nettyV4Utils.getTrackedExitUriFromChannelPromise(paramValues[0], logger, nettyV4URIExtractor, sensitiveDataScrubber);

    // The URI is computed before tracking starts so it is ready for the error report; a null state
    // from the superclass means nothing was started and nothing is reported.
    Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    if (state == null) {
      logger.debugParams("no transaction found");
      return null;
    }

    // get error
    Throwable error = nettyV4Utils.getResolverFailedCause(paramValues[0], logger);
    // A failure without a cause still returns state, so the end hook still delegates to the
    // superclass.
    if (error == null) {
      logger.debugParams("no error found");
      return state;
    }

    // The failure is reported twice: once as an error object carrying the scrubbed exit URI and -1
    // as its numeric argument, and once as a span error against the monitor's current transaction.
    transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(error, trackedExitUri, Long.valueOf(-1)));
    transactionMonitor.getErrorMonitor().reportSpanError(error, transactionMonitor.getCurrentTransaction());

    return state;
  }

  @Override
  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

    // Null state means the begin hook filtered the call out or the superclass started nothing, so
    // there is nothing to end.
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
