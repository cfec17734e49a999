/*
 * Adapts the base log-record interceptor to Log4j 1.x-style calls using a single fixed argument
 * layout, whatever the method name: the level is at index 1, the message at 2 and the throwable at
 * 3. Unlike the Log4j2 variant, the message is turned into text with String.valueOf, not through
 * getFormattedMessage. Any message object is therefore accepted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Log4jLogRecordInterceptor extends ALogRecordInterceptor {

  private static final String INTERCEPTOR = "Log4jLogRecordInterceptor";

  private static final String NAME = "com.fenvetra" + INTERCEPTOR;
  private static final String DESC = "logger.Log4j-logRecord";
  private static final int ID = FastInterceptorClassRegistry.Id.Log4jLogRecordInterceptor.ordinal();

  private final Log4jReflectorUtils reflectorUtils;

  @Inject
  public Log4jLogRecordInterceptor(OpenTelemetryModule openTelemetryModule,
                                   AppdOpenTelemetryConfiguration openTelemetryConfiguration,
                                   Log4jReflectorUtils reflectorUtils,
                                   Lazy<TransactionMonitoringService> transactionMonitoringService) {
    super(openTelemetryModule, openTelemetryConfiguration, transactionMonitoringService);
    this.reflectorUtils = reflectorUtils;
  }

  @Override
  protected String getMessage(Object invokedObject, String methodName, Object[] paramValues) {
    // String.valueOf turns a null message into the text "null" rather than null, so such a record
    // is still pushed, with "null" as its message. An array shorter than three elements throws
    // ArrayIndexOutOfBoundsException.
    return String.valueOf(paramValues[2]); // Message object param
  }

  @Override
  protected Throwable getThrowable(Object invokedObject, String methodName, Object[] paramValues) {
    // A null slot yields a null throwable; a non-Throwable value makes the cast throw
    // ClassCastException.
    return (Throwable) paramValues[3]; // Throwable param
  }

  @Override
  protected String getLogLevel(Object invokedObject, String methodName, Object[] paramValues) {
    // The level comes from toString on the object at index 1, or is null when that slot is null.
    return reflectorUtils.getLogLevelString(paramValues[1]); // Level object
  }

  @Override
  protected String getInterceptorName() {
    return INTERCEPTOR;
  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESC;
  }

  public int getInterceptorId() {
    return ID;
  }

}
