package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Watches the agent's named bounded collections: once monitoring is started, a task on the
 * agent's global scheduler checks every {@value #CHECK_PERIOD_SECONDS} seconds how full each one
 * is and warns once per collection when it holds 80% or more of its limit. Collections are held
 * weakly and forgotten once collected.
 */
public final class BoundedCollectionMonitor {

    public static final int CHECK_PERIOD_SECONDS = 60;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BoundedCollectionMonitor");
    private static final BoundedCollectionMonitor INSTANCE = new BoundedCollectionMonitor();

    /** Told about each named limit when its first collection registers. */
    public interface RegistrationListener {
        void limitRegistered(String serviceName, String propertyName);
    }

    private final ConcurrentLinkedQueue<Watched> watched = new ConcurrentLinkedQueue<Watched>();
    private final java.util.Set<String> knownLimits = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private volatile RegistrationListener registrationListener;
    private volatile IAgentScheduledFuture<?> future;

    private BoundedCollectionMonitor() {
    }

    public static BoundedCollectionMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a collection or map with a named limit to the watch list.
     */
    public void register(Object collection, BoundsEnforcer bounds) {
        // Collections without a property name are never watched and never reported to the
        // listener.
        if (bounds.getPropertyName() == null) {
            return;
        }
        // Adding to the watch list before reading the listener means a listener set at the same
        // time still finds this entry when it replays the list.
        watched.add(new Watched(collection, bounds));
        RegistrationListener listener = registrationListener;
        // The listener is told only the first time a service/property pair registers. A null
        // service name becomes the text "null" in the key.
        if (knownLimits.add(key(bounds.getServiceName(), bounds.getPropertyName())) && listener != null) {
            listener.limitRegistered(bounds.getServiceName(), bounds.getPropertyName());
        }
    }

    private static String key(String serviceName, String propertyName) {
        return serviceName + "/" + propertyName;
    }

    /**
     * Sets the listener and tells it about every limit registered so far.
     */
    public void setRegistrationListener(RegistrationListener listener) {
        this.registrationListener = listener;
        // The replay dedupes names only within this call and does not consult knownLimits. The
        // listener must not be null once anything is registered.
        java.util.Set<String> told = new java.util.HashSet<String>();
        for (Watched w : watched) {
            if (told.add(key(w.bounds.getServiceName(), w.bounds.getPropertyName()))) {
                listener.limitRegistered(w.bounds.getServiceName(), w.bounds.getPropertyName());
            }
        }
    }

    /**
     * Sets a new limit on every live collection registered with these names.
     *
     * @return how many collections were changed
     */
    public int setNewUpperBound(String serviceName, String propertyName, int newUpperBound) {
        int changed = 0;
        for (Watched w : watched) {
            // Collections already collected are skipped but stay listed until the next check
            // removes them. A null serviceName matches every service with this property name, and
            // propertyName must not be null.
            if (w.collection.get() != null && propertyName.equals(w.bounds.getPropertyName())
                    && (serviceName == null || serviceName.equals(w.bounds.getServiceName()))) {
                w.bounds.setUpperBound(newUpperBound);
                // Resetting the flag lets the collection be warned about again against its new
                // limit.
                w.warned = false;
                changed++;
            }
        }
        return changed;
    }

    /**
     * Being synchronized with stopMonitoring keeps two callers from scheduling two tasks. A second
     * start while running does nothing.
     */
    public synchronized void startMonitoring(IAgentSchedulerManager schedulerManager) {
        if (future != null) {
            return;
        }
        future = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable() {
            public void run() {
                check();
            }
        }, CHECK_PERIOD_SECONDS, CHECK_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
    }

    public synchronized void stopMonitoring() {
        if (future != null) {
            // Passing false lets a check already running finish.
            future.cancel(false);
            future = null;
        }
    }

    /**
     * One round of checks.
     */
    void check() {
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            Watched w = it.next();
            Object c = w.collection.get();
            if (c == null) {
                // The queue's iterator tolerates concurrent registration, so entries of collected
                // collections can be removed here.
                it.remove();
                continue;
            }
            // Anything that is neither a Map nor a Collection counts as empty and is never warned
            // about.
            int size = c instanceof Map ? ((Map<?, ?>) c).size() : c instanceof Collection ? ((Collection<?>) c).size() : 0;
            int limit = w.bounds.getUpperBound();
            if (logger.isDebugEnabled()) {
                logger.debug("Bounded collection " + w.bounds.getServiceName() + "/" + w.bounds.getPropertyName()
                        + " holds " + size + " of " + limit);
            }
            // The test size*5 >= limit*4 means 80% or more, done in long to avoid overflow. With a
            // limit of 1000 it warns at 800. A limit of 0 or less never warns, and each collection
            // warns once until its limit is changed.
            if (!w.warned && limit > 0 && size * 5L >= limit * 4L) {
                w.warned = true;
                logger.warn("Bounded collection " + w.bounds.getServiceName() + "/" + w.bounds.getPropertyName()
                        + " holds " + size + " of its limit of " + limit);
            }
        }
    }

    private static final class Watched {
        final WeakReference<Object> collection;
        final BoundsEnforcer bounds;
        /**
         * Volatile because check runs on the scheduler thread while setNewUpperBound runs on
         * callers' threads.
         */
        volatile boolean warned;

        Watched(Object collection, BoundsEnforcer bounds) {
            this.collection = new WeakReference<Object>(collection);
            this.bounds = bounds;
        }
    }
}
