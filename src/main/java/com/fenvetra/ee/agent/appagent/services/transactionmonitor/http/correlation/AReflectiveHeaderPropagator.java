package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry read and write the headers of a request by reflection; each subclass names
 * the accessors. A failed reflective call is logged (once) and the header is skipped.
 */
public abstract class AReflectiveHeaderPropagator implements OtelPropagator<Object> {
    private final IADLogger logger;
    private final Object request;

    protected AReflectiveHeaderPropagator(IADLogger logger, Object request) {
        this.logger = logger;
        this.request = request;
    }

    /**
     * Sets the header on the non-null carrier.
     */
    protected abstract void setHeader(Object carrier, String key, String value) throws ReflectionException;

    /**
     * The value of the header on the non-null carrier, or null.
     */
    protected abstract Object getHeader(Object carrier, String key) throws ReflectionException;

    @Override
    public Object getCarrier() {
        // Always the request given at construction, whatever the call.
        return request;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // A null carrier is logged and the header skipped, not thrown.
        if (carrier == null) {
            logger.debug("Carrier is null, header " + key + " not set");
            return;
        }
        try {
            setHeader(carrier, key, value);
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
            Object value = getHeader(carrier, key);
            // Non-String header values are converted, e.g. an Integer 5 becomes "5".
            return value == null ? null : String.valueOf(value);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get header " + key, e);
            }
            // A failed read gives null, the same as an absent header.
            return null;
        }
    }
}
