package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry read and write the headers of a Netty 4 HttpRequest (headers().get and headers().set) by reflection.
 */
public class NettyDefaultFullHttpRequestPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyDefaultFullHttpRequestPropagator");

    private final Object request;

    public NettyDefaultFullHttpRequestPropagator(Object request) {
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
            Object headers = ReflectionUtility.invokeMethod(carrier, "headers");
            if (headers != null) {
                ReflectionUtility.invokeMethod(headers, "set", new Class[]{String.class, Object.class}, new Object[]{key, value});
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
            Object headers = ReflectionUtility.invokeMethod(carrier, "headers");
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
