/*
 * Resolves the container ID for the whole process through one shared instance and caches it. A
 * system property, or else an environment variable, chooses the source. Unset, empty, or none in
 * any letter case means reading the cgroup v1 proc file and then the v2 one; any other value
 * builds a fetch service that asks a remote API.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.container.clusteragentapi.ContainerInfoClusterAgentApiService;
import com.fenvetra.ee.agent.util.container.kubeapi.ContainerInfoKubeApiService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class ContainerIdExtractor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.ContainerIdExtractor");
    /**
     * Returned by the service path whenever no ID was obtained, so that path never yields null.
     */
    public static final String INVALID_CONTAINER_ID = "000000000000000000000000000000000000000000000000000000000000000";
    private static final ContainerIdExtractor INSTANCE = new ContainerIdExtractor();
    public static final String KUBEAPI_SERVICE = "kubeapi";
    public static final String NONE = "none";
    private ContainerInfoFetchService containerInfoFetchService;
    private String containerID;

    private ContainerIdExtractor() {
    }

    public static ContainerIdExtractor getInstance() {
        return INSTANCE;
    }

    public String getContainerID() {
        // Only a non-null result is kept, so when the cgroup path finds nothing, every later call
        // repeats the detection.
        if (containerID == null) {
            containerID = fetchContainerID();
        }

        return containerID;
    }

    /**
     * The field is set only on the service path, once getContainerID has run, so before that call
     * and on the cgroup path this returns false.
     */
    public boolean shouldUseContainerInfoFetchService() {
        return containerInfoFetchService != null;
    }

    public ContainerInfoFetchService getContainerInfoFetchService() {
        return containerInfoFetchService;
    }

    public boolean isKubeApiFetchService() {
        return containerInfoFetchService != null && containerInfoFetchService instanceof ContainerInfoKubeApiService;
    }

    public boolean isCAMetadataFetchService() {
        return containerInfoFetchService != null && containerInfoFetchService instanceof ContainerInfoClusterAgentApiService;
    }

    protected String fetchContainerID() {

        String containerInfoFetchService = System.getProperty("appdynamics.containerinfo.fetch.service");
        if (StringOperations.isEmpty(containerInfoFetchService)) {
            containerInfoFetchService = System.getenv("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE");
        }

        if (StringOperations.isEmpty(containerInfoFetchService) || StringOperations.eqIgnoresCase(NONE, containerInfoFetchService)) {
            AbstractCGroupDetector cGroup = new CGroupV1Detector(logger);

            String id = cGroup.discoverContainerId();
            if (id != null) {
                return id;
            }
            // V2 is tried only when v1 returns null, and its result, which may be null, is
            // returned as is.
            cGroup = new CGroupV2Detector(logger);
            id = cGroup.discoverContainerId();
            return id;
        }
        return fetchContainerIDFromService(containerInfoFetchService);
    }

    private String fetchContainerIDFromService(String fetchServiceType) {
        String id = null;

        logger.info("Fetching container info from " + fetchServiceType);
        // Only the exact lowercase value kubeapi selects the kube API service; any other value
        // selects the cluster agent service.
        if (KUBEAPI_SERVICE.equals(fetchServiceType)) {
            containerInfoFetchService = new ContainerInfoKubeApiService();
        } else { //this is the default value
            containerInfoFetchService = new ContainerInfoClusterAgentApiService();
        }

        // The service stays in the field even when its requirements fail, so
        // shouldUseContainerInfoFetchService still returns true afterwards.
        if (containerInfoFetchService.checkAndInitRequirements()) {
            containerInfoFetchService.extractMetadataFromService();
            id = containerInfoFetchService.getContainerID();
        } else {
            logger.warn("Couldn't create ContainerInfoFetchService as requirements not met.");
        }

        return id == null ? INVALID_CONTAINER_ID : id;
    }
}
