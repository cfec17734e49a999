/*
 * Finds a unique host identifier for an agent running in a Kubernetes container. Kubernetes
 * detection runs once, at construction, from environment variables. run() then either leaves the
 * identifier null or fills it from configuration or from the container ID extractor, and
 * resolutionSucceeded() and getUniqueHostIdentifier() report that result. Because resolveAsync()
 * is false, ResolverGroup only accepts it alongside other synchronous resolvers.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.util.SystemInfo;
import com.fenvetra.ee.agent.util.container.ContainerIdExtractor;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.File;

public class KubernetesResolver extends ADefaultResolver implements IHostIdentifierResolver {
	private String uniqueHostInformation;
	private final ContainerIdExtractor extractor;
	private final boolean isKubernetesEnvironment;
	private static final String UNIQUE_HOST_NAME_FILE_NAME = "/proc/self/cgroup";
	private static final int TRUNCATED_HOST_NAME_STRING_LENGTH = 12;

	public KubernetesResolver(ILogger iLogger, ContainerIdExtractor extractor) {
        // Detection reads the environment once here, so later changes to those variables do not
        // affect run().
        this(iLogger, extractor, isKubernetesEnvironmentDetected(iLogger));
    }

	public KubernetesResolver(ILogger iLogger, ContainerIdExtractor extractor, boolean isKubernetesEnvironment) {
		super(iLogger);
		this.extractor = extractor;
		this.isKubernetesEnvironment = isKubernetesEnvironment;
	}
    
	@Override
	public String getUniqueHostIdentifier() {
		return uniqueHostInformation;
	}
	
	@Override
	public String getName() {
		return "Kubernetes Agent Resolver";
	}
	
	@Override
	public boolean resolveAsync() {
		return false;
	}
	
	@Override
	public boolean resolutionSucceeded() {
		return StringOperations.isNotEmpty(uniqueHostInformation);
	}
	
	@Override
	public void run() {
		
		// Cleared first so that a run which stops early reports failure instead of keeping an
		// earlier identifier.
		uniqueHostInformation = null;
		
		if ( SystemInfo.isWindowsMachine()) {
			logger.debug("Windows Environment detected, skipping Kubernetes resolution");
			return;
		}
		
		if (!isKubernetesEnvironment) {
			logger.debug("No Kubernetes environment variables detected, skipping resolution");
			return;
		}

		// Any failure reading the disable property also ends the run, leaving no identifier.
		try {
			final String disablePropertyString = SystemUtils
					.getProperty(KubernetesProperties.DISABLE_KUBERNETES_RESOLVER_SYSTEM_PROPERTY);
			if (StringOperations.safeParseBoolean(disablePropertyString, false)) {
				logger.info("Kubernetes resolver disabled via system property");
				return;
			}
		} catch (Exception e) { // Catch all exceptions to be more fail safe.
			logger.warn("Error fetching system property: " + KubernetesProperties.DISABLE_KUBERNETES_RESOLVER_SYSTEM_PROPERTY, e);
			return;
		}

		logger.info("Detected Kubernetes environment, attempting to fetch unique host name");
		// An explicitly configured identifier wins and is used as is, without truncation; the
		// container ID is read only when this returns null.
		uniqueHostInformation = getProperty("APPDYNAMICS_AGENT_UNIQUE_HOST_ID",
												"appdynamics.agent.uniqueHostId", "unique host identifier");
		if (uniqueHostInformation == null) {
			logger.info("Attempting to fetch unique host name from extractor");
			uniqueHostInformation = extractor.getContainerID();

			// Both null and the fixed string below count as no usable container ID, which leaves
			// the identifier null.
			if (uniqueHostInformation == null || "000000000000000000000000000000000000000000000000000000000000000".equals(uniqueHostInformation)) {
				logger.info("Kubernetes Container ID is null or invalid");
				return;
			}
			uniqueHostInformation = truncateIfNecessary(uniqueHostInformation, TRUNCATED_HOST_NAME_STRING_LENGTH);
		}
	}

    protected boolean isHostNameFilePresent(File nameFile) {
        return nameFile.exists() && nameFile.canRead();
    }

    /**
     * Keeps the first maxReturnLength characters. With the limit of 12 used by run(), a
     * 64-character container ID becomes its first 12 characters, while a 10-character one is
     * returned unchanged.
     */
    protected static String truncateIfNecessary(String input, int maxReturnLength) {
        if (input.length() > maxReturnLength) {
            return input.substring(0, maxReturnLength);
        }
        return input;
    }

    /**
     * True when any of the four Kubernetes-related environment variables is set, even to an empty
     * value; a SecurityException is logged and yields false.
     */
    public static boolean isKubernetesEnvironmentDetected(ILogger logger) {
	    boolean retVal = false;
        try{
            retVal = SystemUtils.getenv(KubernetesProperties.KUBERNETES_PORT_ENV_VAR) != null
                    || SystemUtils.getenv(KubernetesProperties.KUBERNETES_SERVICE_HOST_ENV_VAR) != null
                    || SystemUtils.getenv(KubernetesProperties.KUBERNETES_SERVICE_PORT_ENV_VAR) != null
                    || SystemUtils.getenv(KubernetesProperties.APPD_KUBERNETES_ENV_VAR) != null;
        }catch (SecurityException se){
            logger.warn("Hit SecurityException trying to read kubernetes environment properties", se);
        }
        return retVal;
    }
}
