/*
 * Base for services that fetch container metadata from a remote API with retries.
 * checkAndInitRequirements first has the subclass fill the properties map, then build the
 * connector. extractMetadataFromService then calls the connector once per attempt until one of
 * three things happens: parseResponse accepts a 200 body, the API answers 400, 401 or 403, or the
 * attempt limit is reached. The map and the connector are static, so every instance reads and
 * replaces the same ones; parsed results go into containerMetadataResponse, which the getters
 * read.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ContainerInfoFetchService {
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.ContainerInfoFetchService");

    /**
     * Shared by all instances. setPropertiesMap replaces it for every one of them, and the
     * checkAndInit helpers write into it.
     */
    protected static Map<String, String> propertiesMap = new HashMap<>();
    protected static APIConnector apiConnector;

    protected ContainerMetadataResponse containerMetadataResponse = new ContainerMetadataResponse();
    protected final int maxRetryCount;

    /**
     * The system property wins over the environment variable. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException out of the constructor.
     */
    protected ContainerInfoFetchService(int defaultRetryCount) {
        String retryCount = System.getProperty("appdynamics.containerinfo.max.retry.count");
        if (retryCount == null) {
            retryCount = System.getenv("APPDYNAMICS_CONTAINERINFO_MAX_RETRY_COUNT");
        }
        maxRetryCount = retryCount == null ? defaultRetryCount : Integer.parseInt(retryCount);
    }

    protected ContainerInfoFetchService() {
        this(15);
    }

    public void setPropertiesMap(Map<String, String> propertiesMap) {
        ContainerInfoFetchService.propertiesMap = propertiesMap;
    }

    public void setApiConnector(APIConnector apiConnector) {
        ContainerInfoFetchService.apiConnector = apiConnector;
    }

    public ContainerMetadataResponse getContainerMetadataResponse() {
        return containerMetadataResponse;
    }

    /**
     * Unlike the retry setting, the environment variable is checked first, and the system property
     * only when it is unset. The value is stored under whichever name supplied it, and an empty
     * value fails as if it were missing.
     */
    protected static boolean checkAndInitProp(String envPropName, String sysPropName) {
        String propName = envPropName;
        String value = System.getenv(envPropName);
        if (value == null) {
            if (sysPropName != null) {
                propName = sysPropName;
                value = System.getProperty(sysPropName);
            }
        }
        if (value == null || value.isEmpty()) {
            logger.warn(propName + " Not Found or empty!");
            return false;
        } else {
            propertiesMap.put(propName, value);
            return true;
        }
    }

    /**
     * For a certificate file the absolute path is stored; otherwise the trimmed first line is
     * stored. In both cases the bare file name is the key, and a missing, unreadable or zero-byte
     * file fails before it is opened.
     */
    protected static boolean checkFileAndInitProp(String dirName, String fileName, boolean isCertFile) {
        File file = new File(dirName + File.separatorChar + fileName);
        if (!isFilePresent(file)) {
            logger.warn(file.getAbsolutePath() + " Not present or readable or empty");
            return false;
        } else {
            try {
                if (isCertFile) {
                    propertiesMap.put(fileName, file.getAbsolutePath());
                    return true;
                } else {
                    String data = new BufferedReader(new FileReader(file)).readLine().trim();
                    if (!data.isEmpty()) {
                        propertiesMap.put(fileName, data);
                        return true;
                    } else {
                        logger.warn(file.getAbsolutePath() + " is empty");
                        return false;
                    }
                }
            } catch (IOException e) {
                logger.error("Cannot Read " + file.getAbsolutePath() + " : " + e.getMessage());
                return false;
            }
        }
    }

    private static boolean isFilePresent(File nameFile) {
        return nameFile.exists() && nameFile.canRead() && nameFile.length() != 0;
    }

    public static class APIResponse {
        public int responseCode;
        public String responseBody;
        public Exception exception;
    }

    public String getContainerID() {
        return containerMetadataResponse.containerID;
    }

    public String getWorkloadKind() {
        return containerMetadataResponse.kind;
    }

    public String getWorkloadKindUid() {
        return containerMetadataResponse.uid;
    }

    public String getPodUid() {
        return containerMetadataResponse.podUID;
    }

    public String getNamespace() {
        return containerMetadataResponse.namespace;
    }

    public void extractMetadataFromService() {
        long startTime = System.currentTimeMillis();

        executeApiRequest();

        logger.info("Time taken in executing request = " + (System.currentTimeMillis() - startTime) + " ms");
        if (getContainerID() != null) {
            Console.out().println("Fetched containerID: " + getContainerID());
        }
    }

    /**
     * Attempts are numbered from 1 because APIConnector logs its settings on attempt 1 and closes
     * its client when the number reaches its own limit.
     */
    private void executeApiRequest() {
        int currentAttempt = 1;
        boolean retry = true;
        while (retry) {
            APIResponse apiResponse = apiConnector.executeHttpRequest(currentAttempt);
            int code = apiResponse.responseCode;
            String responseString = apiResponse.responseBody;
            Exception apiRequestError = apiResponse.exception;

            // A null body means the request threw, so the attempt is retried. A 200 body that
            // parseResponse rejects, or a body with any other code such as 500, is also retried.
            if (responseString != null) {
                if (code == 200 && parseResponse(responseString)) {
                    retry = false;
                } else if (code == 403 || code == 401 || code == 400) {
                    Console.out().println("Unable to extract container id as api returned response: " + responseString);
                    retry = false;
                }
            }

            // Checked after the success test, so the last attempt can still succeed; the loop ends
            // here whatever the outcome.
            if (currentAttempt == maxRetryCount) {
                if (retry) {
                    Console.out().println("Unable to extract container id even after " + maxRetryCount + " attempts.");
                }
                if (apiRequestError != null) {
                    Console.out().println("Last API Service request for container id failed due to error: " + apiRequestError);
                }
                retry = false;
            }

            //Let's not sleep after last attempt
            if (retry) {
                // With the default limit of 15, the waits after attempts 1 to 14 run 5, 10, up to
                // 70 seconds, 525 seconds in all. An interrupt is only logged, and the loop
                // carries on.
                try {
                    // wait grows linearly with the attempt number
                    Thread.sleep(currentAttempt * 5000L);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                }
                currentAttempt++;
            }
        }
    }

    protected String formatContainerId(String unFormattedId) {
        String formattedId = unFormattedId.substring(unFormattedId.lastIndexOf("/") + 1);
        if (formattedId.matches("^[a-fA-F0-9]+$")) {
            logger.info("Detected appropriate hex string container ID: " + formattedId);
            return formattedId;
        }
        logger.warn("Container ID is not a valid hex string: " + formattedId);
        return null;
    }

    public String getPropertiesMapString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (Iterator<Map.Entry<String, String>> iterator = propertiesMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // Any entry keyed token is masked, so a result such as {host=h, token=*********} can
            // be printed and logged.
            sb.append(key).append('=').append(key.equals("token") ? "*********" : value);
            if (iterator.hasNext()) {
                sb.append(',').append(' ');
            } else break;
        }
        return sb.append('}').toString();
    }

    public boolean checkAndInitRequirements() {
        if (checkAndInitPropertiesMap()) {
            String logMessage = "API service Properties Successfully Initialized: " + getPropertiesMapString();
            Console.out().println(logMessage);
            logger.info(logMessage);

            createApiConnector();

            // createApiConnector must leave a connector in the static field, since it is read
            // here; a null URI or client means the subclass could not build the request.
            if ((apiConnector.getTargetUri() == null) || (apiConnector.getHttpClient() == null)) {
                logMessage = "Could not create Http Client for URI - " +
                        (apiConnector.getTargetUri() == null ? "null" : apiConnector.getTargetUri().toString());
                Console.out().println(logMessage);
                logger.warn(logMessage);
                return false;
            }
            return true;
        } else {
            // On failure, both the partial map and getRequirementsList are printed and logged.
            String logMessage = "API service Properties partially Initialized: " + getPropertiesMapString();
            Console.out().println(logMessage);
            logger.warn(logMessage);
            logMessage = "Failed to create ContainerInfoFetchService. Make sure, following are configured and accessible to Agent\n" + getRequirementsList();
            logger.warn(logMessage);
            Console.out().println(logMessage);
            return false;
        }
    }

    protected abstract boolean checkAndInitPropertiesMap();

    protected abstract String getRequirementsList();

    protected abstract void createApiConnector();

    protected abstract boolean parseResponse(String responseString);
}
