package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Writes the correlation and trace context headers into a RabbitMQ message's headers. The publish
 * interceptor marks the thread first; only a marked thread gets headers, so messages published
 * outside a tracked exit call are left alone. The headers object is the headers map itself or an
 * object with a getHeaders() map (the message properties). reset removes what was added and the
 * marks.
 */
@Singleton
public class RabbitMqClientHeaderInjectionHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.RabbitMqClientHeaderInjectionHelper");

    public static final String CORRELATION_HEADER = "singularityheader";
    public static final String TRACEPARENT_HEADER = "traceparent";
    public static final String TRACESTATE_HEADER = "tracestate";

    /**
     * Marks and added headers are kept per thread, so concurrent publishes on other threads
     * neither see nor clear them. initialValue makes get() never return null.
     */
    private final ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private static final class State {
        boolean correlationNeeded;
        boolean traceContextNeeded;
        /**
         * Names of the headers this helper actually wrote, so reset removes only those.
         */
        final List<String> added = new ArrayList<String>();
    }

    @Inject
    public RabbitMqClientHeaderInjectionHelper() {
    }

    public void markAsCorrelationNeededOnCurrentThread() {
        state.get().correlationNeeded = true;
    }

    public void markAsTraceContextNeededOnCurrentThread() {
        state.get().traceContextNeeded = true;
    }

    public void addCorrelationHeader(Object headersHolder, String header) {
        State s = state.get();
        // Nothing is written unless the thread was marked. A null header is skipped and leaves the
        // mark set.
        if (!s.correlationNeeded || header == null) {
            return;
        }
        if (put(headersHolder, CORRELATION_HEADER, header)) {
            s.added.add(CORRELATION_HEADER);
        }
    }

    public void addTraceContextHeaders(Object headersHolder, String traceparent, String tracestate) {
        State s = state.get();
        // tracestate is written only along with traceparent; without traceparent neither header is
        // added.
        if (!s.traceContextNeeded || traceparent == null) {
            return;
        }
        if (put(headersHolder, TRACEPARENT_HEADER, traceparent)) {
            s.added.add(TRACEPARENT_HEADER);
        }
        if (tracestate != null && put(headersHolder, TRACESTATE_HEADER, tracestate)) {
            s.added.add(TRACESTATE_HEADER);
        }
    }

    /**
     * Removes the headers added on this thread from the holder and clears the thread's marks.
     */
    public void reset(Object headersHolder) {
        State s = state.get();
        Map<String, Object> headers = headers(headersHolder);
        if (headers != null) {
            for (String key : s.added) {
                try {
                    headers.remove(key);
                } catch (UnsupportedOperationException e) {
                    // A refused removal ends the loop, and the remaining names are not tried.
                    break;
                }
            }
        }
        // Dropping the thread's State clears both marks and the list, even when the holder had no
        // map, so the next publish starts unmarked.
        state.remove();
    }

    /**
     * Returns true only when the header was written. No map or a read-only map gives false, so
     * reset has nothing recorded to remove.
     */
    private boolean put(Object headersHolder, String key, String value) {
        Map<String, Object> headers = headers(headersHolder);
        if (headers == null) {
            return false;
        }
        try {
            headers.put(key, value);
            return true;
        } catch (UnsupportedOperationException e) {
            logger.debug("RabbitMQ headers of " + headersHolder.getClass().getName() + " are read-only");
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> headers(Object headersHolder) {
        // A holder that is itself a Map is written directly. Anything else must have a
        // getHeaders() that returns a Map; otherwise null is returned and the header is skipped.
        if (headersHolder instanceof Map) {
            return (Map<String, Object>) headersHolder;
        }
        if (headersHolder == null) {
            return null;
        }
        try {
            Object headers = ReflectionUtility.invokeMethod(headersHolder, "getHeaders");
            return headers instanceof Map ? (Map<String, Object>) headers : null;
        } catch (Exception e) {
            return null;
        }
    }
}
