package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the trace headers of an inbound EJB call from the thread's RMI correlation holder, where
 * the remoting layer put the headers it received.
 */
public class EJBRequestPropagator implements OtelPropagator<Object> {

    @Override
    public Object getCarrier() {
        // The carrier argument is ignored by every method; the current thread's holder is always
        // the source.
        return RMICorelationHolder.getRMICorelationHolder().getOtelHeaders();
    }

    @Override
    public void set(Object carrier, String key, String value) {
        RMICorelationHolder holder = RMICorelationHolder.getRMICorelationHolder();
        Map<String, String> headers = holder.getOtelHeaders();
        // The headers are copied before the write, so the map already in the holder is not
        // changed; the holder gets a new map with the added key.
        Map<String, String> updated = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
        updated.put(key, value);
        holder.setOtelHeaders(updated);
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        Map<String, String> headers = RMICorelationHolder.getRMICorelationHolder().getOtelHeaders();
        // With no headers yet, this gives an empty key set and get gives null, rather than
        // failing.
        return headers == null ? Collections.<String>emptySet() : headers.keySet();
    }

    @Override
    public String get(Object carrier, String key) {
        Map<String, String> headers = RMICorelationHolder.getRMICorelationHolder().getOtelHeaders();
        return headers == null ? null : headers.get(key);
    }
}
