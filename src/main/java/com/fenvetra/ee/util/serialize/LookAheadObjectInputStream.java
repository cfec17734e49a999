package com.fenvetra.ee.util.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ObjectInputStream that reads only classes it is told to accept, checked before each class
 * is loaded: the agent's own classes (package prefixes in {@link #DEFAULT_ALLOWED_PREFIXES}),
 * common JDK value and collection classes, arrays of accepted classes, and whatever was added with
 * {@link #setAdditionalAllowedClasses}. Anything else fails with an {@link InvalidClassException}.
 */
public class LookAheadObjectInputStream extends ObjectInputStream {

    /**
     * This is a prefix match, so every class in these packages and their subpackages is accepted.
     */
    public static final List<String> DEFAULT_ALLOWED_PREFIXES = Collections.unmodifiableList(Arrays.asList(
            "com.fenvetra.ee."));

    /**
     * These are exact names. A subclass or another inner class of a listed class, such as a
     * different Collections wrapper, is refused unless it is added.
     */
    public static final Set<String> DEFAULT_ALLOWED_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "java.lang.String", "java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short",
            "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Number",
            "java.lang.Enum", "java.lang.StackTraceElement",
            "java.math.BigInteger", "java.math.BigDecimal", "java.util.Date",
            "java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap", "java.util.LinkedHashMap",
            "java.util.TreeMap", "java.util.HashSet", "java.util.LinkedHashSet", "java.util.TreeSet",
            "java.util.Collections$EmptyList", "java.util.Collections$EmptyMap", "java.util.Collections$EmptySet",
            "java.util.Collections$UnmodifiableList", "java.util.Collections$UnmodifiableRandomAccessList",
            "java.util.Collections$UnmodifiableCollection", "java.util.Collections$UnmodifiableMap",
            "java.util.Collections$UnmodifiableSet", "java.util.Collections$SynchronizedSet",
            "java.util.Collections$SynchronizedCollection", "java.util.Collections$SingletonList",
            "java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Segment",
            "java.util.concurrent.CopyOnWriteArrayList", "java.util.concurrent.atomic.AtomicInteger",
            "java.util.concurrent.atomic.AtomicLong", "java.util.concurrent.atomic.AtomicBoolean")));

    /**
     * Volatile, so a set replaced on one thread is seen by streams reading on others. The set is
     * only ever swapped, never changed in place.
     */
    private static volatile Set<String> additionalAllowedClasses = Collections.emptySet();

    public LookAheadObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    /** Replaces the classes accepted besides the defaults (fully qualified names). */
    public static void setAdditionalAllowedClasses(Set<String> classNames) {
        // The names are copied before wrapping, so later changes to the caller's set have no
        // effect. A null set throws NullPointerException.
        additionalAllowedClasses = Collections.unmodifiableSet(new LinkedHashSet<String>(classNames));
    }

    public static Set<String> getAdditionalAllowedClasses() {
        // The returned set is unmodifiable; use setAdditionalAllowedClasses to change it.
        return additionalAllowedClasses;
    }

    /** Whether a class of this name (or array descriptor) may be read. */
    public static boolean isAllowed(String name) {
        String n = name;
        // array descriptors: "[[Lcom.x.Y;" or "[I"
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        // After stripping, a single character is a primitive type code, as "I" in "[I".
        if (n.length() == 1) {
            return true; // primitive component type
        }
        // An object component comes in descriptor form; the name is taken from between "L" and
        // ";".
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        if (DEFAULT_ALLOWED_CLASSES.contains(n) || additionalAllowedClasses.contains(n)) {
            return true;
        }
        // A name under an allowed prefix needs no entry in either set.
        for (String prefix : DEFAULT_ALLOWED_PREFIXES) {
            if (n.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The check runs before super.resolveClass, so a refused class is never loaded or
        // initialized.
        if (!isAllowed(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Class not accepted for deserialization");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        // Every interface must be accepted. One refused interface fails the whole proxy.
        for (String i : interfaces) {
            if (!isAllowed(i)) {
                throw new InvalidClassException(i, "Proxy interface not accepted for deserialization");
            }
        }
        return super.resolveProxyClass(interfaces);
    }
}
