package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Applies rules through the engine the way the rule appliers do and runs classes that a class
 * loader passed through the engine's transformer.
 */
public class BCIEngineServiceTest {

    /**
     * The binary name with '$'; it must match Target, because it names both the class file
     * resource and the class the loader defines.
     */
    private static final String TARGET = "com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineServiceTest$Target";

    /** The class whose methods the rules rewrite. */
    public static class Target implements Callable<String> {
        public String greet(String name, int times) {
            return name + times;
        }

        public long fail(String why) {
            throw new IllegalStateException(why);
        }

        public String call() {
            try {
                // call() runs fail() inside itself, so one call produces two intercepted methods,
                // the inner one ending with an exception.
                return String.valueOf(fail("inner"));
            } catch (IllegalStateException e) {
                return "caught " + e.getMessage();
            }
        }
    }

    /** Records what the engine hands it. */
    public static class RecordingInterceptor extends AFastTrackedMethodInterceptor {
        /**
         * Static because the engine calls the instance bound in the registry, not one the test
         * holds; setUp clears the lists.
         */
        static final List<Object[]> begins = new ArrayList<Object[]>();
        static final List<Object[]> ends = new ArrayList<Object[]>();

        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                           Object[] paramValues, int transformationId) {
            begins.add(new Object[]{invokedObject, className, methodName, paramValues, transformationId});
            // Whatever begin returns is handed back to end as its state, e.g. "state-greet".
            return "state-" + methodName;
        }

        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Throwable thrownException, Object returnValue,
                                       int transformationId) {
            ends.add(new Object[]{state, invokedObject, methodName, paramValues, thrownException, returnValue});
        }

        @Override
        public String getName() {
            return "RecordingInterceptor";
        }
    }

    /** Records the order of its calls, with its priority. */
    public static class OrderInterceptor extends AFastTrackedMethodInterceptor {
        /**
         * Shared by OrderInterceptor and its subclass, so one list shows how the two calls
         * interleave.
         */
        static final List<String> order = new ArrayList<String>();

        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                           Object[] paramValues, int transformationId) {
            // The expected "begin 0" shows this class's inherited priority is 0.
            order.add("begin " + getPriority());
            return null;
        }

        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Throwable thrownException, Object returnValue,
                                       int transformationId) {
            order.add("end " + getPriority());
        }
    }

    /** Like a correlation interceptor, which must run before the entry point of the same method. */
    public static class HighPriorityInterceptor extends OrderInterceptor {
        @Override
        public int getPriority() {
            // Higher than OrderInterceptor's 0, so this interceptor begins first and ends last.
            return 9901;
        }
    }

    /**
     * Both lists back the Instrumentation proxy: loaded is what it reports, retransformed is what
     * it was asked to redo.
     */
    private final List<Class<?>> retransformed = new ArrayList<Class<?>>();
    private final List<Class<?>> loaded = new ArrayList<Class<?>>();
    /**
     * A one-element array, so the anonymous boot extension and the test share the premain flag.
     */
    private final boolean[] inPreMain = {false};
    private BCIEngineService engine;

    @Before
    public void setUp() {
        RecordingInterceptor.begins.clear();
        RecordingInterceptor.ends.clear();
        // Bound by class name; tearDown unbinds by that same name so the next test binds a fresh
        // instance.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RecordingInterceptor());
        engine = new BCIEngineService(instrumentation(), null, new IEarlyRuleApplier() {
            public void init(IServiceConfig serviceConfig) {
            }

            public void start(IBCIEngineService bciEngine) {
            }
        }, new IJavaAgentBootExtension() {
            public boolean isInPreMain() {
                return inPreMain[0];
            }

            public void setInPreMain(boolean value) {
                inPreMain[0] = value;
            }
        });
    }

    @After
    public void tearDown() {
        FastInterceptorClassRegistryBoot.unbindFastInterceptorInstance(RecordingInterceptor.class.getName());
    }

    @Test
    public void interceptorSeesArgumentsAndReturnValueOfMatchedMethod() throws Exception {
        RuleSetApplier applier = applier(new MatchClassNameFilter(TARGET, new String[]{"greet"}));
        applier.applyRules();

        // Each load uses a new loader, so the class is transformed again under the rules in force
        // now.
        Object target = loadThroughTransformer().getConstructor().newInstance();
        Object result = target.getClass().getMethod("greet", String.class, int.class).invoke(target, "bob", 3);

        assertEquals("bob3", result);
        assertEquals(1, RecordingInterceptor.begins.size());
        Object[] begin = RecordingInterceptor.begins.get(0);
        assertSame(target, begin[0]);
        assertEquals(TARGET, begin[1]);
        assertEquals("greet", begin[2]);
        assertArrayEquals(new Object[]{"bob", 3}, (Object[]) begin[3]);
        // The id handed to the interceptor maps back through the engine to the rewritten method.
        int transformationId = (Integer) begin[4];
        assertEquals("greet", engine.geTransformationRuleEngine().getTransformationInfo(transformationId)
                .getMethodInfo().getName());

        Object[] end = RecordingInterceptor.ends.get(0);
        assertEquals("state-greet", end[0]);
        assertSame(target, end[1]);
        // The method returned normally, so no exception is passed to end.
        assertNull(end[4]);
        assertEquals("bob3", end[5]);
    }

    @Test
    public void thrownExceptionReachesInterceptorAndCaller() throws Exception {
        // matched through the interface the class implements, read from its class file
        applier(new MatchInterfaceFilter("java.util.concurrent.Callable", new String[]{"call", "fail"})).applyRules();

        Object target = loadThroughTransformer().getConstructor().newInstance();
        assertEquals("caught inner", ((Callable<?>) target).call());
        try {
            target.getClass().getMethod("fail", String.class).invoke(target, "outer");
            fail("the exception must reach the caller");
        } catch (InvocationTargetException e) {
            assertEquals("outer", e.getCause().getMessage());
        }

        // fail(inner) ends inside call(), which then returns normally
        assertEquals(3, RecordingInterceptor.ends.size());
        // End order: the inner fail(), then call() returning normally, then the outer fail().
        Object[] innerFail = RecordingInterceptor.ends.get(0);
        assertEquals("fail", innerFail[2]);
        assertEquals("inner", ((Throwable) innerFail[4]).getMessage());
        assertEquals("caught inner", RecordingInterceptor.ends.get(1)[5]);
        assertEquals("outer", ((Throwable) RecordingInterceptor.ends.get(2)[4]).getMessage());
        // Three begins: call(), the inner fail() and the outer fail().
        assertTrue(RecordingInterceptor.begins.size() == 3);
    }

    @Test
    public void loadedClassesAreRetransformedOnceRulesComeAndPremainIsOver() throws Exception {
        // Loaded before any rule exists, so it stands for a class already loaded; the proxy
        // reports it through getAllLoadedClasses.
        loaded.add(loadThroughTransformer());
        RuleSetApplier applier = applier(new MatchClassNameFilter(TARGET, new String[]{"greet"}));

        // While in premain, applying rules must not retransform yet.
        inPreMain[0] = true;
        applier.applyRules();
        assertTrue(retransformed.isEmpty());

        // The ping runs the retransformation that was held back during premain.
        engine.pingForRetransformInPremain();
        assertEquals(loaded, retransformed);

        retransformed.clear();
        // Unapplying retransforms the same classes again to take the rules out.
        applier.unapplyRules();
        assertEquals(loaded, retransformed);
        // A class loaded after unapplying is no longer intercepted.
        Object target = loadThroughTransformer().getConstructor().newInstance();
        target.getClass().getMethod("greet", String.class, int.class).invoke(target, "x", 1);
        assertTrue(RecordingInterceptor.begins.isEmpty());
    }

    @Test
    public void interceptorsOfOneMethodBeginByFallingPriorityAndEndInReverse() throws Exception {
        OrderInterceptor.order.clear();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new OrderInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HighPriorityInterceptor());
        try {
            MatchClassNameFilter filter = new MatchClassNameFilter(TARGET, new String[]{"greet"});
            // the lower priority comes first in rule order
            new RuleSetApplier(ADLoggerFactory.getLogger("test"), engine, new RuleSet("ordered rules",
                    new java.util.LinkedHashSet<TransformationRule>(Arrays.asList(
                            new TransformationRule(filter, OrderInterceptor.class),
                            new TransformationRule(filter, HighPriorityInterceptor.class))))).applyRules();

            Object target = loadThroughTransformer().getConstructor().newInstance();
            target.getClass().getMethod("greet", String.class, int.class).invoke(target, "a", 1);

            // The high-priority interceptor begins first even though its rule comes second, and
            // the ends run in reverse order.
            assertEquals(Arrays.asList("begin 9901", "begin 0", "end 0", "end 9901"), OrderInterceptor.order);
        } finally {
            // Unbound even on failure, so later tests do not see these interceptors.
            FastInterceptorClassRegistryBoot.unbindFastInterceptorInstance(OrderInterceptor.class.getName());
            FastInterceptorClassRegistryBoot.unbindFastInterceptorInstance(HighPriorityInterceptor.class.getName());
        }
    }

    private RuleSetApplier applier(com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter filter) {
        TransformationRule rule = new TransformationRule(filter, RecordingInterceptor.class);
        return new RuleSetApplier(ADLoggerFactory.getLogger("test"), engine,
                new RuleSet("test rules", Collections.singleton(rule)));
    }

    private Class<?> loadThroughTransformer() throws Exception {
        return loadThroughTransformer(engine.getClassFileTransformer(), TARGET);
    }

    /**
     * Defines the class in a loader of its own, from the bytes the transformer makes of its class
     * file.
     */
    static Class<?> loadThroughTransformer(ClassFileTransformer transformer, String className) throws Exception {
        return defineThroughTransformer(transformer, className, readClassFile(className));
    }

    /**
     * Defines a class from these bytes, as the transformer makes them, in a loader of its own.
     */
    static Class<?> defineThroughTransformer(ClassFileTransformer transformer, String className, byte[] bytes)
            throws Exception {
        return new TransformingLoader(transformer, className, bytes).loadClass(className);
    }

    private static final class TransformingLoader extends ClassLoader {
        private final ClassFileTransformer transformer;
        private final String className;
        private final byte[] bytes;

        TransformingLoader(ClassFileTransformer transformer, String className, byte[] bytes) {
            // The test's loader is the parent, so every class except the target resolves to the
            // same Class objects the test code uses.
            super(BCIEngineServiceTest.class.getClassLoader());
            this.transformer = transformer;
            this.className = className;
            this.bytes = bytes;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only the target is defined here; loading it parent-first would return the
            // untransformed copy.
            if (!className.equals(name)) {
                return super.loadClass(name, resolve);
            }
            // A second request returns the class already defined, because defining the same name
            // twice in one loader throws LinkageError.
            Class<?> c = findLoadedClass(name);
            if (c != null) {
                return c;
            }
            try {
                // Transformers receive the internal name with '/'; a null class being redefined
                // marks a first load.
                byte[] transformed = transformer.transform(this, name.replace('.', '/'), null, null, bytes);
                // A null result from the transformer means the bytes are left unchanged.
                byte[] b = transformed != null ? transformed : bytes;
                return defineClass(name, b, 0, b.length);
            } catch (Exception e) {
                // loadClass can only throw ClassNotFoundException, so transformer failures are
                // wrapped in one.
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    private static byte[] readClassFile(String name) throws Exception {
        // Reads the class file as a resource, e.g. .../BCIEngineServiceTest$Target.class.
        InputStream in = BCIEngineServiceTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * An Instrumentation that can retransform: it reports the classes in {@link #loaded} and
     * records the classes it is asked to retransform.
     */
    private Instrumentation instrumentation() {
        // Any method not handled below returns null.
        return (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Instrumentation.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        // Everything is reported as retransformable, so the engine takes its
                        // retransformation path.
                        if (name.equals("isRetransformClassesSupported") || name.equals("isModifiableClass")) {
                            return true;
                        }
                        if (name.equals("getAllLoadedClasses")) {
                            return loaded.toArray(new Class<?>[0]);
                        }
                        if (name.equals("retransformClasses")) {
                            // Records the classes instead of retransforming them.
                            retransformed.addAll(Arrays.asList((Class<?>[]) args[0]));
                        }
                        return null;
                    }
                });
    }
}
