/*
 * Adapts a Netty-based async HTTP request object to OpenTelemetry propagation, exposing the
 * wrapped request as the carrier. set writes headers through NingReflector, and get reads them
 * back through two reflective calls, returning null when the carrier is null or reflection fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.annotation.Nullable;

public class NettyAsyncHttpDefaultRequestPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyAsyncHttpDefaultRequestPropagator");

    private final Object nettyAsyncHttpDefaultRequest;
    public NettyAsyncHttpDefaultRequestPropagator(Object nettyAsyncHttpDefaultRequest) {
        this.nettyAsyncHttpDefaultRequest = nettyAsyncHttpDefaultRequest;
    }
    
    @Override
    public Object getCarrier() {
        return nettyAsyncHttpDefaultRequest;
    }

    @Override
    public void set(Object nettyAsyncHttpDefaultRequest, String key, String value) {
        // A null carrier is logged and ignored instead of being handed to the reflector.
        if(nettyAsyncHttpDefaultRequest != null){
            NingReflector.addHeader(logger, nettyAsyncHttpDefaultRequest, key, value);
        }else{
            logger.debug("Request object null, check if providing correct request object to the propagator");
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Nullable
    @Override
    public String get(@Nullable Object nettyDefaultFullHttpRequest, String key) {
        Object result = null;
        if (nettyDefaultFullHttpRequest != null) {
            try {
                Class[] paramClz = Types.STRING_CLASS_ARRAY;
                Object[] params = new Object[] {key};
                // The header is read in two steps: getHeaders() on the request, then get(String)
                // with the key on the returned headers object.
                result = ReflectionUtility.invokeMethod(nettyDefaultFullHttpRequest, "getHeaders");
                result = ReflectionUtility.invokeMethod(result, "get", paramClz, params);
            } catch (ReflectionException e) {
                // Exceptions flagged as cached skip the debug log; in either case the header is
                // treated as missing.
                if (!e.isCached()) {
                    logger.debug("Unable to get header due to " + e);
                }
                result = null;
            }
        }
        // Any non-null value, whatever its type, is returned through String.valueOf.
        if (result == null) {
            return null;

        } else {
            return String.valueOf(result);
        }
    }
}
