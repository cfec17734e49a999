package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry read and write the headers of the Netty 3 HttpRequest carried by an upstream MessageEvent (getMessage()) by reflection.
 */
public class NettyOrderedUpstreamMessageEventPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyOrderedUpstreamMessageEventPropagator");

    private final Object request;

    public NettyOrderedUpstreamMessageEventPropagator(Object request) {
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
        try {
            Object message = ReflectionUtility.invokeMethod(carrier, "getMessage");
            if (message != null) {
                ReflectionUtility.invokeMethod(message, "setHeader", new Class[]{String.class, Object.class}, new Object[]{key, value});
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to set header " + key, e);
            }
        }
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
            Object message = ReflectionUtility.invokeMethod(carrier, "getMessage");
            Object value = message == null ? null : ReflectionUtility.invokeMethod(message, "getHeader", new Class[]{String.class}, new Object[]{key});
            return value == null ? null : String.valueOf(value);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get header " + key, e);
            }
            return null;
        }
    }
}
