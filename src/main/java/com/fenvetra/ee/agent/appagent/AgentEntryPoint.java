package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Where the JVM enters the agent ({@code -javaagent}): finds the install directory, loads the
 * agent's classes in their own class loader and starts the kernel through JavaAgent.
 */
public final class AgentEntryPoint {

    /** Overrides the install directory found from the agent jar's location. */
    public static final String INSTALL_DIR_PROPERTY = "appdynamics.agent.install.dir";
    /**
     * Named as strings and loaded through the agent loader, since these classes are on that
     * loader's path.
     */
    private static final String JAVA_AGENT_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";
    private static final String AGENT_TYPE_CLASS_NAME = "com.fenvetra.ee.controller.api.constants.AgentType";

    /** The packages whose classes go on the bootstrap class path, as jar entry prefixes. */
    static final String[] BOOT_PACKAGES = {
            "com/fenvetra/ee/agent/appagent/entrypoint/bciengine/",
            "com/fenvetra/ee/agent/appagent/kernel/bootimpl/"
    };

    /**
     * Set only by premain; agentmain leaves it false.
     */
    private static volatile boolean runningAtJVMInit;
    private static volatile ClassLoader classLoader;

    private AgentEntryPoint() {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
        // Set before start, so the flag is already true while the kernel initializes.
        runningAtJVMInit = true;
        startOrReport(agentArgs, instrumentation);
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation) throws Exception {
        startOrReport(agentArgs, instrumentation);
    }

    /**
     * Starts the agent; when that fails the failure is printed and the application runs on without
     * the agent instead of the JVM aborting in premain.
     */
    private static void startOrReport(String agentArgs, Instrumentation instrumentation) {
        try {
            start(agentArgs, instrumentation);
        } catch (Throwable t) {
            // A reflective call wraps the kernel's exception, so its cause is shown instead.
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            System.err.println("The agent could not be started; the application runs without it: " + cause);
            cause.printStackTrace();
        }
    }

    /**
     * Synchronized, so a premain and a later attach run one at a time.
     */
    private static synchronized void start(String agentArgs, Instrumentation instrumentation) throws Exception {
        String installDir = getAgentInstallDirectory();
        // Without an install directory nothing is loaded, and the application runs without the
        // agent.
        if (installDir == null) {
            System.out.println("Could not resolve the agent install directory; set -D" + INSTALL_DIR_PROPERTY);
            return;
        }
        // Done before the agent loader is created, so the boot copies are in place before any
        // kernel class loads.
        appendBootClasses(instrumentation);
        ClassLoader loader = new AgentClassLoader(agentClassPath(installDir), AgentEntryPoint.class.getClassLoader());
        // Published before the kernel initializes, so getClassLoader returns the agent loader
        // during startup.
        classLoader = loader;
        Class<?> javaAgentClass = loader.loadClass(JAVA_AGENT_CLASS_NAME);
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object appAgent = Enum.valueOf((Class) loader.loadClass(AGENT_TYPE_CLASS_NAME), "APP_AGENT");
        Object javaAgent = javaAgentClass.getConstructor().newInstance();
        // The parameter types must match initialize's signature exactly, and the last one is the
        // agent loader's AgentType.
        Method initialize = javaAgentClass.getMethod("initialize", String.class, String.class, Instrumentation.class,
                loader.loadClass(AGENT_TYPE_CLASS_NAME));
        initialize.invoke(javaAgent, installDir, agentArgs, instrumentation, appAgent);
    }

    /**
     * Puts the classes that rewritten application classes call (the boot packages) on the bootstrap
     * class path, so classes of every loader, the JDK's included, resolve the same copies. They are
     * copied from the agent's code source into a temporary jar.
     */
    static void appendBootClasses(Instrumentation instrumentation) throws IOException {
        CodeSource source = AgentEntryPoint.class.getProtectionDomain().getCodeSource();
        // Without instrumentation or a known location nothing is appended, and startup goes on.
        if (instrumentation == null || source == null || source.getLocation() == null) {
            return;
        }
        File location;
        try {
            location = new File(source.getLocation().toURI());
        } catch (URISyntaxException e) {
            // A location that is not a file URI cannot be listed or opened, so nothing is
            // appended.
            return;
        }
        File bootJar = File.createTempFile("agent-boot", ".jar");
        // The bootstrap loader reads this jar for as long as the JVM runs, so it is removed only
        // at exit.
        bootJar.deleteOnExit();
        int copied = 0;
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(bootJar))) {
            // For classes unpacked on disk, only the direct children of each package are taken,
            // the same rule as isBootClassEntry.
            if (location.isDirectory()) {
                for (String pkg : BOOT_PACKAGES) {
                    File[] files = new File(location, pkg).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.isFile() && f.getName().endsWith(".class")) {
                                try (InputStream in = new FileInputStream(f)) {
                                    copy(out, pkg + f.getName(), in);
                                    copied++;
                                }
                            }
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(location)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry e = entries.nextElement();
                        if (isBootClassEntry(e.getName())) {
                            try (InputStream in = jar.getInputStream(e)) {
                                copy(out, e.getName(), in);
                                copied++;
                            }
                        }
                    }
                }
            }
        }
        // A jar with no entries is not appended.
        if (copied > 0) {
            // The JarFile is left open, because the bootstrap loader reads from it for the life of
            // the JVM.
            instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(bootJar));
        }
    }

    public static boolean isBootClassEntry(String entryName) {
        for (String pkg : BOOT_PACKAGES) {
            // Only classes directly in a package match. For example, .../bootimpl/A.class matches,
            // but .../bootimpl/x/B.class is in a subpackage and does not.
            if (entryName.startsWith(pkg) && entryName.endsWith(".class") && entryName.indexOf('/', pkg.length()) < 0) {
                return true;
            }
        }
        return false;
    }

    private static void copy(JarOutputStream out, String name, InputStream in) throws IOException {
        out.putNextEntry(new JarEntry(name));
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream and 0 only for an empty buffer, so the loop
        // stops at the end.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.closeEntry();
    }

    /**
     * The agent's classes: the code source of this class and the jars in the install's lib
     * directory.
     */
    private static URL[] agentClassPath(String installDir) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        CodeSource source = AgentEntryPoint.class.getProtectionDomain().getCodeSource();
        // The agent's own jar or directory comes first, ahead of the lib jars.
        if (source != null && source.getLocation() != null) {
            urls.add(source.getLocation());
        }
        // listFiles returns null when lib is missing or unreadable, and then the path holds only
        // the code source. Jar order follows listFiles, which is unspecified.
        File[] jars = new File(installDir, "lib").listFiles();
        if (jars != null) {
            for (File jar : jars) {
                if (jar.getName().endsWith(".jar")) {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[0]);
    }

    /**
     * @return the system property {@value #INSTALL_DIR_PROPERTY}, else the directory holding the
     * agent jar (the parent of a {@code lib} or {@code classes} directory), or null if neither is
     * known
     */
    public static String getAgentInstallDirectory() {
        String dir = System.getProperty(INSTALL_DIR_PROPERTY);
        // A blank property is ignored. Surrounding spaces are trimmed, so " /x/agent " gives
        // /x/agent.
        if (dir != null && dir.trim().length() > 0) {
            return dir.trim();
        }
        try {
            CodeSource source = AgentEntryPoint.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            File location = new File(source.getLocation().toURI());
            // A jar gives its directory, and a classes directory is taken as is. For example,
            // /x/agent/lib/agent.jar gives /x/agent/lib, then /x/agent.
            File parent = location.isDirectory() ? location : location.getParentFile();
            if (parent != null && (parent.getName().equals("lib") || parent.getName().equals("classes"))) {
                parent = parent.getParentFile();
            }
            return parent == null ? null : parent.getAbsolutePath();
        } catch (URISyntaxException | SecurityException | IllegalArgumentException e) {
            // Every failure yields null, so start prints the hint about the property.
            return null;
        }
    }

    /**
     * @return true when the agent was started by premain, before the application's main
     */
    public static boolean isRunningAtJVMInit() {
        return runningAtJVMInit;
    }

    /**
     * @return the version in the agent jar's manifest, or "unknown" when it has none
     */
    public static String getJavaAgentVersion() {
        Package p = AgentEntryPoint.class.getPackage();
        String version = p == null ? null : p.getImplementationVersion();
        // A missing manifest version, as when running from a classes directory, gives unknown.
        return version == null ? "unknown" : version;
    }

    /**
     * @return the loader of the agent's classes once premain ran, else this class's loader
     */
    public static ClassLoader getClassLoader() {
        ClassLoader loader = classLoader;
        // Until start has created the agent loader, or when start stopped before that, this
        // class's loader is returned.
        return loader != null ? loader : AgentEntryPoint.class.getClassLoader();
    }
}
