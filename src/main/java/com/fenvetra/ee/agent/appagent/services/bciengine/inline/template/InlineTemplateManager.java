package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The template classes whose code the engine copies into transformed classes (for example the
 * implementations that NewImplementationTransformationRule adds). Templates are the agent's own
 * classes; their class files are read once through the agent's class loader and kept.
 */
@Singleton
public class InlineTemplateManager {

    /**
     * Cached for classes that could not be read, since ConcurrentHashMap takes no null values;
     * this way a missing class is looked up only once. Compared by identity.
     */
    private static final byte[] MISSING = new byte[0];
    private static final Map<String, byte[]> TEMPLATES = new ConcurrentHashMap<String, byte[]>();

    @Inject
    public InlineTemplateManager() {
    }

    /**
     * The class file of an agent class by internal name (slashes), or null when the agent has no
     * such class.
     */
    public static byte[] getTemplateClassFile(String internalName) {
        byte[] bytes = TEMPLATES.get(internalName);
        // Two threads may both read a class on first use; both get equal bytes and the last put
        // stays.
        if (bytes == null) {
            bytes = read(internalName);
            TEMPLATES.put(internalName, bytes == null ? MISSING : bytes);
        }
        // On a first miss, bytes is null from read rather than MISSING, hence both checks. The
        // cached array itself is returned, so callers must not change it.
        return bytes == MISSING || bytes == null ? null : bytes;
    }

    private static byte[] read(String internalName) {
        ClassLoader loader = InlineTemplateManager.class.getClassLoader();
        String resource = internalName + ".class";
        // A null loader means the agent sits on the bootstrap loader, so the system loader is
        // asked instead.
        InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource)
                : loader.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure counts as a missing class and is cached as one.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
