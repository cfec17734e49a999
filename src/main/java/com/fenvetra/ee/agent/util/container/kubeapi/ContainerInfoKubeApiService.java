/*
 * Gathers the settings needed to read this pod's details from the Kubernetes API, creates a
 * KubeAPIConnector from them, and pulls this container's ID out of the reply.
 * checkAndInitPropertiesMap requires the container name, the service host and port, the pod name,
 * the namespace, and the service-account token and ca.crt files; the && chain stops at the first
 * missing item. parseResponse then scans the raw reply text instead of building a JSON tree. It
 * stores the formatted ID in containerMetadataResponse and reports whether the ID was found.
 */
package com.fenvetra.ee.agent.util.container.kubeapi;

import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;
import com.fenvetra.ee.agent.util.io.Console;

import java.util.Arrays;

public class ContainerInfoKubeApiService extends ContainerInfoFetchService {

    private static final String[] requirementsList = new String[]{
            "(APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name)",
            "KUBERNETES_SERVICE_HOST",
            "KUBERNETES_SERVICE_PORT",
            "(APPDYNAMICS_POD_NAME or appdynamics.pod.name or HOSTNAME)",
            "(APPDYNAMICS_POD_NAMESPACE or appdynamics.pod.namespace or /var/run/secrets/kubernetes.io/serviceaccount/namespace)",
            "/var/run/secrets/kubernetes.io/serviceaccount/token",
            "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"
    };

    @Override
    protected boolean checkAndInitPropertiesMap() {
        boolean requirementsPresent = false;

        requirementsPresent = checkAndInitProp("APPDYNAMICS_CONTAINER_NAME", "appdynamics.container.name") &&
                checkAndInitProp("KUBERNETES_SERVICE_HOST", null) &&
                checkAndInitProp("KUBERNETES_SERVICE_PORT", null);

        requirementsPresent = requirementsPresent &&
                (checkAndInitProp("APPDYNAMICS_POD_NAME", "appdynamics.pod.name") ||
                        checkAndInitProp("HOSTNAME", null));

        // The namespace file is read only if neither namespace key was set; the token and ca.crt
        // files are checked after that, and both are required.
        requirementsPresent = requirementsPresent &&
                (checkAndInitProp("APPDYNAMICS_POD_NAMESPACE", "appdynamics.pod.namespace") ||
                        checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "namespace", false)) &&
                checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "token", false) &&
                checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "ca.crt", true);

        return requirementsPresent;
    }

    @Override
    protected String getRequirementsList() {
        return Arrays.toString(requirementsList);
    }

    @Override
    protected void createApiConnector() {
        apiConnector = new KubeAPIConnector(propertiesMap, maxRetryCount);
    }

    @Override
    protected boolean parseResponse(String response) {

        // Raw scan of the response instead of full json parsing; only container name and ID are needed

        long startTime = System.currentTimeMillis();

        String containerStatusStart = "containerStatuses\":[";
        // Without containerStatuses the scan has no starting point, so the method fails here
        // without touching containerMetadataResponse.
        int i = response.indexOf(containerStatusStart);
        if (i == -1) {
            logger.warn("Response body does not have 'containerStatuses'");
            return false;
        }

        // Cutting the text at the match makes offsets start at the key, so tokenPos can begin just
        // past its opening bracket.
        response = response.substring(i);

        String ourContainerName = propertiesMap.get("APPDYNAMICS_CONTAINER_NAME");
        if(ourContainerName == null){
            ourContainerName = propertiesMap.get("appdynamics.container.name");
        }

        String finalContainerId = null;
        char[] rawCharArr = response.toCharArray();
        // Starts at 1 because the scan begins inside the containerStatuses array; the loop ends
        // when that array's closing bracket brings the count back to 0.
        int listStart = 1;
        int tokenPos = containerStatusStart.length();

        // object nesting depth; keys are only read at the top level of a container status entry
        int containerInfoStart = 0;
        // These are cleared at the start of each entry, so an entry that has no containerID does
        // not take another entry's ID.
        String tempContainerName = "", tempContainerId = "";
        while (listStart != 0) {
            char ch = rawCharArr[tokenPos];

            // A quote at depth 1 of the top-level list starts a key. For name and containerID, the
            // value is read starting three characters after the key's closing quote, which skips
            // the quote-colon-quote sequence, so the reply must have no whitespace there. For the
            // entry {"name":"app","containerID":"id-1"} this yields app and id-1.
            if (ch == '"' && containerInfoStart == 1 && listStart == 1) {
                tokenPos += 1;
                ch = rawCharArr[tokenPos];

                String key = "";
                while (ch != '"') {
                    key += ch;
                    tokenPos++;
                    ch = rawCharArr[tokenPos];
                }

                if (key.equals("name") || key.equals("containerID")) {
                    tokenPos += 3;
                    ch = rawCharArr[tokenPos];
                    String val = "";

                    while (ch != '"') {
                        val += ch;
                        tokenPos++;
                        ch = rawCharArr[tokenPos];
                    }

                    if (key.equals("name"))
                        tempContainerName = val;
                    else if (key.equals("containerID"))
                        tempContainerId = val;
                }

            } else if (ch == ':' && containerInfoStart == 1 && rawCharArr[tokenPos + 1] == '"') {
                // This branch is reached when a key other than name or containerID is followed by
                // a string value. Skipping to the value's closing quote stops braces and brackets
                // inside it from being counted, and stops its text from being read as keys.
                tokenPos++;
                tokenPos++;
                ch = rawCharArr[tokenPos];

                while (ch != '"') {
                    tokenPos++;
                    ch = rawCharArr[tokenPos];
                }

            } else if (ch == '{') {
                containerInfoStart++;
                if (containerInfoStart == 1) {
                    tempContainerName = "";
                    tempContainerId = "";
                }
            } else if (ch == '}') {
                containerInfoStart--;
                // An entry matches only when its closing brace brings the depth back to 0 and its
                // name equals ourContainerName. A null container name never matches, so the loop
                // then runs to the end of the list.
                if (containerInfoStart == 0 && tempContainerName.equals(ourContainerName)) {
                    finalContainerId = tempContainerId;
                    break;
                }
            } else if (ch == '[') {
                listStart++;
            } else if (ch == ']') {
                listStart--;
            }

            tokenPos++;
        }

        if (finalContainerId != null) {
            String parsedOutput = "For container=" + ourContainerName + " , containerID=" + finalContainerId;
            logger.info(parsedOutput);
            finalContainerId = formatContainerId(finalContainerId);

        }else{
            Console.out().println("Container Info NOT present for container=" + ourContainerName + " in API Response");
            logger.warn("Container Info NOT present for container=" + ourContainerName + " in API Response");
        }

        logger.info("Time taken in parsing response = " + ((System.currentTimeMillis() - startTime)) + " ms");

        // This is written even when nothing matched, so a failed lookup sets containerID to null.
        containerMetadataResponse.containerID = finalContainerId;

        return (finalContainerId != null);
    }
}
