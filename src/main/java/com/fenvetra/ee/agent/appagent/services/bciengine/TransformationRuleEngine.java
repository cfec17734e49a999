package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IRuleMatchListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the registered transformation rules and applies them as the class file transformer that
 * the engine registers on the agent's Instrumentation. For each class it is handed it finds the
 * rules whose filter matches the class and rewrites the class: the other rule kinds change the class
 * as they define, and every method that interceptor rules match is rewritten once to call all their
 * interceptors (see {@link InterceptorMethodWeaver}), under a transformation id that stays the same
 * when the class is transformed again.
 * <p>
 * The JDK's packages, the engine's own bytecode library and the agent's own classes are left alone,
 * unless a system exclude override lets a class through; custom excludes keep classes out. Rules
 * whose code calls the agent's boot classes leave out the classes whose loader cannot reach them.
 */
public class TransformationRuleEngine implements ITransformationRuleEngine, ClassFileTransformer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.TransformationRuleEngine");

    /**
     * Prefixes of Java class names. The last one keeps the agent's boot classes from calling
     * themselves.
     */
    private static final String[] SYSTEM_EXCLUDES = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.objectweb.asm.",
            "com.fenvetra.ee.agent.appagent.entrypoint."};

    /**
     * Copy-on-write, so a transform running in parallel iterates a fixed snapshot. Equal rules are
     * held once.
     */
    private final Set<AClassTransformationRule> rules = new CopyOnWriteArraySet<AClassTransformationRule>();
    private final List<SystemExcludeOverride> systemExcludeOverrides = new CopyOnWriteArrayList<SystemExcludeOverride>();
    private final List<CustomExclude> customExcludes = new CopyOnWriteArrayList<CustomExclude>();
    private final List<IRuleMatchListener> matchListeners = new CopyOnWriteArrayList<IRuleMatchListener>();
    private final Map<Integer, TransformationInfo> infos = new ConcurrentHashMap<Integer, TransformationInfo>();
    /**
     * Transformation ids per loader, keyed by class, method name and descriptor. The loader keys
     * are weak. Classes of the bootstrap loader use idsOfBootClasses; both maps are guarded by the
     * lock on idsByLoader.
     */
    private final Map<ClassLoader, Map<String, Integer>> idsByLoader = new WeakHashMap<ClassLoader, Map<String, Integer>>();
    private final Map<String, Integer> idsOfBootClasses = new HashMap<String, Integer>();
    /**
     * Ids start at 1, so 0 is never a transformation id.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ClassHierarchyResolver hierarchy = new ClassHierarchyResolver();
    private final ClassLoader agentLoader = TransformationRuleEngine.class.getClassLoader();
    private final IBCIEngineMetricHolder metricHolder;
    /**
     * Set while this thread transforms. Classes loaded meanwhile on the same thread, for example
     * by reading hierarchy or logging, pass through unchanged.
     */
    private final ThreadLocal<Boolean> transforming = new ThreadLocal<Boolean>();
    private volatile IJava9Util java9Util;
    private final Map<ClassLoader, Boolean> bootVisibility = new WeakHashMap<ClassLoader, Boolean>();

    public TransformationRuleEngine(IBCIEngineMetricHolder metricHolder) {
        this.metricHolder = metricHolder;
    }

    public TransformationRuleEngine() {
        this(null);
    }

    public void registerTransformationRule(AClassTransformationRule rule) {
        if (rule != null && rules.add(rule) && logger.isDebugEnabled()) {
            logger.debug("Registered transformation rule " + rule);
        }
    }

    public void unregisterTransformationRule(AClassTransformationRule rule) {
        if (rule != null && rules.remove(rule) && logger.isDebugEnabled()) {
            logger.debug("Unregistered transformation rule " + rule);
        }
    }

    public Collection<AClassTransformationRule> getTransformationRules() {
        return Collections.unmodifiableSet(rules);
    }

    public void overrideSystemExclude(SystemExcludeOverride override) {
        if (override != null && !systemExcludeOverrides.contains(override)) {
            systemExcludeOverrides.add(override);
        }
    }

    public void addCustomExclude(CustomExclude exclude) {
        if (exclude != null && !customExcludes.contains(exclude)) {
            customExcludes.add(exclude);
        }
    }

    public TransformationInfo getTransformationInfo(int transformationId) {
        return infos.get(transformationId);
    }

    public void addRuleMatchListener(IRuleMatchListener listener) {
        // No duplicate check: a listener added twice is called twice.
        matchListeners.add(listener);
    }

    /**
     * Whether the engine leaves the class alone, whatever the rules say.
     *
     * @param className the class name in Java form
     */
    public boolean isExcluded(String className, ClassLoader loader) {
        // Custom excludes win over everything, system exclude overrides included.
        for (CustomExclude exclude : customExcludes) {
            if (exclude.matches(className)) {
                return true;
            }
        }
        // the agent's own loader defines the agent and the libraries it ships; where the agent shares
        // the application's loader, only its own packages are known as its
        boolean system = loader != null && loader == agentLoader
                && (loader != ClassLoader.getSystemClassLoader() || className.startsWith("com.fenvetra."));
        for (int i = 0; !system && i < SYSTEM_EXCLUDES.length; i++) {
            system = className.startsWith(SYSTEM_EXCLUDES[i]);
        }
        if (!system) {
            return false;
        }
        // Overrides only lift system excludes. For example, javax.servlet.Foo is excluded unless
        // an override matches it.
        for (SystemExcludeOverride override : systemExcludeOverrides) {
            if (override.matches(className)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The registered rules that would apply to this class.
     */
    public List<AClassTransformationRule> getMatchingRules(ClassInfo classInfo,
                                                           Collection<? extends AClassTransformationRule> candidates) {
        List<AClassTransformationRule> matched = new ArrayList<AClassTransformationRule>();
        for (AClassTransformationRule rule : candidates) {
            // A rule that throws counts as not matching; the remaining rules are still tried.
            try {
                if (rule.matchClass(classInfo)) {
                    matched.add(rule);
                }
            } catch (RuntimeException e) {
                logger.warn("Rule " + rule + " failed to match class " + classInfo.getClassName(), e);
            }
        }
        return matched;
    }

    /**
     * A rewritten class of a named module calls the agent, so its module is made to read the
     * agent's module.
     */
    @Override
    public byte[] transform(Module module, ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        byte[] result = transform(loader, internalName, classBeingRedefined, protectionDomain, classfileBuffer);
        IJava9Util util = java9Util;
        // Only a changed class of a named module gets the read edge. The volatile field is read
        // once, so the check and the call use the same value.
        if (result != null && module != null && module.isNamed() && util != null) {
            util.addReadsToAgent(module);
        }
        return result;
    }

    public void setJava9Util(IJava9Util java9Util) {
        this.java9Util = java9Util;
    }

    public byte[] transform(ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A null return tells the JVM the class is unchanged. Names can be null, and nested calls
        // on this thread are skipped.
        if (internalName == null || rules.isEmpty() || transforming.get() != null) {
            return null;
        }
        String className = internalName.replace('/', '.');
        if (isExcluded(className, loader)) {
            return null;
        }
        transforming.set(Boolean.TRUE);
        long start = System.nanoTime();
        try {
            if (metricHolder != null) {
                // Counts every class that passed the exclusion check, whether or not a rule
                // matches.
                metricHolder.incrementClassLoads(1);
            }
            // a class being retransformed is known to the JVM with all its ancestors; a class being
            // loaded is known only through class files
            ClassInfo classInfo = classBeingRedefined != null ? ClassHierarchyResolver.getClassInfo(classBeingRedefined)
                    : hierarchy.getClassInfo(classfileBuffer, loader);
            List<AClassTransformationRule> matched = getMatchingRules(classInfo, rules);
            if (!matched.isEmpty() && !canSeeAgentBootClasses(loader)) {
                for (Iterator<AClassTransformationRule> it = matched.iterator(); it.hasNext(); ) {
                    if (it.next().needsAgentBootClasses()) {
                        it.remove();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Class " + className + " cannot reach the agent's boot classes; its interceptor rules are left out");
                        }
                    }
                }
            }
            if (matched.isEmpty()) {
                return null;
            }
            byte[] result = rewrite(classfileBuffer, loader, className, classInfo, matched);
            if (result != null && metricHolder != null) {
                metricHolder.incrementClassTransforms(1);
                // Milliseconds, truncated: 2,500,000 ns counts as 2, and anything under 1 ms
                // counts as 0.
                metricHolder.incrementTransformTime((System.nanoTime() - start) / 1000000L);
            }
            return result;
        } catch (Throwable t) {
            // Any failure leaves the class as loaded; nothing propagates back to the JVM.
            logger.error("Could not transform class " + className + ", it is left as it was", t);
            return null;
        } finally {
            transforming.remove();
        }
    }

    /**
     * Whether classes of this loader link to the same interceptor delegator as the agent, without
     * which rewritten code would fail to run.
     */
    private boolean canSeeAgentBootClasses(ClassLoader loader) {
        Class<?> boot = BaseMethodInterceptorDelegatorBoot.class;
        // Also covers a null loader when the delegator itself was defined by the bootstrap loader.
        if (loader == boot.getClassLoader()) {
            return true;
        }
        if (loader == null) {
            return false;
        }
        synchronized (bootVisibility) {
            Boolean visible = bootVisibility.get(loader);
            if (visible != null) {
                return visible;
            }
        }
        boolean visible;
        try {
            // initialize=false avoids running static initialisers. The identity check rejects a
            // separate copy of the class defined by another loader.
            visible = Class.forName(boot.getName(), false, loader) == boot;
        } catch (Throwable t) {
            visible = false;
        }
        // The lookup runs outside the lock; concurrent lookups for one loader store the same
        // answer.
        synchronized (bootVisibility) {
            bootVisibility.put(loader, visible);
        }
        return visible;
    }

    private byte[] rewrite(byte[] bytes, final ClassLoader loader, final String className, ClassInfo classInfo,
                           List<AClassTransformationRule> matched) {
        final List<TransformationRule> interceptorRules = new ArrayList<TransformationRule>();
        List<AClassTransformationRule> otherRules = new ArrayList<AClassTransformationRule>();
        for (AClassTransformationRule rule : matched) {
            if (rule instanceof TransformationRule) {
                interceptorRules.add((TransformationRule) rule);
            } else {
                otherRules.add(rule);
            }
        }
        ClassReader reader = new ClassReader(bytes);
        final Map<String, List<AnnotationInfo>> methodAnnotations = readMethodAnnotations(reader);
        // Frames are recomputed, and the input's frames are skipped below. Common superclasses
        // come from class files rather than from ASM's default, which loads the classes.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return hierarchy.getCommonSuperClass(type1, type2, loader);
            }
        };
        ClassVisitor next = writer;
        // Wrapped in reverse, so the first matched rule is outermost and sees each event first.
        for (int i = otherRules.size() - 1; i >= 0; i--) {
            next = otherRules.get(i).wrapClassVisitor(next, classInfo);
        }
        final Set<TransformationRule> usedRules = new LinkedHashSet<TransformationRule>();
        // An array, so the anonymous visitor can update the count.
        final int[] rewrittenMethods = new int[1];
        // The interceptor weaver is outermost. Its rewritten methods pass through the other rules'
        // visitors on the way to the writer.
        ClassVisitor weaver = new ClassVisitor(Opcodes.ASM9, next) {
            private boolean isInterface;

            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                // Interfaces, static initialisers and abstract, native and bridge methods are
                // never woven. Constructors are.
                if (mv == null || interceptorRules.isEmpty() || isInterface || "<clinit>".equals(name)
                        || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE)) != 0) {
                    return mv;
                }
                // Null for methods without annotations.
                List<AnnotationInfo> annotations = methodAnnotations.get(name + desc);
                MethodInfo methodInfo = new MethodInfo(access, name, desc, annotations);
                List<TransformationRule> methodRules = new ArrayList<TransformationRule>();
                for (TransformationRule rule : interceptorRules) {
                    if (rule.matchMethod(className, methodInfo)) {
                        methodRules.add(rule);
                    }
                }
                if (methodRules.isEmpty()) {
                    return mv;
                }
                // Methods past the limit are left unchanged; methods already woven in this class
                // stay woven.
                if (rewrittenMethods[0] >= TransformationLimiterConfig.getMaxMethodsPerClass()) {
                    logger.warn("Method " + className + "." + name + desc + " not instrumented: the class reached the limit of "
                            + TransformationLimiterConfig.getMaxMethodsPerClass() + " instrumented methods");
                    return mv;
                }
                usedRules.addAll(methodRules);
                rewrittenMethods[0]++;
                int id = registerTransformation(loader, className, methodInfo, methodRules);
                return new InterceptorMethodWeaver(mv, access, name, desc, className, id);
            }
        };
        reader.accept(weaver, ClassReader.SKIP_FRAMES);
        // Returning null discards the writer's output, and the class keeps its original bytes.
        if (rewrittenMethods[0] == 0 && otherRules.isEmpty()) {
            return null;
        }
        if (metricHolder != null && rewrittenMethods[0] > 0) {
            metricHolder.incrementMethodTransforms(rewrittenMethods[0]);
        }
        for (TransformationRule rule : usedRules) {
            // Listeners hear once per rule and class, not once per method. A failing listener does
            // not stop the others.
            for (IRuleMatchListener listener : matchListeners) {
                try {
                    listener.onRuleMatched(rule, className, loader);
                } catch (RuntimeException e) {
                    logger.warn("Rule match listener failed for " + className, e);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Transformed class " + className + ": " + rewrittenMethods[0] + " method(s) call interceptors, "
                    + otherRules.size() + " other rule(s) applied");
        }
        return writer.toByteArray();
    }

    private int registerTransformation(ClassLoader loader, String className, MethodInfo methodInfo,
                                       List<TransformationRule> methodRules) {
        // Example key: com.x.Foo.bar(I)V. The same loader and key give the same id on
        // retransformation; other loaders defining that class get their own ids.
        String key = className + "." + methodInfo.getName() + methodInfo.getDesc();
        Integer id;
        synchronized (idsByLoader) {
            Map<String, Integer> ids = loader == null ? idsOfBootClasses : idsByLoader.get(loader);
            if (ids == null) {
                ids = new HashMap<String, Integer>();
                idsByLoader.put(loader, ids);
            }
            id = ids.get(key);
            if (id == null) {
                id = nextId.getAndIncrement();
                ids.put(key, id);
            }
        }
        TransformationRule[] ruleArray = methodRules.toArray(new TransformationRule[0]);
        // Replaces any earlier info for this id, so the current matching rules are what is
        // recorded.
        infos.put(id, new TransformationInfo(id, className, methodInfo, ruleArray));
        // Interceptor class names are de-duplicated; the order of the first rule naming each is
        // kept.
        Set<String> interceptors = new LinkedHashSet<String>();
        for (TransformationRule rule : ruleArray) {
            interceptors.add(rule.getInterceptorClassName());
        }
        BaseMethodInterceptorDelegatorBoot.registerTransformation(id, interceptors.toArray(new String[0]));
        return id;
    }

    private static Map<String, List<AnnotationInfo>> readMethodAnnotations(ClassReader reader) {
        final Map<String, List<AnnotationInfo>> result = new HashMap<String, List<AnnotationInfo>>();
        // A separate pass is needed because a method's annotations arrive after visitMethod, where
        // the rules need them. Both visible and invisible annotations are recorded.
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                final String key = name + desc;
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                        List<AnnotationInfo> list = result.get(key);
                        if (list == null) {
                            list = new ArrayList<AnnotationInfo>();
                            result.put(key, list);
                        }
                        list.add(new AnnotationInfo(annotationDesc));
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return result;
    }
}
