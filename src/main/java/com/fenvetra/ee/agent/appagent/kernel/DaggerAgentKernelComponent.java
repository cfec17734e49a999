package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.Module;
import dagger.Provides;
import dagger.Subcomponent;
import dagger.internal.DoubleCheck;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The kernel's component, wired by reflection the way Dagger would: an object comes from a
 * {@code @Provides} method of one of the modules, else from the class's {@code _Factory} (fed with
 * providers and members injectors), else from its {@code @Inject} constructor followed by its
 * {@code @Inject} fields and methods. {@code @Singleton} classes and provider methods give one
 * object per component; {@code Provider} and {@code Lazy} parameters are resolved only when asked.
 * The service component is a proxy whose accessors each return the binding of their return type.
 */
public final class DaggerAgentKernelComponent implements AgentKernelComponent {

    private final Graph graph;

    private DaggerAgentKernelComponent(Builder builder) {
        // The root level has no parent. Its modules are the agent kernel and the Java 9 module, so
        // their provider methods are checked before any factory or constructor.
        this.graph = new Graph(null, builder.agentKernel, builder.java9Module);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public EventHandler getEventHandler() {
        // Each call resolves the type again. The same object comes back only when the class is
        // @Singleton or its provider method is.
        return graph.get(EventHandler.class);
    }

    @Override
    public MetricHandler getMetricHandler() {
        return graph.get(MetricHandler.class);
    }

    @Override
    public AgentEventChannel getMetricAndEventReporter() {
        return graph.get(AgentEventChannel.class);
    }

    /**
     * The modules named by {@link ServiceComponent}'s {@code @Subcomponent}: the life cycle manager
     * given here, and an instance of each other module made with its no-argument constructor.
     */
    @Override
    public ServiceComponent getServiceComponent(LifeCycleManager lifeCycleManager) {
        List<Object> modules = new ArrayList<Object>();
        // ServiceComponent must carry @Subcomponent, because its modules() list drives what the
        // child level gets.
        Subcomponent sub = ServiceComponent.class.getAnnotation(Subcomponent.class);
        for (Class<?> moduleClass : sub.modules()) {
            // The life cycle manager passed in stands for its own module class, so that class is
            // never constructed here.
            if (moduleClass.isInstance(lifeCycleManager)) {
                modules.add(lifeCycleManager);
            } else if (!graph.hasModule(moduleClass)) {
                modules.add(Graph.newModule(moduleClass));
            }
        }
        final Graph child = new Graph(graph, modules.toArray());
        return (ServiceComponent) Proxy.newProxyInstance(ServiceComponent.class.getClassLoader(),
                new Class<?>[]{ServiceComponent.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The Object methods are answered here with identity semantics. Otherwise
                        // equals, hashCode and toString would be looked up as bindings of boolean,
                        // int and String.
                        if (method.getDeclaringClass() == Object.class) {
                            if (method.getName().equals("equals")) {
                                return proxy == args[0];
                            }
                            if (method.getName().equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            return "ServiceComponent@" + Integer.toHexString(System.identityHashCode(proxy));
                        }
                        // Any other accessor ignores its arguments and returns the binding of its
                        // generic return type. An accessor returning Provider<X> therefore gets a
                        // provider.
                        return child.get(method.getGenericReturnType());
                    }
                });
    }

    public static final class Builder {
        private AgentKernel agentKernel;
        private Java9Module java9Module;

        private Builder() {
        }

        public Builder withAgentKernel(AgentKernel agentKernel) {
            if (agentKernel == null) {
                throw new NullPointerException("agentKernel");
            }
            this.agentKernel = agentKernel;
            return this;
        }

        public Builder withJava9Module(Java9Module java9Module) {
            if (java9Module == null) {
                throw new NullPointerException("java9Module");
            }
            this.java9Module = java9Module;
            return this;
        }

        public AgentKernelComponent build() {
            if (agentKernel == null) {
                throw new IllegalStateException(AgentKernel.class.getCanonicalName() + " must be set");
            }
            if (java9Module == null) {
                throw new IllegalStateException(Java9Module.class.getCanonicalName() + " must be set");
            }
            return new DaggerAgentKernelComponent(this);
        }
    }

    /**
     * One level of the object graph: its modules' provider methods, its singletons, and the level
     * above it.
     */
    static final class Graph {
        private final Graph parent;
        private final Object[] modules;
        /**
         * Maps each provider method to the module instance it is invoked on.
         */
        private final Map<Method, Object> providerMethods = new ConcurrentHashMap<Method, Object>();
        private final Map<Class<?>, Object> singletons = new ConcurrentHashMap<Class<?>, Object>();
        /**
         * Classes under construction, per thread, so that a resolution running on another thread
         * is never mistaken for a cycle.
         */
        private final ThreadLocal<Deque<Class<?>>> creating = new ThreadLocal<Deque<Class<?>>>() {
            @Override
            protected Deque<Class<?>> initialValue() {
                return new ArrayDeque<Class<?>>();
            }
        };

        Graph(Graph parent, Object... modules) {
            this.parent = parent;
            this.modules = modules;
            for (Object module : modules) {
                // Superclasses are walked so that inherited @Provides methods count. When two
                // modules share a declaring class, the first module in the array keeps the method.
                for (Class<?> c = module.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.isAnnotationPresent(Provides.class) && !providerMethods.containsKey(m)) {
                            m.setAccessible(true);
                            providerMethods.put(m, module);
                        }
                    }
                }
            }
        }

        static Object newModule(Class<?> moduleClass) {
            if (!moduleClass.isAnnotationPresent(Module.class)) {
                throw new IllegalStateException(moduleClass + " is not a module");
            }
            try {
                Constructor<?> c = moduleClass.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Module " + moduleClass.getName() + " must be passed in or have a no-argument constructor", e);
            }
        }

        /**
         * Checks this level and every level above it.
         */
        boolean hasModule(Class<?> moduleClass) {
            for (Object m : modules) {
                if (moduleClass.isInstance(m)) {
                    return true;
                }
            }
            return parent != null && parent.hasModule(moduleClass);
        }

        private Graph root() {
            return parent == null ? this : parent.root();
        }

        <T> T get(Class<T> type) {
            return type.cast(get((Type) type));
        }

        /**
         * The object for a requested type; {@code Provider<T>}, {@code Lazy<T>} and
         * {@code MembersInjector<T>} are answered with objects that defer to the graph.
         */
        Object get(Type type) {
            // Only the first type argument is read. Any other parameterized type resolves by its
            // raw class, so List<String> is looked up as List.
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                Type raw = pt.getRawType();
                final Type arg = pt.getActualTypeArguments()[0];
                if (raw == Provider.class) {
                    return provider(arg);
                }
                if (raw == Lazy.class) {
                    // The Lazy calls the provider once, on its first get, and keeps that value.
                    return DoubleCheck.lazy(provider(arg));
                }
                if (raw == MembersInjector.class) {
                    return membersInjector(rawClass(arg));
                }
                return get(raw);
            }
            Class<?> c = rawClass(type);
            Object fromModule = fromModules(c);
            if (fromModule != NOT_FOUND) {
                return fromModule;
            }
            return justInTime(c);
        }

        /**
         * Resolves again on each get at this level, so an unscoped type yields a new object every
         * time.
         */
        private Provider<Object> provider(final Type type) {
            return new Provider<Object>() {
                @Override
                public Object get() {
                    return Graph.this.get(type);
                }
            };
        }

        /**
         * A sentinel, so that a provider method which returned null is not taken for a missing
         * binding.
         */
        private static final Object NOT_FOUND = new Object();

        /**
         * Looks for a provider method of this type here, then in the levels above; the method's
         * arguments are resolved at the level that has the module.
         */
        private Object fromModules(Class<?> type) {
            // The return type must match exactly, so a method returning a subtype does not answer
            // a request for its supertype.
            for (Map.Entry<Method, Object> e : providerMethods.entrySet()) {
                Method m = e.getKey();
                if (m.getReturnType() != type) {
                    continue;
                }
                boolean scoped = m.isAnnotationPresent(Singleton.class);
                // This fast path skips the lock. The check is repeated under the lock so that two
                // threads cannot both create the object.
                if (scoped && singletons.containsKey(type)) {
                    return singletons.get(type);
                }
                // Every level locks the root, so all creation in the tree is serialized. The lock
                // is reentrant, so nested resolution on the same thread proceeds.
                synchronized (root()) {
                    if (scoped && singletons.containsKey(type)) {
                        return singletons.get(type);
                    }
                    Object value = invoke(m, e.getValue(), resolveAll(m.getGenericParameterTypes()));
                    // A null is not cached, so a scoped method that returned null is called again
                    // on the next request.
                    if (scoped && value != null) {
                        singletons.put(type, value);
                    }
                    return value;
                }
            }
            // A parent's method has its arguments resolved at the parent level.
            return parent == null ? NOT_FOUND : parent.fromModules(type);
        }

        /**
         * A class no module provides: through its factory or constructor. Singletons live in the
         * top level so every level shares them.
         */
        private Object justInTime(Class<?> c) {
            boolean scoped = c.isAnnotationPresent(Singleton.class);
            Graph home = root();
            if (scoped) {
                Object existing = home.singletons.get(c);
                if (existing != null) {
                    return existing;
                }
            }
            // The lock is held across the whole construction, including the nested resolutions of
            // dependencies.
            synchronized (home) {
                if (scoped && home.singletons.containsKey(c)) {
                    return home.singletons.get(c);
                }
                Deque<Class<?>> stack = creating.get();
                // If A needs B and B needs A, the second request for A finds the stack [B, A] and
                // fails with "Dependency cycle: [B, A] -> A".
                if (stack.contains(c)) {
                    throw new IllegalStateException("Dependency cycle: " + stack + " -> " + c.getName());
                }
                stack.push(c);
                try {
                    Object value = create(c);
                    if (scoped) {
                        home.singletons.put(c, value);
                    }
                    return value;
                } finally {
                    // The class is popped even when creation throws, so a failed attempt is not
                    // seen as a cycle later.
                    stack.pop();
                }
            }
        }

        private Object create(Class<?> c) {
            Class<?> factory = factoryClass(c);
            if (factory != null) {
                // The factory's first public constructor is used. Its parameters resolve like any
                // request, including Provider, MembersInjector and module instances.
                Constructor<?> ctor = factory.getConstructors()[0];
                Object f = newInstance(ctor, resolveAll(ctor.getGenericParameterTypes()));
                // The factory builds the object and injects its members itself, so injectMembers
                // is not called on this path.
                return ((Provider<?>) f).get();
            }
            Constructor<?> inject = injectConstructor(c);
            if (inject == null) {
                throw new IllegalStateException("No binding for " + c.getName()
                        + ": no provider method, no factory and no @Inject constructor");
            }
            Object value = newInstance(inject, resolveAll(inject.getGenericParameterTypes()));
            injectMembers(c, value);
            return value;
        }

        /**
         * The generated factory of a class: {@code Outer_Inner_Factory} beside the outermost class.
         */
        private static Class<?> factoryClass(Class<?> c) {
            String name = c.getName();
            int dot = name.lastIndexOf('.');
            // For example, a.b.Outer$Inner gives a.b.Outer_Inner_Factory. For a class in the
            // default package, dot is -1 and the prefix is empty.
            String factoryName = name.substring(0, dot + 1) + name.substring(dot + 1).replace('$', '_') + "_Factory";
            try {
                // The factory class is loaded without running its static initializers.
                Class<?> f = Class.forName(factoryName, false, c.getClassLoader());
                return Provider.class.isAssignableFrom(f) && f.getConstructors().length > 0 ? f : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        private static Constructor<?> injectConstructor(Class<?> c) {
            // Interfaces and abstract classes have no constructor to call, so they need a provider
            // method or a factory.
            if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                return null;
            }
            // The first @Inject constructor in reflection order is used.
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                if (ctor.isAnnotationPresent(Inject.class)) {
                    ctor.setAccessible(true);
                    return ctor;
                }
            }
            return null;
        }

        private MembersInjector<Object> membersInjector(final Class<?> c) {
            return new MembersInjector<Object>() {
                @Override
                public void injectMembers(Object instance) {
                    Graph.this.injectMembers(c, instance);
                }
            };
        }

        /**
         * Sets the {@code @Inject} fields and calls the {@code @Inject} methods, superclasses first.
         */
        void injectMembers(Class<?> c, Object instance) {
            // Superclasses come first, and within each class the fields are set before the methods
            // are called. Static members are skipped.
            List<Class<?>> hierarchy = new ArrayList<Class<?>>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                hierarchy.add(k);
            }
            Collections.reverse(hierarchy);
            for (Class<?> k : hierarchy) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Inject.class) && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        try {
                            // The generic type is passed so that Provider<T>, Lazy<T> and
                            // MembersInjector<T> fields resolve as such.
                            f.set(instance, get(f.getGenericType()));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException("Cannot inject " + f, e);
                        }
                    }
                }
                for (Method m : k.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(Inject.class) && !Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        invoke(m, instance, resolveAll(m.getGenericParameterTypes()));
                    }
                }
            }
        }

        private Object[] resolveAll(Type[] types) {
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = moduleArgument(types[i]);
                // A null means the parameter is not a module held in the graph, so it is resolved
                // like any other request.
                if (args[i] == null) {
                    args[i] = get(types[i]);
                }
            }
            return args;
        }

        /**
         * A factory of a provider method takes its module itself.
         */
        private Object moduleArgument(Type type) {
            // Only a plain class carrying @Module takes a module instance. The search goes up from
            // this level.
            if (!(type instanceof Class) || !((Class<?>) type).isAnnotationPresent(Module.class)) {
                return null;
            }
            for (Graph g = this; g != null; g = g.parent) {
                for (Object m : g.modules) {
                    if (((Class<?>) type).isInstance(m)) {
                        return m;
                    }
                }
            }
            return null;
        }

        private static Class<?> rawClass(Type type) {
            if (type instanceof Class) {
                return (Class<?>) type;
            }
            if (type instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) type).getRawType();
            }
            // Type variables, wildcards and arrays cannot be resolved.
            throw new IllegalArgumentException("Cannot inject " + type);
        }

        private static Object newInstance(Constructor<?> ctor, Object[] args) {
            try {
                ctor.setAccessible(true);
                return ctor.newInstance(args);
            } catch (InvocationTargetException e) {
                // An exception thrown by the constructor reaches the caller unwrapped when it is
                // unchecked.
                throw rethrow(e.getCause());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + ctor.getDeclaringClass().getName(), e);
            }
        }

        private static Object invoke(Method m, Object target, Object[] args) {
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call " + m, e);
            }
        }

        /**
         * Unchecked exceptions are returned as they are, Errors are thrown directly, and checked
         * exceptions are wrapped. Callers write "throw rethrow(...)" so the compiler sees the path
         * end.
         */
        private static RuntimeException rethrow(Throwable t) {
            if (t instanceof RuntimeException) {
                return (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return new IllegalStateException(t);
        }
    }
}
