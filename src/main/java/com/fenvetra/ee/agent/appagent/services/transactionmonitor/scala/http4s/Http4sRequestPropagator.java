package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry write headers to and read them from an http4s client request, through the http4s request reflector.
 */
public class Http4sRequestPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.Http4sRequestPropagator");

    private final Object request;
    private final Http4sRequestReflector reflector;

    public Http4sRequestPropagator(Object request, Http4sRequestReflector reflector) {
        this.request = request;
        this.reflector = reflector;
    }

    @Override
    public Object getCarrier() {
        return request;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // With a null carrier, the header is skipped and the skip is logged at debug. No exception
        // is thrown.
        if (carrier == null) {
            logger.debug("Carrier is null, header " + key + " not set");
            return;
        }
            reflector.decorateHeader(logger, carrier, key, value);
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Override
    @Nullable
    public String get(@Nullable Object carrier, String key) {
        // A null carrier reads as a missing header.
        if (carrier == null) {
            return null;
        }
            // Names are compared case-insensitively by the reflector, and the first match wins.
            return reflector.getHeader(carrier, key);
    }
}
