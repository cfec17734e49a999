package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the ancestors and interfaces of classes without loading them: it reads the class files
 * through the class loader that defines the class being transformed (or, when that loader does not
 * serve one, through the system class loader). What it reads is kept per class loader. A class
 * file that cannot be found ends the walk up that branch.
 */
public class ClassHierarchyResolver {

    /**
     * The header of one class file.
     */
    static final class Header {
        /**
         * Internal name, with slashes; null only for MISSING.
         */
        final String name;
        /**
         * Null for java/lang/Object, for module-info, and for MISSING.
         */
        final String superName;
        final String[] interfaces;
        final boolean isInterface;
        /**
         * Descriptors of the class's own annotations, visible and invisible, in class-file order.
         * Inherited annotations are not included.
         */
        final Set<String> annotationDescs;

        Header(String name, String superName, String[] interfaces, boolean isInterface, Set<String> annotationDescs) {
            this.name = name;
            this.superName = superName;
            // A null interface list becomes an empty array, so callers can loop without a null
            // check.
            this.interfaces = interfaces == null ? new String[0] : interfaces;
            this.isInterface = isInterface;
            this.annotationDescs = annotationDescs;
        }
    }

    /**
     * Marks a class file that was looked for and not found, so it is not looked for again.
     * ConcurrentHashMap cannot hold null values, which is why a marker is needed.
     */
    private static final Header MISSING = new Header(null, null, null, false, Collections.<String>emptySet());
    /**
     * The bootstrap loader (null) is cached under this key. The static field holds the key
     * strongly, so that entry is never dropped.
     */
    private static final Object BOOT_KEY = new Object();

    /**
     * Keys are class loaders (or BOOT_KEY), held weakly, so a loader's headers go when the loader
     * is collected. WeakHashMap is not thread-safe, so every access takes the lock on it.
     */
    private final Map<Object, Map<String, Header>> cache = new WeakHashMap<Object, Map<String, Header>>();

    /**
     * Reads the header (name, super class, interfaces, annotations) of a class file.
     */
    public static Header readHeader(byte[] classBytes) {
        // Only the header and the class annotations are read: code, debug info and frames are
        // skipped.
        ClassReader reader = new ClassReader(classBytes);
        final Set<String> annotations = new LinkedHashSet<String>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                annotations.add(desc);
                // Returning null skips the annotation's values; only its descriptor is kept.
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return new Header(reader.getClassName(), reader.getSuperName(), reader.getInterfaces(),
                (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0, annotations);
    }

    /**
     * The class as the filters see it, for a class being transformed from these bytes.
     */
    public ClassInfo getClassInfo(byte[] classBytes, ClassLoader loader) {
        return new LazyClassInfo(readHeader(classBytes), loader);
    }

    /**
     * The class as the filters see it, for a class already loaded (read through reflection).
     */
    public static ClassInfo getClassInfo(Class<?> cls) {
        // Superclasses in Java form, nearest first, ending with java.lang.Object.
        List<String> supers = new ArrayList<String>();
        for (Class<?> c = cls.getSuperclass(); c != null; c = c.getSuperclass()) {
            supers.add(c.getName());
        }
        Set<String> interfaces = new LinkedHashSet<String>();
        // Takes the interfaces of the class and of every superclass, each with its
        // super-interfaces.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        return new LoadedClassInfo(cls, supers, interfaces);
    }

    private static void addInterfaces(Class<?> c, Set<String> out) {
        for (Class<?> i : c.getInterfaces()) {
            // Only recurses on first sight, so an interface reached along two paths is listed and
            // walked once.
            if (out.add(i.getName())) {
                addInterfaces(i, out);
            }
        }
    }

    /**
     * The header of a class, by internal name, as the loader sees it; null when not found.
     */
    Header getHeader(String internalName, ClassLoader loader) {
        Map<String, Header> headers;
        // The lock covers only the per-loader map. The class file is read outside it, so two
        // threads may read the same file and the later put wins with an equal header.
        synchronized (cache) {
            Object key = loader == null ? BOOT_KEY : loader;
            headers = cache.get(key);
            if (headers == null) {
                headers = new ConcurrentHashMap<String, Header>();
                cache.put(key, headers);
            }
        }
        Header header = headers.get(internalName);
        if (header == null) {
            byte[] bytes = readClassFile(internalName, loader);
            header = bytes == null ? MISSING : readHeader(bytes);
            headers.put(internalName, header);
        }
        return header == MISSING ? null : header;
    }

    /**
     * Returns null when the file is found by neither loader or cannot be read. Callers treat that
     * as a missing class.
     */
    static byte[] readClassFile(String internalName, ClassLoader loader) {
        String resource = internalName + ".class";
        InputStream in = null;
        try {
            in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
            // Falls back to the system loader when the defining loader does not serve the file.
            if (in == null && loader != null) {
                in = ClassLoader.getSystemResourceAsStream(resource);
            }
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * The internal names of the class's superclasses, nearest first.
     */
    List<String> getSuperClasses(Header header, ClassLoader loader) {
        // Empty for a class with no superclass. The walk stops at the first class file that cannot
        // be found, so the list may end before java/lang/Object.
        List<String> supers = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        String next = header.superName;
        // The seen set stops the walk if the chain ever repeats a name.
        while (next != null && seen.add(next)) {
            supers.add(next);
            Header h = getHeader(next, loader);
            next = h == null ? null : h.superName;
        }
        return supers;
    }

    /**
     * Whether the first class (internal name) is the second or extends it.
     */
    boolean isAssignable(String sub, String sup, ClassLoader loader) {
        if (sub.equals(sup)) {
            return true;
        }
        Header h = getHeader(sub, loader);
        return h != null && getSuperClasses(h, loader).contains(sup);
    }

    /**
     * The nearest common superclass of two classes (internal names), as the class writer needs it
     * to compute stack map frames.
     */
    String getCommonSuperClass(String type1, String type2, ClassLoader loader) {
        Header h1 = getHeader(type1, loader);
        Header h2 = getHeader(type2, loader);
        // Unknown classes and interfaces fall back to java/lang/Object.
        if (h1 == null || h2 == null || h1.isInterface || h2.isInterface) {
            return "java/lang/Object";
        }
        if (isAssignable(type2, type1, loader)) {
            return type1;
        }
        // Example: A extends B and C extends B. The chain is [A, B, java/lang/Object] and the
        // supers of C are {B, java/lang/Object, C}, so the result is B.
        List<String> chain = new ArrayList<String>();
        chain.add(type1);
        chain.addAll(getSuperClasses(h1, loader));
        Set<String> supersOf2 = new HashSet<String>(getSuperClasses(h2, loader));
        supersOf2.add(type2);
        for (String candidate : chain) {
            if (supersOf2.contains(candidate)) {
                return candidate;
            }
        }
        return "java/lang/Object";
    }

    /**
     * Hierarchy lists are computed on first request and then kept. The methods that compute them
     * are synchronized so this happens once.
     */
    private final class LazyClassInfo implements ClassInfo {
        private final Header header;
        private final ClassLoader loader;
        private List<String> superNames;
        private Set<String> interfaceNames;

        LazyClassInfo(Header header, ClassLoader loader) {
            this.header = header;
            this.loader = loader;
        }

        public String getClassName() {
            return header.name.replace('/', '.');
        }

        public boolean isInterface() {
            return header.isInterface;
        }

        public synchronized List<String> getSuperClassNames() {
            if (superNames == null) {
                List<String> names = new ArrayList<String>();
                for (String s : getSuperClasses(header, loader)) {
                    names.add(s.replace('/', '.'));
                }
                superNames = Collections.unmodifiableList(names);
            }
            return superNames;
        }

        public synchronized Set<String> getAllInterfaceNames() {
            if (interfaceNames == null) {
                Set<String> names = new LinkedHashSet<String>();
                // Direct interfaces first, then those of each superclass, each followed by its
                // super-interfaces, all in Java form.
                collectInterfaces(header, names);
                for (String s : getSuperClasses(header, loader)) {
                    Header h = getHeader(s, loader);
                    if (h != null) {
                        collectInterfaces(h, names);
                    }
                }
                interfaceNames = Collections.unmodifiableSet(names);
            }
            return interfaceNames;
        }

        private void collectInterfaces(Header h, Set<String> out) {
            for (String i : h.interfaces) {
                // Recurses only on first sight, which keeps diamonds from being walked twice. A
                // missing interface file is still listed, but its parents are not.
                if (out.add(i.replace('/', '.'))) {
                    Header ih = getHeader(i, loader);
                    if (ih != null) {
                        collectInterfaces(ih, out);
                    }
                }
            }
        }

        public Set<String> getAnnotationDescs() {
            return header.annotationDescs;
        }
    }

    /**
     * A loaded class; its annotations are read only when a filter asks for them.
     */
    private static final class LoadedClassInfo implements ClassInfo {
        private final Class<?> cls;
        private final List<String> supers;
        private final Set<String> interfaces;
        private Set<String> annotations;

        LoadedClassInfo(Class<?> cls, List<String> supers, Set<String> interfaces) {
            this.cls = cls;
            this.supers = supers;
            this.interfaces = interfaces;
        }

        public String getClassName() {
            return cls.getName();
        }

        public boolean isInterface() {
            return cls.isInterface();
        }

        public List<String> getSuperClassNames() {
            return supers;
        }

        public Set<String> getAllInterfaceNames() {
            return interfaces;
        }

        public synchronized Set<String> getAnnotationDescs() {
            if (annotations == null) {
                Set<String> descs = new LinkedHashSet<String>();
                // A failure keeps the descriptors collected before it. Annotations that cannot be
                // resolved are simply not listed.
                try {
                    for (Annotation a : cls.getDeclaredAnnotations()) {
                        descs.add(org.objectweb.asm.Type.getDescriptor(a.annotationType()));
                    }
                } catch (Throwable t) {
                    // annotations that cannot be read do not match
                }
                annotations = descs;
            }
            return annotations;
        }
    }
}
