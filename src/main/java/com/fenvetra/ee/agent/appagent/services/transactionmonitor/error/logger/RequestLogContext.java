/*
 * Holds three boolean flags for one request, all false when created and after reset().
 * SLF4JLoggerInterceptor sets needSlf4jFallback when a logging call begins and resets the whole
 * context after reporting it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public class RequestLogContext {

  private boolean captured = false;

  private boolean errorMarker = false;

  private boolean needSlf4jFallback = false;

  public void reset() {
    captured = false;
    errorMarker = false;
    needSlf4jFallback = false;
  }

  public boolean isCaptured() {
    return captured;
  }

  public void setCaptured(boolean captured) {
    this.captured = captured;
  }

  public boolean isErrorMarker() {
    return errorMarker;
  }

  public void setErrorMarker(boolean errorMarker) {
    this.errorMarker = errorMarker;
  }

  public boolean isNeedSlf4jFallback() {
    return needSlf4jFallback;
  }

  public void setNeedSlf4jFallback(boolean needSlf4jFallback) {
    this.needSlf4jFallback = needSlf4jFallback;
  }
}
