package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry read the headers of a Reactor Netty HttpServerRequest (requestHeaders().get) by reflection; incoming requests are only read.
 */
public class ReactorNettyHttpServerOperationPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.ReactorNettyHttpServerOperationPropagator");

    private final Object request;

    public ReactorNettyHttpServerOperationPropagator(Object request) {
        this.request = request;
    }

    @Override
    public Object getCarrier() {
        return request;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        if (carrier == null) {
            logger.debug("Carrier is null, header " + key + " not set");
            return;
        }
            // An incoming request is only read.
            logger.trace("Not setting header " + key + " on an incoming request");
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Override
    @Nullable
    public String get(@Nullable Object carrier, String key) {
        if (carrier == null) {
            return null;
        }
        try {
            Object headers = ReflectionUtility.invokeMethod(carrier, "requestHeaders");
            Object value = headers == null ? null : ReflectionUtility.invokeMethod(headers, "get", new Class[]{String.class}, new Object[]{key});
            return value == null ? null : String.valueOf(value);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get header " + key, e);
            }
            return null;
        }
    }
}
