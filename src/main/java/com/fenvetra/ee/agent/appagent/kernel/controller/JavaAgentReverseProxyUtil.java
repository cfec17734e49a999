/*
 * Decides whether a controller request should carry a reverse-proxy Host entry. If so, it writes
 * the account name plus a fixed suffix into the request payload under Host. Two checks must both
 * pass: the controller host contains none of the SaaS marker suffixes, and a cached flag is true.
 * The flag is resolved lazily from an environment variable, then from a system property, and
 * setReverseProxyConfiguration can replace it at any time.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.rest.RESTRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class JavaAgentReverseProxyUtil {

    public static final String REVERSE_PROXY_ENABLED = "appdynamics.reverse.proxy.enabled";
    public static final String APPDYNAMICS_REVERSE_PROXY_ENABLED_ENV_VAR = "APPDYNAMICS_REVERSE_PROXY_ENABLED";
    private static final String AUTH_HOST_HEADER_SUFFIX = ".vendor.example";
    private static final String CUSTOMER_HOST_SAAS_APPD_TEST = ".saas.vendor-test.example";
    private static final String CUSTOMER_HOST_SAAS_APPD_PROD = ".saas.vendor.example";
    private static final String CUSTOMER_HOST_SAAS_APPD_PROD_INTERNAL = ".vendor-int.example";
    private static final String HOST_HEADER = "Host";
    /**
     * Three states: null means not yet resolved, so the next check reads the environment or system
     * property. Once set, it is not read again until it is set to null.
     */
    private static Boolean reverseProxyEnabled = null;
    private static String[] customerHostSaasMarkers = { CUSTOMER_HOST_SAAS_APPD_PROD,
            CUSTOMER_HOST_SAAS_APPD_PROD_INTERNAL, CUSTOMER_HOST_SAAS_APPD_TEST };

    /**
     * Substring match, so a marker anywhere in the host name counts. Any host ending in one of the
     * marker suffixes returns false here.
     */
    private static boolean isReverseProxyEnabled(String controllerHost) {

        final String controllerHostname = controllerHost;
        for (String marker : customerHostSaasMarkers) {
            if (controllerHostname.contains(marker)) {
                // SaaS controller hosts are not reached through the reverse proxy
                return false;
            }

        }

        return true;
    }

    /**
     * Passing null clears the cache, so the next check resolves from the environment variable or
     * system property again.
     */
    public static void setReverseProxyConfiguration(Boolean enabled) {
        reverseProxyEnabled = enabled;
    }

    private static boolean checkReverseProxyEnabled(ILogger logger) {
        if (reverseProxyEnabled == null) {
            // When present, the environment variable wins over the system property.
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // value caches false.
            String envVarValue = SystemUtils.getenv(APPDYNAMICS_REVERSE_PROXY_ENABLED_ENV_VAR);

            if (envVarValue != null) {
                logger.debug("Found env variable [" + APPDYNAMICS_REVERSE_PROXY_ENABLED_ENV_VAR + "] equals "
                        + envVarValue);
                reverseProxyEnabled = Boolean.parseBoolean(envVarValue);
            } else {
                // Remember - nodeproperty should take precedence over env or system property
                // and the set method would be triggered whenever there is a change in node properties
                // so no need to check here.
                reverseProxyEnabled = Boolean.getBoolean(REVERSE_PROXY_ENABLED);
            }
        }

        if (reverseProxyEnabled) {
            return true;
        }

        return false;
    }

    protected static void checkAndAddReverseProxyConfiguration(RESTRequest request, String controllerHost, ILogger logger) {
        // && short-circuits, so the flag, and with it the environment lookup, is resolved only for
        // non-SaaS hosts.
        if (isReverseProxyEnabled(controllerHost) && checkReverseProxyEnabled(logger)) {
            // When the payload is null a fresh map is created and attached to the request.
            Map<String, Object> configRequestPayload = request.getPayload();
            if (configRequestPayload == null) {
                configRequestPayload = new HashMap<String, Object>();
                request.setPayload(configRequestPayload);
            }

            // The value is built on each call from the current account name: an account name X
            // becomes X followed by AUTH_HOST_HEADER_SUFFIX.
            Object reverseProxyHeader = getReverseProxyHeader(AgentAccountInfoStore.getInstance().getAccountName());
            // put replaces any Host entry already in the payload.
            configRequestPayload.put(HOST_HEADER, reverseProxyHeader);
            logger.debug("Reverse Proxy Enabled, Added host header : " + reverseProxyHeader);
        } else {
            logger.debug("To enable reverse proxy, use the node property or set env/system variables");
        }
    }

    private static Object getReverseProxyHeader(String accountName) {
        Object hostHeader = accountName + AUTH_HOST_HEADER_SUFFIX;
        return hostHeader;

    }
}
