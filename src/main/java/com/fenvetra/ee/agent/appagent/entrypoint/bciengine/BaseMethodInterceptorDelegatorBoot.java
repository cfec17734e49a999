package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What instrumented code calls. The engine gives every rewritten method a transformation id and
 * registers here the interceptor classes that the matching rules name; the rewritten method calls
 * {@link #onMethodBegin} at entry and {@link #onMethodEnd} at exit with that id, and the calls are
 * passed on to the interceptor instances bound for those classes (by instance in
 * {@link FastInterceptorClassRegistryBoot}, else by class in {@link InterceptorClassRegistryBoot}).
 * <p>
 * An interceptor that runs instrumented code itself does not re-enter the interceptors on the same
 * thread. All interceptor calls can be switched off with {@link #disable()}.
 */
public class BaseMethodInterceptorDelegatorBoot {

    /**
     * Volatile, so disable() on any thread stops new entries at once. Calls already begun still
     * reach onMethodEnd, which does not check the flag.
     */
    private static volatile boolean disabled = false;
    private static volatile IAgentBootLogger logger;

    private static final ConcurrentHashMap<Integer, Transformation> TRANSFORMATIONS =
            new ConcurrentHashMap<Integer, Transformation>();

    /**
     * A per-thread reentry guard, held as a one-element array so it can be flipped in place. While
     * it is set, begin and end return at once, so instrumented code run by an interceptor is not
     * intercepted again.
     */
    private static final ThreadLocal<boolean[]> IN_INTERCEPTOR = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };

    /**
     * Counts the changes of the interceptor bindings, so resolved interceptors are looked up again
     * after a change.
     */
    private static final AtomicInteger BINDINGS_VERSION = new AtomicInteger();

    /**
     * The interceptors of one rewritten method, resolved from their class names; kept while all
     * are bound and the bindings do not change.
     */
    private static final class Transformation {
        private final String[] interceptorClassNames;
        private volatile AMethodInterceptor[] resolved;
        private volatile int resolvedVersion;

        Transformation(String[] interceptorClassNames) {
            this.interceptorClassNames = interceptorClassNames;
        }

        AMethodInterceptor[] getInterceptors() {
            // The version is read before resolving. A binding change during the loop raises the
            // counter, so the stored result is stale on the next call and does not hide the
            // change.
            int version = BINDINGS_VERSION.get();
            AMethodInterceptor[] result = resolved;
            if (result != null && resolvedVersion == version) {
                return result;
            }
            result = new AMethodInterceptor[interceptorClassNames.length];
            boolean complete = true;
            for (int i = 0; i < interceptorClassNames.length; i++) {
                result[i] = findInterceptor(interceptorClassNames[i]);
                complete &= result[i] != null;
            }
            sortByPriority(result);
            // An incomplete set is returned but not cached, so unbound classes are looked up again
            // on each call until all of them are bound.
            if (complete) {
                resolvedVersion = version;
                resolved = result;
            }
            return result;
        }
    }

    /**
     * Sorts the interceptors of one method by falling priority, keeping the rule order among
     * equals; unbound entries go last.
     */
    static void sortByPriority(AMethodInterceptor[] interceptors) {
        // Insertion sort is stable. Together with the strict comparison in comesBefore, it keeps
        // equals in rule order.
        for (int i = 1; i < interceptors.length; i++) {
            AMethodInterceptor current = interceptors[i];
            int j = i - 1;
            while (j >= 0 && comesBefore(current, interceptors[j])) {
                interceptors[j + 1] = interceptors[j];
                j--;
            }
            interceptors[j + 1] = current;
        }
    }

    private static boolean comesBefore(AMethodInterceptor a, AMethodInterceptor b) {
        // A null never moves ahead, and any bound interceptor moves ahead of a null, so unbound
        // entries sink to the end.
        if (a == null) {
            return false;
        }
        return b == null || a.getPriority() > b.getPriority();
    }

    /**
     * Called by the registries whenever an interceptor is bound or unbound.
     */
    static void bindingsChanged() {
        BINDINGS_VERSION.incrementAndGet();
    }

    protected BaseMethodInterceptorDelegatorBoot() {
    }

    public static void setLogger(IAgentBootLogger bootLogger) {
        logger = bootLogger;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static void disable() {
        disabled = true;
    }

    public static void enable() {
        disabled = false;
    }

    /**
     * Registers the interceptor classes called by the method rewritten under this id; registering
     * the id again replaces them.
     */
    public static void registerTransformation(int transformationId, String[] interceptorClassNames) {
        // The array is cloned, so later changes to the caller's array cannot alter the
        // registration. The new Transformation also drops any cached resolution for the id.
        TRANSFORMATIONS.put(transformationId, new Transformation(interceptorClassNames.clone()));
    }

    /**
     * The bound instance for an interceptor class: a fast interceptor bound by instance wins over
     * a class bound by name.
     */
    public static AMethodInterceptor findInterceptor(String interceptorClassName) {
        AMethodInterceptor interceptor = FastInterceptorClassRegistryBoot.getFastInterceptorInstance(interceptorClassName);
        if (interceptor == null) {
            interceptor = InterceptorClassRegistryBoot.getInterceptor(interceptorClassName);
        }
        return interceptor;
    }

    /**
     * Called at the entry of a rewritten method.
     *
     * @return the state of the call, handed back to onMethodEnd: one entry per interceptor, or null
     * when no interceptor was called
     */
    public static Object onMethodBegin(int transformationId, Object invokedObject, String className,
                                       String methodName, Object[] paramValues) {
        // The null returned here makes the matching onMethodEnd do nothing.
        if (disabled) {
            return null;
        }
        Transformation transformation = TRANSFORMATIONS.get(transformationId);
        // An id that was never registered gives null, and the method runs without interceptors.
        if (transformation == null) {
            return null;
        }
        boolean[] inInterceptor = IN_INTERCEPTOR.get();
        // On reentry the null return makes the matching exit skip as well, so the guard's begin
        // and end stay paired.
        if (inInterceptor[0]) {
            return null;
        }
        inInterceptor[0] = true;
        try {
            AMethodInterceptor[] interceptors = transformation.getInterceptors();
            // The states stay aligned by index with the interceptors. A slot left null, for an
            // unbound or failed interceptor, is skipped at exit.
            Object[] states = new Object[interceptors.length];
            for (int i = 0; i < interceptors.length; i++) {
                AMethodInterceptor interceptor = interceptors[i];
                if (interceptor == null) {
                    continue;
                }
                try {
                    Object[] params = interceptor.shouldPassParamsToOnMethodBegin() ? paramValues : null;
                    // The state is stored only when onMethodBegin returns normally, so an
                    // interceptor that throws at entry is not called at exit.
                    states[i] = new CallState(interceptor,
                            interceptor.onMethodBegin(invokedObject, className, methodName, params, transformationId));
                } catch (Throwable t) {
                    // Throwable, errors included, is caught, so one interceptor's failure neither
                    // reaches the application nor stops the others.
                    logWarn("Interceptor " + interceptor.getClass().getName() + " failed at entry of "
                            + className + "." + methodName, t);
                }
            }
            return states;
        } finally {
            // The guard is cleared even when resolving or sorting throws; otherwise this thread
            // would skip every later interception.
            inInterceptor[0] = false;
        }
    }

    /**
     * Called at every exit of a rewritten method, with the thrown exception (then returnValue is
     * null) or the return value (boxed; null for void methods).
     */
    public static void onMethodEnd(Object state, int transformationId, Object invokedObject, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue) {
        // This covers the null from onMethodBegin (disabled, unknown id or reentry) and any state
        // of another type.
        if (!(state instanceof Object[])) {
            return;
        }
        boolean[] inInterceptor = IN_INTERCEPTOR.get();
        if (inInterceptor[0]) {
            return;
        }
        inInterceptor[0] = true;
        try {
            Object[] states = (Object[]) state;
            // the interceptors end in the reverse order of their begin
            for (int i = states.length - 1; i >= 0; i--) {
                if (!(states[i] instanceof CallState)) {
                    continue;
                }
                CallState callState = (CallState) states[i];
                AMethodInterceptor interceptor = callState.interceptor;
                try {
                    // These checks sit inside the try, so a throwing override is logged like a
                    // failing onMethodEnd.
                    if (!interceptor.shouldCallOnMethodEnd()) {
                        continue;
                    }
                    Object[] params = interceptor.shouldPassParamsToOnMethodEnd() ? paramValues : null;
                    Object ret = interceptor.shouldPassReturnValueToOnMethodEnd() ? returnValue : null;
                    interceptor.onMethodEnd(callState.state, invokedObject, className, methodName, params,
                            thrownException, ret, transformationId);
                } catch (Throwable t) {
                    logWarn("Interceptor " + interceptor.getClass().getName() + " failed at exit of "
                            + className + "." + methodName, t);
                }
            }
        } finally {
            inInterceptor[0] = false;
        }
    }

    /**
     * What a rewritten method calls at a return: the boxed return value first (null for void).
     */
    public static void onMethodReturnInstrumented(Object returnValue, Object state, int transformationId,
                                                  Object invokedObject, String className, String methodName,
                                                  Object[] paramValues) {
        // The arguments are reordered into onMethodEnd's order. A null thrownException marks a
        // normal return.
        onMethodEnd(state, transformationId, invokedObject, className, methodName, paramValues, null, returnValue);
    }

    /**
     * What a rewritten method calls when an exception ends it, before the exception is thrown on.
     */
    public static void onMethodThrowInstrumented(Throwable thrownException, Object state, int transformationId,
                                                 Object invokedObject, String className, String methodName,
                                                 Object[] paramValues) {
        onMethodEnd(state, transformationId, invokedObject, className, methodName, paramValues, thrownException, null);
    }

    /**
     * What one interceptor returned at entry.
     */
    private static final class CallState {
        private final AMethodInterceptor interceptor;
        private final Object state;

        CallState(AMethodInterceptor interceptor, Object state) {
            this.interceptor = interceptor;
            this.state = state;
        }
    }

    /**
     * Whether the object is one of the agent's own classes, by the agent's packages.
     */
    public static boolean isAgentClass(Object candidate) {
        // Only Class objects count, so an instance of an agent class gives false.
        if (!(candidate instanceof Class)) {
            return false;
        }
        String name = ((Class<?>) candidate).getName();
        // The prefix ends with a dot, so a package whose name merely starts with "agent" does not
        // match.
        return name.startsWith("com.fenvetra.ee.agent.");
    }

    static void logWarn(String msg, Throwable t) {
        // The field is read once into a local. Until setLogger runs, warnings are dropped
        // silently.
        IAgentBootLogger bootLogger = logger;
        if (bootLogger != null) {
            bootLogger.warn(msg, t);
        }
    }
}
