package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ALoggerInterceptorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.Lazy;

/**
 * Base for interceptors that forward log calls made inside a business transaction as OpenTelemetry
 * log records. Subclasses say where the message, throwable and level sit in the intercepted call's
 * arguments.
 */
public abstract class ALogRecordInterceptor extends AFastTrackedMethodInterceptor {

  /**
   * Default value for logger name.
   */
  public static final String UNKNOWN_LOGGER = "<Unknown Logger>";

  /**
   * The logger for logging.
   */
  protected final IADLogger logger = ADLoggerFactory.getLogger(getInterceptorName());

  private final OtelSdk otelSdk;

  private final AppdOpenTelemetryConfiguration otelConfiguration;

  /**
   * Held lazily so the transaction monitoring service is only resolved on the first intercepted
   * call, not when the interceptor is built.
   */
  private final Lazy<TransactionMonitoringService> transactionMonitoringService;

  protected ALogRecordInterceptor(final OpenTelemetryModule otelModule,
                                  final AppdOpenTelemetryConfiguration otelConfiguration,
                                  final Lazy<TransactionMonitoringService> transactionMonitoringService) {
    this.otelSdk = otelModule.getOtelSdk();
    this.otelConfiguration = otelConfiguration;
    this.transactionMonitoringService = transactionMonitoringService;
  }

  /**
   * Must stay true: every extractor below reads paramValues, which would not be supplied
   * otherwise.
   */
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  /**
   * Nothing is returned as state, so onMethodEndTracked has no work to do. A record is pushed only
   * when a current transaction exists, logs push is enabled and the level is allowed.
   */
  public Object onMethodBeginTracked(Object invokedObject,
                                     String className,
                                     String methodName,
                                     Object[] paramValues,
                                     int transformationId
  ) {

    ITransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
    // No monitor or no current transaction means the log call happened outside a business
    // transaction, and nothing is pushed.
    ICurrentTransactionContext ctc = txMonitor != null ? txMonitor.getCurrentTransaction() : null;

    if (ctc != null && otelConfiguration != null && otelConfiguration.isLogsPushEnabled()) {
      AgentBusinessTransaction bt = ctc.getTransaction();
      String loggerName = getLoggerName(invokedObject, paramValues);
      // Both null and empty names become UNKNOWN_LOGGER, so the pushed record always carries a
      // logger name.
      if (StringOperations.isEmpty(loggerName)) {
        loggerName = UNKNOWN_LOGGER;
      }

      String message = getMessage(invokedObject, methodName, paramValues);
      Throwable throwable = getThrowable(invokedObject, methodName, paramValues);
      String level =  getLogLevel(invokedObject, methodName, paramValues);

      // The level may be null when the level argument was null; how that is judged is left to
      // isLogLevelAllowed.
      if (otelConfiguration.isLogLevelAllowed(level)) {
        // The transaction id is sent as text, together with the transaction's internal name and
        // its request GUID. getOrCreateRequestGuid may create the GUID, so it is only called for
        // records that pass the level check.
        otelSdk.pushLogRecord(loggerName, level, message, throwable, String.valueOf(bt.getId()), bt.getInternalName(), ctc.getOrCreateRequestGuid());

      }
    }

    return null;
  }

  /**
   * Intentionally empty: all work happens at method begin.
   */
  public void onMethodEndTracked(Object state,
                                 Object invokedObject,
                                 String className,
                                 String methodName,
                                 Object[] paramValues,
                                 Throwable thrownException,
                                 Object returnValue,
                                 int transformationId) {
  }

  /**
   * Returns the logger name for the method. The default implementation is based on the class name of invokedObject.
   * You may override this if you need to extract from paramValues.
   *
   * @param invokedObject - The object on which the method is invoked.
   * @param paramValues   - The argument array in the method.
   * @return The logger name for the method.
   */
  protected String getLoggerName(Object invokedObject, Object[] paramValues) {
    return ALoggerInterceptorHelper.getLoggerDefaultName(invokedObject);
  }

  /**
   * Returns the logging message of the method.
   *
   * @param invokedObject - The object on which the method is invoked.
   * @param paramValues   - The argument array in the method.
   * @return The logging message of the method.
   */
  protected abstract String getMessage(Object invokedObject, String methodName, Object[] paramValues);

  /**
   * Returns the throwable object of the method.
   *
   * @param invokedObject - The object on which the method is invoked.
   * @param paramValues   - The argument array in the method.
   * @return The throwable object of the method.
   */
  protected abstract Throwable getThrowable(Object invokedObject, String methodName, Object[] paramValues);

  /**
   * Returns the log level of the method.
   *
   * @param invokedObject - The object on which the method is invoked.
   * @param paramValues   - The argument array in the method.
   * @return The log level of the method.
   */
  protected abstract String getLogLevel(Object invokedObject, String methodName, Object[] paramValues);

  /**
   * Used as the logger name for this interceptor and called from the base field initialiser, so it
   * must not depend on instance state.
   */
  protected abstract String getInterceptorName();

}
