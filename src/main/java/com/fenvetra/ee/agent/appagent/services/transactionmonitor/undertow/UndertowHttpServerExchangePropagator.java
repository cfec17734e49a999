/*
 * Adapts an Undertow server exchange, held as a plain Object, to the OtelPropagator carrier
 * interface so that trace context can be read from its request headers. Reads go through
 * UndertowReflectorUtils.getHeader. Listing keys returns null, and set does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.annotation.Nullable;

public class UndertowHttpServerExchangePropagator implements OtelPropagator<Object> {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.UndertowHttpServerExchangePropagator");

  private Object undertowHttpServerExchangePropagator;

  public UndertowHttpServerExchangePropagator(Object undertowHttpServerExchangePropagator) {
    this.undertowHttpServerExchangePropagator = undertowHttpServerExchangePropagator;
  }

  @Override
  public Object getCarrier() {
    // Returns the exchange given at construction. get queries the carrier passed to it rather than
    // this stored one.
    return undertowHttpServerExchangePropagator;
  }

  @Override
  public Iterable<String> keys(Object carrier) {
    // Callers get null here, not an empty list, so any code that iterates the keys must check for
    // null first.
    return null;
  }

  @Nullable
  @Override
  public String get(@Nullable Object undertowHttpServerExchangePropagator, String key) {
    // Returns null when the header is absent or when the map lookup fails.
    return UndertowReflectorUtils.getHeader(logger, undertowHttpServerExchangePropagator, key);
  }

  @Override
  public void set(@Nullable Object carrier, String key, String value) {
  }
}
