package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Pattern;

/**
 * Loads the agent's classes from the agent's own jars before asking its parent, so the agent
 * keeps its copies of the libraries it ships apart from the application's. The JDK's classes,
 * and those whose names match the expressions set through
 * {@link #setDelegateDirectToParentClassExprs(String[])}, and the boot classes that premain put on the
 * bootstrap class path, come from the parent.
 */
public class AgentClassLoader extends URLClassLoader implements IAgentClassLoader {

    static {
        // Must run in this class's static initializer. It lets loading lock per class name
        // (getClassLoadingLock) rather than on the whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * Shared by every AgentClassLoader. It is replaced as a whole array, so a reader never sees a
     * half-filled one.
     */
    private static volatile Pattern[] delegateToParent = new Pattern[0];

    private volatile IAgentBootLogger logger;

    public AgentClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Classes whose names match one of these regular expressions are always loaded by the parent;
     * the multi-agent manager uses it to share classes with the host agent.
     */
    public static void setDelegateDirectToParentClassExprs(String[] exprs) {
        // null clears the list. An invalid expression throws PatternSyntaxException and leaves the
        // previous list in place.
        Pattern[] patterns = new Pattern[exprs == null ? 0 : exprs.length];
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = Pattern.compile(exprs[i]);
        }
        delegateToParent = patterns;
    }

    static boolean isDelegatedToParent(String className) {
        // Platform packages always come from the parent; this loader may not define java.* classes
        // at all.
        if (className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("jdk.")
                || className.startsWith("sun.")) {
            return true;
        }
        String path = className.replace('.', '/');
        if (AgentEntryPoint.isBootClassEntry(path + ".class")) {
            return true;
        }
        for (Pattern p : delegateToParent) {
            // matches() needs the whole name to match. "org\\.foo\\..*" matches org.foo.Bar, but
            // "org\\.foo" does not.
            if (p.matcher(className).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (isDelegatedToParent(name)) {
            return super.loadClass(name, resolve);
        }
        // The per-name lock keeps two threads from defining the same class twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Not in the agent's jars: fall back to the normal parent-first lookup.
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public void setLogger(IAgentBootLogger logger) {
        this.logger = logger;
    }

    public IAgentBootLogger getLogger() {
        return logger;
    }
}
