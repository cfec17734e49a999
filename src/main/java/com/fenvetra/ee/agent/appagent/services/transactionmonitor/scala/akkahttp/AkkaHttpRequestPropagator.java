/*
 * Lets a propagation API write context headers into an akka-http request: set passes each key and
 * value to decorateHeader, which appends a header to the carrier. keys and get return null, so
 * nothing is read back from a request here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AkkaHttpRequestPropagator implements OtelPropagator<Object> {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.AkkaHttpRequestPropagator");
    private final Object akkaHttpRequestObject;
    private final AkkaHttpReflectorUtils akkaHttpReflectorUtils;

    public AkkaHttpRequestPropagator(Object akkaHttpRequestObject, AkkaHttpReflectorUtils akkaHttpReflectorUtils) {
        this.akkaHttpRequestObject = akkaHttpRequestObject;
        this.akkaHttpReflectorUtils = akkaHttpReflectorUtils;
    }

    @Override
    public Object getCarrier() {
        return akkaHttpRequestObject;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Override
    public String get(Object carrier, String key) {
        return null;
    }

    /**
     * Writes to the carrier argument, not the stored request; decorateHeader logs failures and
     * never throws them.
     */
    @Override
    public void set(Object carrier, String key, String value) {
        akkaHttpReflectorUtils.decorateHeader(logger, carrier, key, value);
    }
}
