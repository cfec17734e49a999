package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a dynamic service from its jar and the jars of its lib directory, with the agent's loader
 * as parent so the service sees the agent's interfaces.
 */
public class DynamicServiceClassLoader extends URLClassLoader {

    private final IADLogger logger;
    private final IJava9Util java9Util;
    /**
     * Volatile, so a module set on one thread is seen by the threads that read it.
     */
    private volatile Object serviceModule;

    public DynamicServiceClassLoader(ClassLoader parent, IADLogger logger, IJava9Util java9Util) {
        // The loader starts with no URLs. Jars are appended later and searched in the order they
        // were added, after the parent.
        super(new URL[0], parent);
        this.logger = logger;
        this.java9Util = java9Util;
    }

    public void addJarFile(String jarFileName) throws MalformedURLException {
        // A relative name resolves against the working directory.
        addURL(new File(jarFileName).toURI().toURL());
        if (logger.isDebugEnabled()) {
            logger.debug("Dynamic service class path: added " + jarFileName);
        }
    }

    public void addDirectoryContainingJars(String directory) throws MalformedURLException {
        // listFiles gives null for a missing directory or when it cannot be read, and then nothing
        // is added. Subdirectories are not searched.
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".jar")) {
                addJarFile(f.getAbsolutePath());
            }
        }
    }

    /**
     * The module the service's classes ended up in (on Java 9 and later).
     */
    public void setServiceModule(Object module) {
        this.serviceModule = module;
    }

    public Object getServiceModule() {
        return serviceModule;
    }

    public IJava9Util getJava9Util() {
        return java9Util;
    }
}
