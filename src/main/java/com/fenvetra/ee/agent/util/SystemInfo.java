package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.httpclient.HttpClientUtils;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.net.ssl.SSLContext;

/**
 * Describes the machine and the JVM the agent runs in.
 */
public final class SystemInfo {

    public static final String FALLBACK_HTTPS_PROTOCOL = "TLSv1.2";

    private SystemInfo() {
    }

    public static boolean isWindowsMachine() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().startsWith("windows");
    }

    /** "os.name os.version (os.arch), N processors". */
    public static String getMachineInfo() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Gives, for example, "Linux 5.15 (amd64), 8 processors".
        return os.getName() + " " + os.getVersion() + " (" + os.getArch() + "), "
                + os.getAvailableProcessors() + " processors";
    }

    /** "vm name vm version (vendor), java java.version". */
    public static String getVMInfo() {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        return rt.getVmName() + " " + rt.getVmVersion() + " (" + rt.getVmVendor() + "), java "
                + System.getProperty("java.version");
    }

    /**
     * The most secure TLS protocol this JVM supports, ranked as
     * {@link HttpClientUtils#getMostSecureCompatibleProtocol}; {@value #FALLBACK_HTTPS_PROTOCOL} when
     * that cannot be told.
     */
    public static String getDefaultHttpsProtocol(ILogger logger) {
        try {
            // SSLContext.getDefault throws when no default context can be built; the fallback
            // protocol covers that case.
            String[] protocols = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
            String best = HttpClientUtils.getMostSecureCompatibleProtocol(protocols, logger);
            // A null ranking result also leads to the fallback protocol.
            if (best != null) {
                return best;
            }
        } catch (Exception e) {
            // Logged only at debug level, since the fallback protocol keeps things working.
            logger.debug("Cannot read the supported TLS protocols, using " + FALLBACK_HTTPS_PROTOCOL, e);
        }
        return FALLBACK_HTTPS_PROTOCOL;
    }
}
