package com.fenvetra.ee.agent.appagent.services.retransformation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassHierarchyResolver;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IRuleMatchListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Repairs the instrumentation that the rules asking for it (TransformationRule.isTrackMatches)
 * missed. A class is matched by its ancestors and interfaces, which the engine reads from class
 * files when the class loads; when those cannot be read then (a class loader that does not serve
 * its class files), the class loads unchanged. The fixer compares the loaded classes, as the JVM
 * knows them, with the classes the engine did rewrite for these rules, and retransforms the ones
 * that were missed. Rules marked with setBCIFixerExclude are left out. As a service it does so once
 * all services have started (and so applied their rules), and again when the agent is hot-enabled.
 */
@Singleton
public class BCIFixerService implements IAgentService, IRuleMatchListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCIFixerService");

    private final BCIEngineService bciEngine;
    /**
     * The classes rewritten per tracked rule, by class loader (weakly) and class name.
     */
    private final Map<TransformationRule, Map<ClassLoader, Set<String>>> rewritten =
            new ConcurrentHashMap<TransformationRule, Map<ClassLoader, Set<String>>>();
    /**
     * Boot-loader classes have a null loader, which cannot be a weak key. They are kept by
     * interceptor class name and class name instead of under the rule.
     */
    private final Set<String> rewrittenByBootLoader = ConcurrentHashMap.newKeySet();

    @Inject
    public BCIFixerService(BCIEngineService bciEngine) {
        this.bciEngine = bciEngine;
        // Registered at construction, so matches from every later class load are recorded before
        // allServicesStarted runs the first fix.
        bciEngine.geTransformationRuleEngine().addRuleMatchListener(this);
    }

    public String getName() {
        return "BCIFixerService";
    }

    public void setServiceContext(IServiceContext serviceContext) {
    }

    public void configure(IServiceConfig serviceConfig) {
    }

    public void start() {
    }

    public void allServicesStarted() {
        fixClasses();
    }

    public void stop() {
    }

    public void hotDisable() {
    }

    public void hotEnable() {
        fixClasses();
    }

    public void onRuleMatched(TransformationRule rule, String className, ClassLoader loader) {
        // The same filter fixClasses applies, so only the rules it checks are recorded.
        if (!isFixable(rule)) {
            return;
        }
        if (loader == null) {
            rewrittenByBootLoader.add(rule.getInterceptorClassName() + "|" + className);
            return;
        }
        Map<ClassLoader, Set<String>> byLoader = rewritten.get(rule);
        if (byLoader == null) {
            // Weak keys let an unloaded class loader and its names be collected.
            byLoader = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Set<String>>());
            // If two threads see the first match of a rule together, the loser adopts the winner's
            // map, so no recorded names are lost.
            Map<ClassLoader, Set<String>> raced = ((ConcurrentHashMap<TransformationRule, Map<ClassLoader, Set<String>>>) rewritten)
                    .putIfAbsent(rule, byLoader);
            if (raced != null) {
                byLoader = raced;
            }
        }
        // A synchronized map locks on itself, so this block makes get-then-put one atomic step
        // against its own methods too.
        synchronized (byLoader) {
            Set<String> names = byLoader.get(loader);
            if (names == null) {
                names = ConcurrentHashMap.newKeySet();
                byLoader.put(loader, names);
            }
            names.add(className);
        }
    }

    private static boolean isFixable(AClassTransformationRule rule) {
        return rule instanceof TransformationRule && ((TransformationRule) rule).isTrackMatches()
                && !((TransformationRule) rule).isBCIFixerExclude();
    }

    private boolean wasRewritten(TransformationRule rule, Class<?> cls) {
        ClassLoader loader = cls.getClassLoader();
        // Boot-loader classes are looked up the way onRuleMatched stores them.
        if (loader == null) {
            return rewrittenByBootLoader.contains(rule.getInterceptorClassName() + "|" + cls.getName());
        }
        Map<ClassLoader, Set<String>> byLoader = rewritten.get(rule);
        if (byLoader == null) {
            return false;
        }
        synchronized (byLoader) {
            Set<String> names = byLoader.get(loader);
            return names != null && names.contains(cls.getName());
        }
    }

    /**
     * Retransforms the loaded classes that a tracked rule matches but that were not rewritten for
     * it.
     *
     * @return the number of classes retransformed
     */
    public int fixClasses() {
        List<TransformationRule> tracked = new ArrayList<TransformationRule>();
        for (AClassTransformationRule rule : bciEngine.geTransformationRuleEngine().getTransformationRules()) {
            if (isFixable(rule)) {
                tracked.add((TransformationRule) rule);
            }
        }
        if (tracked.isEmpty()) {
            return 0;
        }
        List<Class<?>> missed = new ArrayList<Class<?>>();
        // Each candidate is matched again, now with its hierarchy read from the loaded class.
        for (Class<?> cls : bciEngine.getLoadedClassesMatching(tracked)) {
            ClassInfo info = ClassHierarchyResolver.getClassInfo(cls);
            for (TransformationRule rule : tracked) {
                if (rule.matchClass(info) && !wasRewritten(rule, cls)) {
                    missed.add(cls);
                    // One entry per class, even if several rules missed it.
                    break;
                }
            }
        }
        if (missed.isEmpty()) {
            return 0;
        }
        try {
            // All missed classes go in one call. On failure the error is reported and 0 returned.
            bciEngine.retransformLoadedClasses(missed);
            logger.info("Fixed the instrumentation of " + missed.size() + " class(es)");
            return missed.size();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".fixClasses()");
            return 0;
        }
    }
}
