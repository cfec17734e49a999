package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SignedJarValidator;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.TamperedException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads the instrumentation plugins found as jars in the install's {@value #PLUGIN_DIR} directory:
 * each jar names its services in {@code META-INF/services} for {@link IAgentService}; they are
 * configured with this service's properties and started with it. When jar signing is on, only
 * jars signed by the certificate in the conf directory are loaded.
 */
@Singleton
public class InstrumentationSdkPluginManager implements IAgentService {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.InstrumentationSdkPluginManager");

    public static final String PLUGIN_DIR = "sdk-plugins";
    public static final String SIGNING_PROPERTY = "jar-signing-enabled";
    public static final String CERTIFICATE_FILE = "appdynamics.cer";

    private final IAgentInstallManager installManager;
    /**
     * Only plugins whose start returned, in load order; changed and read only inside this object's
     * synchronized methods.
     */
    private final List<IAgentService> plugins = new ArrayList<IAgentService>();
    private IServiceContext serviceContext;
    /**
     * Empty until configure runs, so a start before configure finds no signing property and treats
     * signing as off.
     */
    private Map<String, String> properties = Collections.emptyMap();

    @Inject
    public InstrumentationSdkPluginManager(IAgentInstallManager installManager) {
        this.installManager = installManager;
    }

    @Override
    public String getName() {
        return "InstrumentationSdkPluginManager";
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
        properties = serviceConfig.getConfigProperties();
    }

    @Override
    public synchronized void start() {
        // listFiles gives null when the directory is missing or unreadable, and then nothing
        // loads. It fixes no order, so plugin start order is not defined.
        File[] jars = new File(installManager.getInstallDir(), PLUGIN_DIR).listFiles();
        if (jars == null) {
            return;
        }
        // Read once per start; a missing property counts as false.
        boolean signing = StringOperations.safeParseBoolean(properties.get(SIGNING_PROPERTY), false);
        for (File jar : jars) {
            // Subdirectories and names not ending in ".jar" (case-sensitive) are skipped.
            if (!jar.isFile() || !jar.getName().endsWith(".jar")) {
                continue;
            }
            if (signing && !isSigned(jar)) {
                logger.warn("Plugin " + jar + " is not signed by the trusted certificate; not loaded");
                continue;
            }
            load(jar);
        }
    }

    /**
     * True only when the jar checks out against the single certificate in the conf directory. A
     * missing or unreadable certificate, a tampered jar or any other failure rejects the jar.
     */
    private boolean isSigned(File jar) {
        File cert = new File(installManager.getConfDirectory(), CERTIFICATE_FILE);
        // Opened with verification on, so entries are checked against their signatures as they are
        // read.
        try (InputStream in = new FileInputStream(cert); JarFile jarFile = new JarFile(jar, true)) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new SignedJarValidator(true).isValid(Collections.singletonList(certificate), jarFile);
        } catch (TamperedException e) {
            logger.error("Plugin " + jar + " is tampered", e);
            return false;
        } catch (Exception e) {
            logger.error("Could not check the signature of " + jar, e);
            return false;
        }
    }

    private void load(File jar) {
        try {
            // One loader per jar, parented by this class's loader: plugins see the agent's
            // IAgentService API but not each other's classes.
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            // Creates the providers listed in META-INF/services for IAgentService, one at a time
            // as the loop asks.
            for (IAgentService plugin : ServiceLoader.load(IAgentService.class, loader)) {
                // Context and configuration come before start, and a plugin is kept only once
                // start returns. If one throws, it is never kept or stopped, and the jar's later
                // providers are skipped.
                plugin.setServiceContext(serviceContext);
                // Each plugin gets its own ServiceConfig over this service's properties.
                plugin.configure(new ServiceConfig(properties));
                plugin.start();
                plugins.add(plugin);
                logger.info("Started plugin [" + plugin.getName() + "] from " + jar);
            }
        } catch (Exception | ServiceConfigurationError e) {
            logger.error("Could not load plugin " + jar, e);
        }
    }

    public synchronized List<IAgentService> getPlugins() {
        // A copy, so callers may keep or iterate it while the plugin list changes.
        return new ArrayList<IAgentService>(plugins);
    }

    @Override
    public synchronized void allServicesStarted() {
        for (IAgentService plugin : plugins) {
            plugin.allServicesStarted();
        }
    }

    @Override
    public synchronized void stop() {
        // A failing stop is logged and the others are still stopped. The list is emptied
        // afterwards either way.
        for (IAgentService plugin : plugins) {
            try {
                plugin.stop();
            } catch (Exception e) {
                logger.warn("Could not stop plugin [" + plugin.getName() + "]", e);
            }
        }
        plugins.clear();
    }

    @Override
    public synchronized void hotDisable() {
        for (IAgentService plugin : plugins) {
            plugin.hotDisable();
        }
    }

    @Override
    public synchronized void hotEnable() {
        for (IAgentService plugin : plugins) {
            plugin.hotEnable();
        }
    }
}
