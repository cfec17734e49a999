package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the agent's debug events to the listeners an attached debugger registered. The flags say
 * whether anyone listens to a kind of event, so the agent builds events only when someone does.
 */
public final class AgentDebugEventSender implements IAgentDebugEventSenderBase {

    /** The kinds of events a listener can register for. */
    public enum Category {
        BT_CHANNEL, LOG, METRIC, SNAPSHOT, TSS, TRANSACTION, TRANSFORMATION
    }

    /** Receives debug events. */
    public interface Listener {
        void onEvent(AgentDebugEvent event);
    }

    /**
     * Volatile so that a listener added on one thread is seen at once by the checks on other
     * threads. This class only ever sets these flags to true.
     */
    public static volatile boolean hasBTChannelListeners;
    public static volatile boolean hasLogListeners;
    public static volatile boolean hasMetricListeners;
    public static volatile boolean hasSnapshotListeners;
    public static volatile boolean hasTSSListeners;
    public static volatile boolean hasTransactionEventListeners;
    public static volatile boolean hasTransformationListeners;

    private static final AgentDebugEventSender INSTANCE = new AgentDebugEventSender();
    private static volatile IADLogger logger;

    /**
     * Copy-on-write so onEvent can iterate while listeners are being added. The same listener
     * added twice gets each event twice.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private AgentDebugEventSender() {
    }

    public static AgentDebugEventSender getInstance() {
        return INSTANCE;
    }

    /**
     * The logger every event is also written to.
     */
    public static void initLogger(IADLogger debugLogger) {
        logger = debugLogger;
    }

    /**
     * Adds a listener for the given kinds of events and switches their flags on.
     */
    public void addListener(Listener listener, Category... categories) {
        listeners.add(listener);
        // Categories only switch flags on. In onEvent every listener gets every event, whatever it
        // registered for, and a call with no categories still adds the listener.
        for (Category c : categories) {
            switch (c) {
                case BT_CHANNEL:
                    hasBTChannelListeners = true;
                    break;
                case LOG:
                    hasLogListeners = true;
                    break;
                case METRIC:
                    hasMetricListeners = true;
                    break;
                case SNAPSHOT:
                    hasSnapshotListeners = true;
                    break;
                case TSS:
                    hasTSSListeners = true;
                    break;
                case TRANSACTION:
                    hasTransactionEventListeners = true;
                    break;
                // Only TRANSFORMATION reaches this branch. A new category needs its own case, or
                // it would turn on this flag.
                default:
                    hasTransformationListeners = true;
                    break;
            }
        }
    }

    @Override
    public void onEvent(AgentDebugEvent event) {
        // Read once so that a concurrent initLogger cannot change the logger between the check and
        // the calls.
        IADLogger l = logger;
        if (l != null && l.isDebugEnabled()) {
            l.debug(event.toString());
        }
        for (Listener listener : listeners) {
            // A failing listener is logged and skipped, and the rest still get the event. Errors
            // are not caught. With no logger set, failures pass silently.
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                if (l != null) {
                    l.warn("Debug listener failed", e);
                }
            }
        }
    }

    /**
     * There is no flag check here; callers check first, as the proxy does.
     */
    private void send(String type, String name, Object value) {
        onEvent(new MetricEvent(type, name, value));
    }

    public void sendMetricRegistrationEvent(Object unregisteredMetrics) {
        send("metric_registration", "metrics", unregisteredMetrics);
    }

    public void sendMetricRegistrationFailedEvent(Object unregisteredMetrics) {
        send("metric_registration_failed", "metrics", unregisteredMetrics);
    }

    public void sendInvalidMetricsEvent(Object invalidMetricNames) {
        send("metric_invalid", "names", invalidMetricNames);
    }

    public void sendRegisteredMetricsEvent(Object registeredMetrics, Object metricIds) {
        onEvent(new MetricEvent("metric_registered", "metrics", registeredMetrics).with("ids", metricIds));
    }

    public void sendMetricSendEvent(Object metrics) {
        send("metric_send", "metrics", metrics);
    }

    public void sendMetricSendFailureEvent(Object metrics) {
        send("metric_send_failed", "metrics", metrics);
    }

    public void sendMetricDebugEventDropped(Object metrics) {
        send("metric_dropped", "metrics", metrics);
    }

    private static final class MetricEvent extends AgentDebugEvent {
        MetricEvent(String type, String name, Object value) {
            super(type);
            put(name, value);
        }

        MetricEvent with(String name, Object value) {
            put(name, value);
            return this;
        }
    }
}
