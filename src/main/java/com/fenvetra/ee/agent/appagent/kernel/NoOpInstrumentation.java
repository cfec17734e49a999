package com.fenvetra.ee.agent.appagent.kernel;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * The instrumentation the proxy hands its embedded agent kernels: there is no application to
 * rewrite there, so transformers are not kept and nothing is redefined.
 */
public class NoOpInstrumentation implements Instrumentation {

    /**
     * Transformers are dropped, so no class is ever rewritten. removeTransformer therefore always
     * returns false.
     */
    @Override
    public void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
    }

    @Override
    public void addTransformer(ClassFileTransformer transformer) {
    }

    @Override
    public boolean removeTransformer(ClassFileTransformer transformer) {
        return false;
    }

    @Override
    public boolean isRetransformClassesSupported() {
        // Reports unsupported, matching retransformClasses, which does nothing; redefinition below
        // is the same.
        return false;
    }

    @Override
    public void retransformClasses(Class<?>... classes) {
    }

    @Override
    public boolean isRedefineClassesSupported() {
        return false;
    }

    @Override
    public void redefineClasses(ClassDefinition... definitions) {
    }

    @Override
    public boolean isModifiableClass(Class<?> theClass) {
        return false;
    }

    @Override
    public Class[] getAllLoadedClasses() {
        // No classes are reported, so a scan of loaded classes finds none.
        return new Class[0];
    }

    @Override
    public Class[] getInitiatedClasses(ClassLoader loader) {
        return new Class[0];
    }

    @Override
    public long getObjectSize(Object objectToSize) {
        // Always 0, whatever the object.
        return 0;
    }

    /**
     * Jars are not added to any search path, so their classes stay unreachable through these
     * calls.
     */
    @Override
    public void appendToBootstrapClassLoaderSearch(JarFile jarfile) {
    }

    @Override
    public void appendToSystemClassLoaderSearch(JarFile jarfile) {
    }

    @Override
    public boolean isNativeMethodPrefixSupported() {
        return false;
    }

    @Override
    public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
    }

    /**
     * Module changes are ignored, and isModifiableModule says so by returning false.
     */
    @Override
    public void redefineModule(Module module, Set<Module> extraReads, Map<String, Set<Module>> extraExports,
                               Map<String, Set<Module>> extraOpens, Set<Class<?>> extraUses,
                               Map<Class<?>, List<Class<?>>> extraProvides) {
    }

    @Override
    public boolean isModifiableModule(Module module) {
        return false;
    }
}
