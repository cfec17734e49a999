package com.fenvetra.ee.util.loader;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader for jars and class directories found on the file system at run time (for
 * example the jars of services the agent starts later). It starts empty; {@link #addFile(File)}
 * adds a jar or directory. Classes are looked up in the parent first.
 */
public class FileSystemClassLoader extends URLClassLoader {

    static {
        // Lets several threads load classes at once with per-class locks instead of one lock on
        // the whole loader. It takes effect only from a static initializer of this class.
        ClassLoader.registerAsParallelCapable();
    }

    private final ILogger logger;

    public FileSystemClassLoader(ClassLoader parent, ILogger logger) {
        // Starts with no entries; the parent is asked first, as URLClassLoader does by default.
        super(new URL[0], parent);
        this.logger = logger;
    }

    /**
     * Adds a jar file or a directory of classes.
     *
     * @return false when the file does not exist or cannot be turned into a URL
     */
    public boolean addFile(File file) {
        // A missing file is logged and never becomes a class path entry.
        if (!file.exists()) {
            logger.warn("Not adding missing class path entry " + file.getAbsolutePath());
            return false;
        }
        try {
            addURL(file.toURI().toURL());
            if (logger.isDebugEnabled()) {
                logger.debug("Added class path entry " + file.getAbsolutePath());
            }
            return true;
        } catch (MalformedURLException e) {
            logger.warn("Cannot add class path entry " + file.getAbsolutePath(), e);
            return false;
        }
    }
}
