package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IRuleMatchListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Collects, per dynamic property, the classes that the engine rewrote for a rule carrying that
 * property (TransformationRule.setDynamicProperty), and hands the newly found ones to the
 * listeners of the property, which then add rules of their own for exactly those classes. The
 * listeners are called on a thread of their own, never inside the class file transformer, since
 * they retransform classes.
 */
@Singleton
public class DynamicRulesManager implements IRuleMatchListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DynamicRulesManager");

    private final Map<String, List<IInstrumentationPropertyListener>> listeners =
            new ConcurrentHashMap<String, List<IInstrumentationPropertyListener>>();
    private final Map<String, Set<String>> classNames = new ConcurrentHashMap<String, Set<String>>();
    /**
     * A single daemon thread: notifications run one at a time in the order queued, and the thread
     * never keeps the JVM from exiting.
     */
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AD-DynamicRulesManager");
            t.setDaemon(true);
            return t;
        }
    });

    @Inject
    public DynamicRulesManager(IBCIEngineService bciEngine) {
        // From here on, every rule match of the engine reaches onRuleMatched, including matches
        // that arrive before any listener is added.
        bciEngine.geTransformationRuleEngine().addRuleMatchListener(this);
    }

    /**
     * Adds a listener for a property. It is told at once of the classes already found under the
     * property, then of each class found later.
     */
    public void addListener(String propertyName, IInstrumentationPropertyListener listener) {
        List<IInstrumentationPropertyListener> list = listeners.get(propertyName);
        if (list == null) {
            // Copy-on-write lets the notifier thread iterate the list while listeners are still
            // being added.
            list = new CopyOnWriteArrayList<IInstrumentationPropertyListener>();
            // putIfAbsent keeps exactly one list per property when two threads add the first
            // listener at once. The losing thread adds to the winner's list.
            List<IInstrumentationPropertyListener> raced =
                    ((ConcurrentHashMap<String, List<IInstrumentationPropertyListener>>) listeners).putIfAbsent(propertyName, list);
            if (raced != null) {
                list = raced;
            }
        }
        list.add(listener);
        // Known names are read only after the listener is in the list. A class found in between
        // may reach the listener twice, once from here and once from addClassNames, but it is
        // never missed.
        Set<String> known = getClassNames(propertyName);
        if (!known.isEmpty()) {
            notifyLater(Collections.singletonList(listener), propertyName, known);
        }
    }

    /**
     * The classes found so far under a property.
     */
    public Set<String> getClassNames(String propertyName) {
        Set<String> names = classNames.get(propertyName);
        // A copy, so callers hold a snapshot that later additions do not change.
        return names == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<String>(names));
    }

    public void onRuleMatched(TransformationRule rule, String className, ClassLoader loader) {
        String property = rule.getDynamicProperty();
        // Matches of rules without a dynamic property are ignored.
        if (property != null) {
            addClassNames(property, Collections.singleton(className));
        }
    }

    /**
     * Adds classes under a property (found by the engine, or named by configuration); the
     * listeners hear of the ones not known before.
     */
    public void addClassNames(String propertyName, Set<String> names) {
        Set<String> known = classNames.get(propertyName);
        if (known == null) {
            // A concurrent set, since the engine may report matches from several threads at once.
            known = ConcurrentHashMap.newKeySet();
            Set<String> raced = ((ConcurrentHashMap<String, Set<String>>) classNames).putIfAbsent(propertyName, known);
            if (raced != null) {
                known = raced;
            }
        }
        Set<String> added = new LinkedHashSet<String>();
        for (String name : names) {
            // add returns false for a name already known, so each class reaches the listeners of a
            // property at most once through this path.
            if (known.add(name)) {
                added.add(name);
            }
        }
        List<IInstrumentationPropertyListener> list = listeners.get(propertyName);
        // Names found before any listener exists are kept and delivered later by addListener.
        if (!added.isEmpty() && list != null && !list.isEmpty()) {
            notifyLater(list, propertyName, added);
        }
    }

    private void notifyLater(final List<IInstrumentationPropertyListener> targets, final String propertyName,
                             final Set<String> names) {
        notifier.execute(new Runnable() {
            public void run() {
                for (IInstrumentationPropertyListener listener : targets) {
                    notifyListener(listener, propertyName, names);
                }
            }
        });
    }

    private static void notifyListener(IInstrumentationPropertyListener listener, String propertyName, Set<String> names) {
        try {
            listener.instrumentationPropertyChanged(propertyName, names);
        } catch (Throwable t) {
            logger.error("Instrumentation property listener " + listener.getClass().getName() + " failed for "
                    + propertyName, t);
        }
    }
}
