package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a dynamic service's directory: the service jar in it, and the optional
 * {@value DynamicServiceManager#SERVICE_PROPERTIES} beside it. The implementing class comes from
 * the property {@value #SERVICE_CLASS_PROPERTY}, else from the jar manifest's
 * {@value #SERVICE_CLASS_ATTRIBUTE}.
 */
@Singleton
public class DynamicServiceJarParser {

    public static final String SERVICE_CLASS_PROPERTY = "service-implementation-class";
    public static final String SERVICE_CLASS_ATTRIBUTE = "Service-Implementation-Class";
    public static final String USES_MBEANS_PROPERTY = "uses-mbeans";
    /**
     * Holds the file's modification time in milliseconds, which is 0 when the file is absent.
     */
    static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME = "service.properties.last.modified.time";

    @Inject
    public DynamicServiceJarParser() {
    }

    /**
     * @return the service's description, or null when the directory holds no jar or names no class
     */
    public IDynamicServiceInfo parseServiceInfo(String serviceDirPath, String serviceName) throws IOException {
        File dir = new File(serviceDirPath);
        // The first file ending in ".jar" (case-sensitive) is taken. When there are several, which
        // one wins depends on listing order.
        File[] jars = dir.listFiles();
        File jar = null;
        if (jars != null) {
            for (File f : jars) {
                if (f.isFile() && f.getName().endsWith(".jar")) {
                    jar = f;
                    break;
                }
            }
        }
        if (jar == null) {
            return null;
        }
        Map<String, String> properties = new HashMap<String, String>();
        File propsFile = new File(dir, DynamicServiceManager.SERVICE_PROPERTIES);
        if (propsFile.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(propsFile)) {
                p.load(in);
            }
            for (String name : p.stringPropertyNames()) {
                properties.put(name, p.getProperty(name));
            }
        }
        // These two entries are always set, even without a properties file, and they overwrite
        // same-named keys read from the file.
        properties.put(DynamicServiceManager.SERVICE_PROPERTIES, propsFile.getAbsolutePath());
        properties.put(SERVICE_PROPERTIES_LAST_MODIFIED_TIME, String.valueOf(propsFile.lastModified()));

        // The property takes precedence over the manifest attribute.
        String className = properties.get(SERVICE_CLASS_PROPERTY);
        if (className == null) {
            try (JarFile jarFile = new JarFile(jar)) {
                Manifest manifest = jarFile.getManifest();
                if (manifest != null) {
                    // Attributes.Name compares names without regard to case.
                    className = manifest.getMainAttributes().getValue(new Attributes.Name(SERVICE_CLASS_ATTRIBUTE));
                }
            }
        }
        if (className == null) {
            return null;
        }
        // The class name is trimmed because Properties.load keeps trailing spaces in values. The
        // uses-mbeans flag is given false as its fallback.
        return new Info(serviceName, jar.getAbsolutePath(),
                StringOperations.safeParseBoolean(properties.get(USES_MBEANS_PROPERTY), false),
                new Config(className.trim(), properties));
    }

    private static final class Config implements IDynamicServiceConfig {
        private final String className;
        private final Map<String, String> properties;

        Config(String className, Map<String, String> properties) {
            this.className = className;
            // A read-only view over the parser's map, which the parser does not keep.
            this.properties = Collections.unmodifiableMap(properties);
        }

        @Override
        public String getServiceImplementationClassName() {
            return className;
        }

        @Override
        public Map<String, String> getConfigProperties() {
            return properties;
        }
    }

    private static final class Info implements IDynamicServiceInfo {
        private final String serviceName;
        private final String jarFileName;
        private final boolean usesMBeans;
        private final Config config;

        Info(String serviceName, String jarFileName, boolean usesMBeans, Config config) {
            this.serviceName = serviceName;
            this.jarFileName = jarFileName;
            this.usesMBeans = usesMBeans;
            this.config = config;
        }

        @Override
        public String getServiceName() {
            return serviceName;
        }

        @Override
        public String getServiceClassName() {
            return config.getServiceImplementationClassName();
        }

        @Override
        public String getServiceJarFileName() {
            return jarFileName;
        }

        @Override
        public boolean isUsesMBeans() {
            return usesMBeans;
        }

        @Override
        public IDynamicServiceConfig getConfiguration() {
            return config;
        }
    }
}
