package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.Java9Util;
import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.early.EarlyRulesComposite;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The bytecode instrumentation engine. It registers its {@link TransformationRuleEngine} as a
 * retransform-capable class file transformer on the agent's Instrumentation, so every class loaded
 * from then on passes the registered rules, and it retransforms already loaded classes when rules
 * change. While the agent is still in premain, retransformation waits until
 * {@link #pingForRetransformInPremain()} says premain is over; then the classes loaded until then
 * are retransformed for all registered rules at once.
 */
@Singleton
public class BCIEngineService implements IBCIEngineService, IAgentService {

    /**
     * Named logger, so its level can be set apart from the package.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCIEngineService");

    /**
     * Config keys. Only a value reading "true", in any case, disables the rules.
     */
    static final String DISABLE_JSON_RULES = "disable-json-rules";
    static final String DISABLE_XML_RULES = "disable-xml-rules";

    private final Instrumentation instrumentation;
    private final TransformationRuleEngine ruleEngine;
    private final IEarlyRuleApplier earlyRules;
    private final IJavaAgentBootExtension bootExtension;
    private final boolean transformerRegistered;
    private final IBCIEngineMetricHolder metricHolder;
    private volatile boolean jsonRulesDisabled;
    private volatile boolean xmlRulesDisabled;

    @Inject
    public BCIEngineService(Instrumentation instrumentation, IBCIEngineMetricHolder metricHolder) {
        this(instrumentation, metricHolder, new EarlyRulesComposite(), JavaAgentBootExtension.getInstance());
    }

    public BCIEngineService(Instrumentation instrumentation, IBCIEngineMetricHolder metricHolder,
                            IEarlyRuleApplier earlyRules, IJavaAgentBootExtension bootExtension) {
        this.instrumentation = instrumentation;
        this.metricHolder = metricHolder;
        // Everything the transformer needs is set before registerTransformer runs last, since the
        // JVM may call the transformer as soon as it is added.
        this.ruleEngine = new TransformationRuleEngine(metricHolder);
        this.ruleEngine.setJava9Util(new Java9Util(instrumentation));
        InterceptorClassRegistryBoot.setInstanceFactory(new InjectorInterceptorFactory());
        this.earlyRules = earlyRules;
        this.bootExtension = bootExtension;
        this.transformerRegistered = registerTransformer();
    }

    private boolean registerTransformer() {
        if (instrumentation == null) {
            logger.warn("No Instrumentation given; the class file transformer is not registered");
            return false;
        }
        try {
            // Registered as retransform-capable only when the JVM supports it. Otherwise the
            // engine sees classes only as they are first loaded.
            instrumentation.addTransformer(ruleEngine, instrumentation.isRetransformClassesSupported());
            return true;
        } catch (Throwable t) {
            logger.error("Could not register the class file transformer", t);
            return false;
        }
    }

    /**
     * The transformer the engine registered; also usable on its own, by a class loader that
     * transforms what it defines.
     */
    public TransformationRuleEngine getClassFileTransformer() {
        return ruleEngine;
    }

    public ITransformationRuleEngine geTransformationRuleEngine() {
        return ruleEngine;
    }

    public String getName() {
        return "BCIEngine";
    }

    public void setServiceContext(IServiceContext serviceContext) {
        // the engine needs nothing from the service context
    }

    /**
     * Reads the engine's settings and initialises the early rules.
     */
    public void configure(IServiceConfig serviceConfig) {
        Map<?, ?> properties = serviceConfig == null ? null : serviceConfig.getConfigProperties();
        if (properties != null) {
            // A missing key gives String.valueOf(null), i.e. "null", which parses as false. A null
            // config or null properties leaves both flags as they were.
            jsonRulesDisabled = Boolean.parseBoolean(String.valueOf(properties.get(DISABLE_JSON_RULES)));
            xmlRulesDisabled = Boolean.parseBoolean(String.valueOf(properties.get(DISABLE_XML_RULES)));
        }
        // Called even when serviceConfig is null.
        earlyRules.init(serviceConfig);
    }

    /**
     * Starts the early rules, which need the transformer in place before the application's classes
     * load.
     */
    public void start() {
        earlyRules.start(this);
    }

    public void allServicesStarted() {
    }

    public void stop() {
        // Only removes what was added. Classes already transformed keep their changes.
        if (transformerRegistered) {
            instrumentation.removeTransformer(ruleEngine);
        }
    }

    public void hotDisable() {
        if (metricHolder != null) {
            metricHolder.hotDisable();
        }
    }

    public void hotEnable() {
    }

    public boolean isJSONRulesDisabled() {
        return jsonRulesDisabled;
    }

    public boolean isXMLRulesDisabled() {
        return xmlRulesDisabled;
    }

    public void retransform(Collection<? extends AClassTransformationRule> rules) throws UnableToRetransformException {
        // In premain the call returns without work and without error; pingForRetransformInPremain
        // later covers every registered rule.
        if (rules == null || rules.isEmpty() || bootExtension.isInPreMain()) {
            // in premain the classes are retransformed for all rules once premain is over
            return;
        }
        retransformClasses(findLoadedClasses(rules, null));
    }

    public void retransformClassNames(String[] classNames) throws UnableToRetransformException {
        if (classNames == null || classNames.length == 0 || bootExtension.isInPreMain()) {
            return;
        }
        // Names are compared with Class.getName, e.g. "a.B$C" for a nested class.
        retransformClasses(findLoadedClasses(null, new HashSet<String>(Arrays.asList(classNames))));
    }

    public void pingForRetransformInPremain() {
        if (!bootExtension.isInPreMain()) {
            return;
        }
        // Must come before retransform, which otherwise would still see premain and return without
        // doing anything.
        bootExtension.setInPreMain(false);
        try {
            // A copy, so rules registered while the scan runs do not change the list being
            // iterated.
            retransform(new ArrayList<AClassTransformationRule>(ruleEngine.getTransformationRules()));
        } catch (UnableToRetransformException e) {
            // Failures are logged, not thrown, so ending premain never fails.
            e.sendError(logger, getClass().getSimpleName() + ".pingForRetransformInPremain()");
        }
    }

    /**
     * The loaded classes that may be retransformed and that one of the rules matches (rules
     * given) or that have one of the names (names given).
     */
    private List<Class<?>> findLoadedClasses(Collection<? extends AClassTransformationRule> rules, Set<String> names) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        // Empty when the transformer is not registered or the JVM cannot retransform, since
        // retransforming could not reach the engine.
        if (!transformerRegistered || !instrumentation.isRetransformClassesSupported()) {
            return result;
        }
        for (Class<?> cls : instrumentation.getAllLoadedClasses()) {
            try {
                // The JVM cannot retransform arrays, primitives or classes it marks unmodifiable.
                if (!instrumentation.isModifiableClass(cls) || cls.isArray() || cls.isPrimitive()) {
                    continue;
                }
                String name = cls.getName();
                // By name: rules and exclusions are not consulted.
                if (names != null) {
                    if (names.contains(name)) {
                        result.add(cls);
                    }
                    continue;
                }
                // The cheap exclusion and name checks run first, so the class hierarchy is
                // resolved only for likely matches.
                if (ruleEngine.isExcluded(name, cls.getClassLoader()) || !anyMayMatch(rules, name)) {
                    continue;
                }
                ClassInfo info = ClassHierarchyResolver.getClassInfo(cls);
                if (!ruleEngine.getMatchingRules(info, rules).isEmpty()) {
                    result.add(cls);
                }
            } catch (Throwable t) {
                // a class that cannot be inspected is not retransformed
            }
        }
        return result;
    }

    /**
     * The loaded, modifiable classes that one of the rules matches, judged by what the JVM knows
     * of the classes (their loaded ancestors and interfaces).
     */
    public List<Class<?>> getLoadedClassesMatching(Collection<? extends AClassTransformationRule> rules) {
        return findLoadedClasses(rules, null);
    }

    /**
     * Retransforms these loaded classes.
     */
    public void retransformLoadedClasses(List<Class<?>> classes) throws UnableToRetransformException {
        retransformClasses(classes);
    }

    private static boolean anyMayMatch(Collection<? extends AClassTransformationRule> rules, String className) {
        for (AClassTransformationRule rule : rules) {
            if (rule.getClassMethodFilter().mayMatchClassName(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retransforms the classes in one request; when that fails, one by one, so that one class that
     * cannot be retransformed does not keep the others as they are.
     */
    private void retransformClasses(List<Class<?>> classes) throws UnableToRetransformException {
        if (classes.isEmpty()) {
            return;
        }
        try {
            // One request for all classes first. Only if it fails are the classes tried one by
            // one.
            instrumentation.retransformClasses(classes.toArray(new Class<?>[0]));
            countRetransformed(classes.size());
            return;
        } catch (Throwable t) {
            // A single class is not retried. A link failure is only logged, any other failure
            // throws. Larger batches fall through to the per-class loop.
            if (classes.size() == 1) {
                if (failsToLink(t)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Class " + classes.get(0).getName() + " cannot be linked and is not retransformed: " + t);
                    }
                    return;
                }
                failed(Collections.<Class<?>>singletonList(classes.get(0)), t);
            }
        }
        // Classes already retransformed before a failure are counted; the loop continues past
        // failures.
        List<Class<?>> failures = new ArrayList<Class<?>>();
        Throwable firstFailure = null;
        for (Class<?> cls : classes) {
            try {
                instrumentation.retransformClasses(cls);
                countRetransformed(1);
            } catch (Throwable t) {
                if (failsToLink(t)) {
                    // e.g. a class whose dependencies are absent: it can never run, so it is left as it is
                    if (logger.isDebugEnabled()) {
                        logger.debug("Class " + cls.getName() + " cannot be linked and is not retransformed: " + t);
                    }
                    continue;
                }
                failures.add(cls);
                // All failed class names are reported, but only the first cause is kept.
                firstFailure = firstFailure == null ? t : firstFailure;
            }
        }
        if (!failures.isEmpty()) {
            failed(failures, firstFailure);
        }
    }

    /**
     * Whether retransforming failed because the JVM cannot link the class, which it reports as an
     * invalid class.
     */
    static boolean failsToLink(Throwable t) {
        // String.valueOf turns a null message into "null", so this never throws.
        return t instanceof LinkageError
                || (t instanceof InternalError && String.valueOf(t.getMessage()).contains("invalid class"));
    }

    private void countRetransformed(int count) {
        if (metricHolder != null) {
            metricHolder.incrementClassReTransformed(count);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Retransformed " + count + " class(es)");
        }
    }

    /**
     * Counts one failed request whatever the number of classes, and always throws.
     */
    private void failed(List<Class<?>> classes, Throwable cause) throws UnableToRetransformException {
        if (metricHolder != null) {
            metricHolder.incrementFailedRetransformRequests(1);
        }
        String[] names = new String[classes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = classes.get(i).getName();
        }
        throw new UnableToRetransformException("Retransformation failed", names, cause);
    }
}
