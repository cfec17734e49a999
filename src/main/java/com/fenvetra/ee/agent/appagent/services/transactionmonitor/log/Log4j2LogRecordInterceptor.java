/*
 * Adapts the base log-record interceptor to Log4j2-style logging calls by reading the level,
 * message and throwable from the intercepted method's argument array by position. The method name
 * picks between two argument layouts: for a method named "log" the level is at index 0, the
 * message object at 4 and the throwable at 5; for any other name the level is at 1, the message at
 * 3 and the throwable at 4. Log4jReflectorUtils turns the message into text through its
 * getFormattedMessage method and the level through toString. The base class decides from the
 * transaction and configuration whether a record is pushed at all.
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
public class Log4j2LogRecordInterceptor extends ALogRecordInterceptor {


  private static final String INTERCEPTOR = "Log4j2LogRecordInterceptor";

  private static final String NAME = "com.fenvetra" + INTERCEPTOR;
  private static final String DESC = "logger.Log4j2-logRecord";
  private static final int ID = FastInterceptorClassRegistry.Id.Log4j2LogRecordInterceptor.ordinal();

  private final Log4jReflectorUtils reflectorUtils;

  @Inject
  public Log4j2LogRecordInterceptor(OpenTelemetryModule openTelemetryModule,
                                    AppdOpenTelemetryConfiguration openTelemetryConfiguration,
                                    Log4jReflectorUtils reflectorUtils,
                                    Lazy<TransactionMonitoringService> transactionMonitoringService) {
    super(openTelemetryModule, openTelemetryConfiguration, transactionMonitoringService);
    this.reflectorUtils = reflectorUtils;
  }

  @Override
  protected String getMessage(Object invokedObject, String methodName, Object[] paramValues) {
    // For "log" the array must hold at least six elements, and five otherwise; a shorter array
    // makes the index read throw ArrayIndexOutOfBoundsException, which leaves onMethodBeginTracked
    // without pushing a record.
    if("log".equals(methodName)) {
      return reflectorUtils.extractMessageString(paramValues[4]); // Message object param
    }
    return reflectorUtils.extractMessageString(paramValues[3]); // Message object param
  }

  @Override
  protected Throwable getThrowable(Object invokedObject, String methodName, Object[] paramValues) {
    // A null slot gives a null throwable, which is passed on to pushLogRecord as is; a slot
    // holding anything other than a Throwable makes the cast throw ClassCastException.
    if("log".equals(methodName)) {
      return (Throwable) paramValues[5]; // Throwable object param
    }
    return (Throwable) paramValues[4]; // Throwable object param
  }

  @Override
  protected String getLogLevel(Object invokedObject, String methodName, Object[] paramValues) {
    // For example, in log(level, ...) paramValues[0] is the Level object. A null level comes back
    // as null, and isLogLevelAllowed then gets null as its argument.
    if("log".equals(methodName)) {
      return reflectorUtils.getLogLevelString(paramValues[0]); // Level object
    }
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
