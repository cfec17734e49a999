/*
 * Checks that the settings for querying the container-info service are present, creates a
 * ClusterAgentAPIConnector from the collected properties, and maps the service's JSON reply onto a
 * ContainerMetadataResponse. The checks are chained with && and ||, so a check runs only if the
 * earlier ones passed.
 */
package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;
import com.fenvetra.ee.agent.util.container.ContainerMetadataResponse;

import java.util.Arrays;

public class ContainerInfoClusterAgentApiService extends ContainerInfoFetchService {

    /**
     * Gives the checks made in checkAndInitPropertiesMap in readable form and in the same order;
     * getRequirementsList renders them with Arrays.toString as one bracketed, comma-separated
     * string.
     */
    private static final String[] requirementsList = new String[]{
            "APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE",
            "(APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name)",
            "(APPDYNAMICS_POD_NAME or appdynamics.pod.name or HOSTNAME)",
            "(APPDYNAMICS_POD_NAMESPACE or appdynamics.pod.namespace or /var/run/secrets/kubernetes.io/serviceaccount/namespace)"
    };

    @Override
    protected boolean checkAndInitPropertiesMap() {
        boolean requirementsPresent = false;

        requirementsPresent = checkAndInitProp("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE", null) &&
                checkAndInitProp("APPDYNAMICS_CONTAINER_NAME", "appdynamics.container.name");

        // HOSTNAME is consulted only when neither pod-name key was accepted, and the namespace
        // file is read only when neither namespace key was.
        requirementsPresent = requirementsPresent &&
                (checkAndInitProp("APPDYNAMICS_POD_NAME", "appdynamics.pod.name") ||
                        checkAndInitProp("HOSTNAME", null));

        requirementsPresent = requirementsPresent &&
                (checkAndInitProp("APPDYNAMICS_POD_NAMESPACE", "appdynamics.pod.namespace") ||
                        checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "namespace", false));

        return requirementsPresent;
    }

    @Override
    protected String getRequirementsList() {
        return Arrays.toString(requirementsList);
    }

    @Override
    protected void createApiConnector() {
        apiConnector = new ClusterAgentAPIConnector(propertiesMap, maxRetryCount);
    }

    @Override
    protected boolean parseResponse(String response) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson maps the whole reply onto ContainerMetadataResponse. Any exception,
            // including malformed JSON, logs the raw reply and returns false, and the field keeps
            // its previous value.
            containerMetadataResponse = objectMapper.readValue(response, ContainerMetadataResponse.class);
            return true;
        } catch (Exception e) {
            logger.warn("Unable to parse json response= " + response);
            return false;
        }
    }
}
