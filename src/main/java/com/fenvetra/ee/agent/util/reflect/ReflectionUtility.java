package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to application objects, used by interceptors to reach framework objects whose
 * classes the agent does not link against.
 * <p>
 * Methods are looked up by name and parameter types on the object's class and its superclasses
 * (public methods of the class first, then declared methods of any visibility); fields by name on
 * the class and its superclasses. Lookups that found nothing are remembered: asking again for the
 * same member of the same class fails at once with a {@link ReflectionException} whose
 * {@link ReflectionException#isCached()} is true, so callers log each kind of failure once. The
 * node property {@value ReflectionUtilityNodeProperty#PROPERTY} turns that memory off.
 * <p>
 * Getter chains ({@link #invokeSimpleGetterRecursiveWithString}) are dotted paths; each segment is
 * either a call with literal String arguments, "{@code get(Cookie)}", "{@code getPort()}", or a
 * name, which is tried as a no-argument method, then as "get" + Name, then as a field.
 */
public final class ReflectionUtility {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReflectionUtility");

    private static final Object MISSING = new Object();
    private static final int MAX_CACHE_SIZE_PER_CLASS = 1000;
    /**
     * Per class: lookup key -> Method, Field, or MISSING for lookups that failed. Kept in a
     * ClassValue so the cache never keeps an application class (or its loader) alive.
     */
    private static final ClassValue<ClassCache> lookupCache = new ClassValue<ClassCache>() {
        @Override
        protected ClassCache computeValue(Class<?> type) {
            return new ClassCache();
        }
    };
    /** Raised by {@link #clearCache()}; a class cache of an older generation is emptied on use. */
    private static volatile int cacheGeneration;

    private static final class ClassCache {
        final ConcurrentHashMap<String, Object> entries = new ConcurrentHashMap<String, Object>();
        volatile int generation = cacheGeneration;

        ConcurrentHashMap<String, Object> current() {
            int g = cacheGeneration;
            if (generation != g) {
                entries.clear();
                generation = g;
            }
            return entries;
        }
    }
    private static volatile boolean cacheFailures = true;

    private ReflectionUtility() {
    }

    /**
     * Takes the logger again from the factory, once the agent's logging is configured.
     */
    public static void initializeLogger() {
        logger = ADLoggerFactory.getLogger("com.fenvetra.ReflectionUtility");
    }

    // ------------------------------------------------------------------ lookup cache

    private static String lookupKey(String kind, String name, Class<?>[] types) {
        StringBuilder sb = new StringBuilder(kind).append(':').append(name).append('(');
        if (types != null) {
            for (Class<?> t : types) {
                sb.append(t == null ? "null" : t.getName()).append(',');
            }
        }
        return sb.append(')').toString();
    }

    private static Object cached(Class<?> clazz, String key) {
        return lookupCache.get(clazz).current().get(key);
    }

    private static void remember(Class<?> clazz, String key, Object found) {
        if (found == MISSING && !cacheFailures) {
            return;
        }
        ConcurrentHashMap<String, Object> entries = lookupCache.get(clazz).current();
        if (entries.size() >= MAX_CACHE_SIZE_PER_CLASS) {
            entries.clear();
        }
        entries.put(key, found);
    }

    /** Forgets all remembered lookups, found and failed. */
    public static synchronized void clearCache() {
        cacheGeneration++;
    }

    private static void makeAccessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException e) {
            // not opened to the agent; a public member may still be usable
        }
    }

    // ------------------------------------------------------------------ methods

    private static Method findMethod(Class<?> clazz, String name, Class<?>[] types, boolean declaredOnly) {
        if (!declaredOnly) {
            try {
                Method m = clazz.getMethod(name, types);
                makeAccessible(m);
                return m;
            } catch (NoSuchMethodException e) {
                // try declared methods below
            }
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                makeAccessible(m);
                return m;
            } catch (NoSuchMethodException e) {
                if (declaredOnly) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The method {@code name(types)} of {@code clazz}, public or declared on it or a superclass.
     */
    public static Method getMethodFromClass(Class<?> clazz, String name, Class<?>[] types) throws ReflectionException {
        return lookupMethod(clazz, name, types, false);
    }

    private static Method lookupMethod(Class<?> clazz, String name, Class<?>[] types, boolean declaredOnly)
            throws ReflectionException {
        if (clazz == null) {
            throw new ReflectionException("No class to find method " + name + " on");
        }
        Class<?>[] t = types == null ? Types.EMPTY_CLASS_ARRAY : types;
        String key = lookupKey(declaredOnly ? "declaredMethod" : "method", name, t);
        Object found = cached(clazz, key);
        if (found == MISSING) {
            throw new ReflectionException("Method " + name + Arrays.toString(t) + " not found on " + clazz.getName(), null, true);
        }
        if (found instanceof Method) {
            return (Method) found;
        }
        Method m = findMethod(clazz, name, t, declaredOnly);
        remember(clazz, key, m == null ? MISSING : m);
        if (m == null) {
            throw new ReflectionException("Method " + name + Arrays.toString(t) + " not found on " + clazz.getName());
        }
        return m;
    }

    private static Object invoke(Method m, Object target, Object[] args) throws ReflectionException {
        try {
            return m.invoke(target, args == null ? Types.EMPTY_OBJECT_ARRAY : args);
        } catch (InvocationTargetException e) {
            throw new ReflectionException("Method " + m.getName() + " of " + m.getDeclaringClass().getName()
                    + " threw " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot access method " + m.getName() + " of " + m.getDeclaringClass().getName(), e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException("Wrong arguments for method " + m.getName() + " of "
                    + m.getDeclaringClass().getName(), e);
        }
    }

    private static Object checkTarget(Object target, String member) throws ReflectionException {
        if (target == null) {
            throw new ReflectionException("Cannot reach " + member + " on null");
        }
        return target;
    }

    /**
     * Calls the no-argument method {@code methodName} on {@code target}.
     */
    public static Object invokeMethod(Object target, String methodName) throws ReflectionException {
        return invokeMethod(target, methodName, Types.EMPTY_CLASS_ARRAY, Types.EMPTY_OBJECT_ARRAY);
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] types, Object[] args)
            throws ReflectionException {
        checkTarget(target, methodName);
        return invoke(lookupMethod(target.getClass(), methodName, types, false), target, args);
    }

    /**
     * Calls {@code methodName} with parameter types given by class name ("java.lang.String", or a
     * primitive such as "int"), resolved through the target's class loader.
     */
    public static Object invokeMethod(Object target, String methodName, String[] typeNames, Object[] args)
            throws ReflectionException {
        checkTarget(target, methodName);
        return invokeMethod(target, methodName, classesForNames(typeNames, target.getClass().getClassLoader()), args);
    }

    private static Class<?>[] classesForNames(String[] names, ClassLoader loader) throws ReflectionException {
        if (names == null) {
            return Types.EMPTY_CLASS_ARRAY;
        }
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = classForTypeName(names[i], loader);
        }
        return types;
    }

    private static Class<?> classForTypeName(String name, ClassLoader loader) throws ReflectionException {
        try {
            return classForName(name, false, loader != null ? loader : ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ReflectionException("Parameter type " + name + " not found", e);
        }
    }

    /**
     * Calls {@code methodName(types)} as found on {@code clazz} (for example an interface of the
     * target whose implementation class is not accessible).
     */
    public static Object invokeMethodOnSpecifiedClass(Class<?> clazz, Object target, String methodName, Class<?>[] types,
                                                      Object[] args) throws ReflectionException {
        return invoke(lookupMethod(clazz, methodName, types, false), target, args);
    }

    /**
     * Calls the method declared (with any visibility) on {@code clazz} itself.
     */
    public static Object invokeDeclaredMethodOnSpecifiedClass(Class<?> clazz, Object target, String methodName,
                                                              Class<?>[] types, Object[] args) throws ReflectionException {
        return invoke(lookupMethod(clazz, methodName, types, true), target, args);
    }

    /**
     * Calls a static method of the class named {@code className}, loaded through {@code loader}.
     */
    public static Object invokeStaticMethod(String className, ClassLoader loader, String methodName, Class<?>[] types,
                                            Object[] args) throws ReflectionException {
        Class<?> clazz;
        try {
            clazz = Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException("Class " + className + " not found", e);
        }
        return invoke(lookupMethod(clazz, methodName, types, false), null, args);
    }

    /**
     * Calls the no-argument method {@code getterName} on {@code target}.
     */
    public static Object invokeSimpleGetter(Object target, String getterName) throws ReflectionException {
        return invokeMethod(target, getterName);
    }

    /**
     * Calls no-argument methods one after the other, each on the result of the one before; a null
     * result along the way ends the chain with null.
     */
    public static Object invokeSimpleGetterRecursive(Object target, String... getterNames) throws ReflectionException {
        Object current = target;
        for (String getter : getterNames) {
            if (current == null) {
                return null;
            }
            current = invokeMethod(current, getter);
        }
        return current;
    }

    /**
     * Follows a dotted getter chain (see the class comment); null when the chain cannot be
     * followed, with the failure logged at debug level.
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object target, String chain) {
        return invokeSimpleGetterRecursiveWithString(target, chain, null);
    }

    /**
     * As {@link #invokeSimpleGetterRecursiveWithString(Object, String)}; a failure also marks
     * {@code errorCheck} invalid.
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object target, String chain,
                                                               com.fenvetra.ee.util.reflect.DataGathererErrorCheck errorCheck) {
        try {
            return followChain(target, splitChain(chain));
        } catch (ReflectionException e) {
            if (errorCheck != null) {
                errorCheck.setValid(false);
            }
            if (!e.isCached() && logger.isDebugEnabled()) {
                logger.debug("Could not follow getter chain [" + chain + "] on " + getClassName(target) + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Follows a chain given as one segment per element (for example {"getDestination()",
     * "getPhysicalName()"}); null when it cannot be followed.
     */
    public static Object invokeSimpleGetterRecursiveWithStringParam(Object target, String[] chain) {
        try {
            return followChain(target, chain);
        } catch (ReflectionException e) {
            if (!e.isCached() && logger.isDebugEnabled()) {
                logger.debug("Could not follow getter chain " + Arrays.toString(chain) + " on " + getClassName(target)
                        + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Follows a dotted getter chain, logging nothing; null when it cannot be followed.
     */
    public static Object getSimpleGetterChainWithoutLogsRecursive(Object target, String chain) {
        try {
            return followChain(target, splitChain(chain));
        } catch (ReflectionException e) {
            return null;
        }
    }

    /**
     * Follows a dotted getter chain, logging nothing and catching everything the calls throw;
     * null when it cannot be followed.
     */
    public static Object getSimpleGetterChainWithoutExceptionAndLogsRecursive(Object target, String chain) {
        try {
            return followChain(target, splitChain(chain));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Splits a dotted chain at the dots outside parentheses.
     */
    static String[] splitChain(String chain) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < chain.length(); i++) {
            char c = chain.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == '.' && depth == 0) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts.toArray(new String[0]);
    }

    private static Object followChain(Object target, String[] segments) throws ReflectionException {
        Object current = target;
        for (String raw : segments) {
            String segment = raw.trim();
            if (segment.isEmpty()) {
                continue;
            }
            if (current == null) {
                return null;
            }
            current = evaluateSegment(current, segment);
        }
        return current;
    }

    private static Object evaluateSegment(Object target, String segment) throws ReflectionException {
        int open = segment.indexOf('(');
        if (open >= 0) {
            String name = segment.substring(0, open).trim();
            int close = segment.lastIndexOf(')');
            String inner = close > open ? segment.substring(open + 1, close).trim() : "";
            if (inner.isEmpty()) {
                return invokeMethod(target, name);
            }
            String[] args = inner.split(",");
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = String.class;
                values[i] = stripQuotes(args[i].trim());
            }
            try {
                return invokeMethod(target, name, types, values);
            } catch (ReflectionException e) {
                if (args.length == 1) {
                    // for example get(Object) on a map
                    return invokeMethod(target, name, Types.OBJECT_CLASS_ARRAY, values);
                }
                throw e;
            }
        }
        Class<?> clazz = target.getClass();
        Method m = findCachedMethod(clazz, segment);
        if (m == null && !segment.isEmpty()) {
            m = findCachedMethod(clazz, "get" + Character.toUpperCase(segment.charAt(0)) + segment.substring(1));
        }
        if (m != null) {
            return invoke(m, target, Types.EMPTY_OBJECT_ARRAY);
        }
        return getField(target, segment, true);
    }

    private static Method findCachedMethod(Class<?> clazz, String name) {
        try {
            return lookupMethod(clazz, name, Types.EMPTY_CLASS_ARRAY, false);
        } catch (ReflectionException e) {
            return null;
        }
    }

    private static String stripQuotes(String s) {
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Calls the no-argument method {@code methodName}; null when that fails, logged at debug
     * level.
     */
    public static Object call(ILogger log, Object target, String methodName) {
        try {
            return invokeMethod(target, methodName);
        } catch (ReflectionException e) {
            if (!e.isCached() && log != null && log.isDebugEnabled()) {
                log.debug("Could not call " + methodName + " on " + getClassName(target), e);
            }
            return null;
        }
    }

    /**
     * The method or, failing that, the field named {@code name} of the target's class; null when
     * there is neither.
     */
    public static Object getMethodOrField(Object target, String name) {
        if (target == null) {
            return null;
        }
        Method m = findCachedMethod(target.getClass(), name);
        if (m != null) {
            return m;
        }
        try {
            return getDeclaredField(target.getClass(), name, true);
        } catch (ReflectionException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ fields

    /**
     * The field {@code name} declared on {@code clazz} or, with {@code searchSuperClasses}, on one
     * of its superclasses; made accessible.
     */
    public static Field getDeclaredField(Class<?> clazz, String name, boolean searchSuperClasses) throws ReflectionException {
        if (clazz == null) {
            throw new ReflectionException("No class to find field " + name + " on");
        }
        String key = lookupKey(searchSuperClasses ? "field" : "declaredField", name, null);
        Object found = cached(clazz, key);
        if (found == MISSING) {
            throw new ReflectionException("Field " + name + " not found on " + clazz.getName(), null, true);
        }
        if (found instanceof Field) {
            return (Field) found;
        }
        Field field = null;
        for (Class<?> c = clazz; c != null && field == null; c = searchSuperClasses ? c.getSuperclass() : null) {
            try {
                field = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // keep looking
            }
        }
        remember(clazz, key, field == null ? MISSING : field);
        if (field == null) {
            throw new ReflectionException("Field " + name + " not found on " + clazz.getName());
        }
        makeAccessible(field);
        return field;
    }

    public static Object getValueFromField(Field field, Object target) throws ReflectionException {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot read field " + field.getName(), e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException("Field " + field.getName() + " is not a field of " + getClassName(target), e);
        }
    }

    /**
     * The value of the field {@code name} of {@code target}, looked up on its class and
     * superclasses.
     */
    public static Object getField(Object target, String name) throws ReflectionException {
        return getField(target, name, true);
    }

    /**
     * The value of the field {@code name} of {@code target}; {@code searchSuperClasses} also looks
     * at the superclasses of its class.
     */
    public static Object getField(Object target, String name, boolean searchSuperClasses) throws ReflectionException {
        checkTarget(target, name);
        return getValueFromField(getDeclaredField(target.getClass(), name, searchSuperClasses), target);
    }

    /**
     * The value of the field {@code name} of {@code target}; null when it cannot be read, logged at
     * debug level.
     */
    public static Object getField(ILogger log, Object target, String name) {
        try {
            return getField(target, name, true);
        } catch (ReflectionException e) {
            if (!e.isCached() && log != null && log.isDebugEnabled()) {
                log.debug("Could not read field " + name + " of " + getClassName(target), e);
            }
            return null;
        }
    }

    public static Object getFieldFromSpecifiedClass(Class<?> clazz, Object target, String name) throws ReflectionException {
        return getFieldFromSpecifiedClass(clazz, target, name, true);
    }

    /**
     * The value of the field {@code name} as found on {@code clazz} (and, with
     * {@code searchSuperClasses}, its superclasses).
     */
    public static Object getFieldFromSpecifiedClass(Class<?> clazz, Object target, String name, boolean searchSuperClasses)
            throws ReflectionException {
        return getValueFromField(getDeclaredField(clazz, name, searchSuperClasses), target);
    }

    /**
     * The value of the static field {@code fieldName} of the class {@code className}.
     */
    public static Object getStaticField(String className, ClassLoader loader, String fieldName) throws ReflectionException {
        try {
            Class<?> clazz = Class.forName(className, true, loader);
            return getValueFromField(getDeclaredField(clazz, fieldName, true), null);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException("Class " + className + " not found", e);
        }
    }

    public static void setField(Object target, String name, Object value, boolean searchSuperClasses) throws ReflectionException {
        checkTarget(target, name);
        Field field = getDeclaredField(target.getClass(), name, searchSuperClasses);
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot write field " + name + " of " + getClassName(target), e);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException("Cannot write field " + name + " of " + getClassName(target), e);
        }
    }

    /**
     * Writes a final instance field. Reflection allows it once the field is accessible; a static
     * final field cannot be written.
     */
    public static void setFinalField(Object target, String name, Object value, boolean searchSuperClasses)
            throws ReflectionException {
        checkTarget(target, name);
        Field field = getDeclaredField(target.getClass(), name, searchSuperClasses);
        if (Modifier.isStatic(field.getModifiers())) {
            throw new ReflectionException("Field " + name + " of " + getClassName(target) + " is static final");
        }
        setField(target, name, value, searchSuperClasses);
    }

    // ------------------------------------------------------------------ classes

    private static final Class<?>[] PRIMITIVE_TYPES = {boolean.class, byte.class, char.class, short.class, int.class,
            long.class, float.class, double.class};

    /**
     * As {@link Class#forName(String, boolean, ClassLoader)}; a primitive or array type may also be
     * named as Java source writes it ("int", "java.lang.String[]").
     */
    public static Class<?> classForName(String className, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        if (className.endsWith("[]")) {
            return Array.newInstance(classForName(className.substring(0, className.length() - 2), initialize, loader), 0).getClass();
        }
        for (Class<?> primitive : PRIMITIVE_TYPES) {
            if (primitive.getName().equals(className)) {
                return primitive;
            }
        }
        return Class.forName(className, initialize, loader);
    }

    /** As {@link Class#forName(String, boolean, ClassLoader)} with the loader of {@code context}. */
    public static Class<?> classForName(String className, boolean initialize, Class<?> context) throws ClassNotFoundException {
        ClassLoader loader = context.getClassLoader();
        return Class.forName(className, initialize, loader != null ? loader : ClassLoader.getSystemClassLoader());
    }

    /**
     * Whether {@code obj} is an instance of the class named {@code className}, loaded through the
     * object's own class loader.
     */
    public static boolean isAssignableFrom(String className, Object obj) throws ClassNotFoundException {
        if (obj == null) {
            return false;
        }
        ClassLoader loader = obj.getClass().getClassLoader();
        Class<?> clazz = Class.forName(className, false, loader != null ? loader : ClassLoader.getSystemClassLoader());
        return clazz.isInstance(obj);
    }

    public static boolean isInstance(Class<?> clazz, Object obj) {
        return clazz != null && clazz.isInstance(obj);
    }

    public static boolean equalsOrIsAssignableFrom(Class<?> clazz, String className) {
        return AgentReflectionUtility.equalsOrIsAssignableFrom(clazz, className);
    }

    /**
     * Whether {@code clazz} (an interface or class) is, or extends or implements at any depth, the
     * interface named {@code interfaceName}.
     */
    public static boolean declaresInterfaceRecursively(Class<?> clazz, String interfaceName) {
        if (clazz == null) {
            return false;
        }
        if (clazz.isInterface() && clazz.getName().equals(interfaceName)) {
            return true;
        }
        return AgentReflectionUtility.implementsInterface(clazz, interfaceName)
                || clazz.isInterface() && interfaceExtends(clazz, interfaceName);
    }

    private static boolean interfaceExtends(Class<?> iface, String interfaceName) {
        for (Class<?> i : iface.getInterfaces()) {
            if (i.getName().equals(interfaceName) || interfaceExtends(i, interfaceName)) {
                return true;
            }
        }
        return false;
    }

    public static String getClassName(Class<?> clazz) {
        return clazz == null ? "null" : clazz.getName();
    }

    public static String getClassName(Object obj) {
        return obj == null ? "null" : obj.getClass().getName();
    }

    public static String getClassSimpleName(Class<?> clazz) {
        return clazz == null ? "null" : clazz.getSimpleName();
    }

    /**
     * A new instance through the no-argument constructor.
     */
    public static Object newInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            makeAccessible(c);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException("No no-argument constructor on " + clazz.getName());
        } catch (InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("Constructor of " + clazz.getName() + " threw " + e.getCause());
            ie.initCause(e.getCause());
            throw ie;
        }
    }

    public static Object newInstance(Class<?> clazz, Class<?>[] types, Object[] args) throws ReflectionException {
        if (clazz == null) {
            throw new ReflectionException("No class to instantiate");
        }
        try {
            Constructor<?> c = clazz.getDeclaredConstructor(types);
            makeAccessible(c);
            return c.newInstance(args);
        } catch (NoSuchMethodException e) {
            throw new ReflectionException("No constructor " + Arrays.toString(types) + " on " + clazz.getName(), e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException("Constructor of " + clazz.getName() + " threw " + e.getCause(), e.getCause());
        } catch (Exception e) {
            throw new ReflectionException("Cannot instantiate " + clazz.getName(), e);
        }
    }

    /**
     * Logs every method of {@code clazz} and its superclasses at debug level.
     */
    public static void printAllMethods(Class<?> clazz) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                logger.debug(c.getName() + ": " + m);
            }
        }
    }

    // ------------------------------------------------------------------ annotations

    private static Annotation findAnnotation(Annotation[] annotations, String annotationName) {
        for (Annotation a : annotations) {
            if (a.annotationType().getName().equals(annotationName)) {
                return a;
            }
        }
        return null;
    }

    private static Object elementValue(Annotation a, String element) throws ReflectionException {
        return invoke(lookupMethod(a.annotationType(), element, Types.EMPTY_CLASS_ARRAY, false), a, Types.EMPTY_OBJECT_ARRAY);
    }

    /**
     * The value of {@code element} of the annotation named {@code annotationName} on
     * {@code clazz}, its superclasses or their interfaces (the first found); null when none has it.
     */
    public static Object getAnnotationElementForClassWithDeepSearch(Class<?> clazz, String annotationName, String element)
            throws ReflectionException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Annotation a = findAnnotation(c.getDeclaredAnnotations(), annotationName);
            if (a != null) {
                return elementValue(a, element);
            }
            for (Class<?> i : c.getInterfaces()) {
                Object v = getAnnotationElementForClassWithDeepSearch(i, annotationName, element);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * The value of {@code element} of the annotation named {@code annotationName} on
     * {@code method} or on the methods it overrides or implements; null when none has it.
     */
    public static Object getAnnotationElementForMethodWithDeepSearch(Method method, String annotationName, String element)
            throws ReflectionException {
        if (method == null) {
            throw new ReflectionException("No method to search for annotation " + annotationName);
        }
        for (Method m : overriddenChain(method)) {
            Annotation a = findAnnotation(m.getDeclaredAnnotations(), annotationName);
            if (a != null) {
                return elementValue(a, element);
            }
        }
        return null;
    }

    /**
     * The simple name (for example "GET") of the first annotation out of {@code annotationNames}
     * found on {@code method} or the methods it overrides or implements; null when none.
     */
    public static String getAppliedAnnotationForJaxRsMethodWithDeepSearch(Method method, Set<String> annotationNames)
            throws ReflectionException {
        if (method == null) {
            throw new ReflectionException("No method to search for annotations " + annotationNames);
        }
        for (Method m : overriddenChain(method)) {
            for (Annotation a : m.getDeclaredAnnotations()) {
                if (annotationNames.contains(a.annotationType().getName())) {
                    return a.annotationType().getSimpleName();
                }
            }
        }
        return null;
    }

    /**
     * The method itself, then the same-signature methods of the superclasses and of all
     * interfaces of the declaring class hierarchy.
     */
    private static List<Method> overriddenChain(Method method) {
        List<Method> result = new ArrayList<Method>();
        result.add(method);
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Class<?> c = method.getDeclaringClass(); c != null; c = c.getSuperclass()) {
            if (c != method.getDeclaringClass()) {
                types.add(c);
            }
            addInterfaces(c, types);
        }
        for (Class<?> t : types) {
            try {
                result.add(t.getDeclaredMethod(method.getName(), method.getParameterTypes()));
            } catch (NoSuchMethodException e) {
                // not declared there
            }
        }
        return result;
    }

    private static void addInterfaces(Class<?> c, List<Class<?>> into) {
        for (Class<?> i : c.getInterfaces()) {
            if (!into.contains(i)) {
                into.add(i);
                addInterfaces(i, into);
            }
        }
    }

    // ------------------------------------------------------------------ node property

    /**
     * The node property that switches the memory of failed lookups.
     */
    @NodePropertyListener(id = "ReflectionUtility")
    public static final class ReflectionUtilityNodeProperty {

        public static final String PROPERTY = "reflection-cache-failed-lookups";

        private static final ReflectionUtilityNodeProperty INSTANCE = new ReflectionUtilityNodeProperty();

        private ReflectionUtilityNodeProperty() {
        }

        public static ReflectionUtilityNodeProperty getInstance() {
            return INSTANCE;
        }

        @NodeProperty(key = PROPERTY, defaultValue = "true",
                description = "Remember failed reflective lookups so that they fail fast and are logged once")
        public void setCacheFailedLookups(boolean cache) {
            cacheFailures = cache;
            if (!cache) {
                clearCache();
            }
            logger.info("Caching of failed reflective lookups " + (cache ? "enabled" : "disabled"));
        }
    }
}
