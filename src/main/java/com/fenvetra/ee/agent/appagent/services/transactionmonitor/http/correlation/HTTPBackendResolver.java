package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Names HTTP backends from the {@link HTTPHost} of an {@link HTTPCurrentExitCall}: host, port, URL
 * and query string are the identifying properties; which of them name the backend is up to the
 * HTTP backend discovery configuration. A singleton, shared by every HTTP exit interceptor.
 */
public class HTTPBackendResolver extends AFastBackendResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.HTTPBackendResolver");

    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String URL = "URL";
    public static final String QUERY_STRING = "QUERY_STRING";

    /** One slot per identifying property: host, port, URL, query string. */
    private static final int NUM_PROPERTIES = 4;

    private static final HTTPBackendResolver _instance = new HTTPBackendResolver();

    private volatile List<AgentBackendDiscoveryConfig> discoveryConfigs = Collections.emptyList();
    private volatile boolean bciAllowed = true;

    private HTTPBackendResolver() {
        super();
    }

    public static HTTPBackendResolver getInstance() {
        return _instance;
    }

    /**
     * Takes the HTTP backend discovery rules of a new configuration.
     */
    public void setDiscoveryConfig(List<AgentBackendDiscoveryConfig> configs, boolean bciAllowed) {
        this.discoveryConfigs = configs == null ? Collections.<AgentBackendDiscoveryConfig>emptyList() : configs;
        this.bciAllowed = bciAllowed;
        logger.debug("HTTP backend discovery configs set: " + this.discoveryConfigs.size() + ", bci allowed: " + bciAllowed);
    }

    public List<AgentBackendDiscoveryConfig> getDiscoveryConfigs() {
        return discoveryConfigs;
    }

    public boolean isBciAllowed() {
        return bciAllowed;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * "host:port", the key backends were cached under before identifying properties existed.
     */
    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        HTTPHost host = getHttpHost(exitCall);
        if (host == null) {
            return null;
        }
        return host.getHost() + ":" + host.getPort();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) throws Exception {
        Map<String, String> properties = constructIdentifyingPropertiesMap(new String[NUM_PROPERTIES],
                exitCall.getMatchedConfig(), exitCall, invokedObject);
        if (properties == null || properties.isEmpty()) {
            // Without a configuration naming the properties, host and port name the backend.
            HTTPHost host = getHttpHost(exitCall);
            if (host == null) {
                return null;
            }
            properties = new LinkedHashMap<String, String>();
            properties.put(HOST, host.getHost());
            properties.put(PORT, String.valueOf(host.getPort()));
        }
        return properties;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        return getRuntimeValueForIdentifyingProperty(bio, exitCall, invokedObject);
    }

    /**
     * The value of one identifying property read from the exit call's host; an unknown property
     * or an exit call without a host gives null.
     */
    @Override
    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                                        CurrentExitCall exitCall, Object invokedObject) {
        HTTPHost host = getHttpHost(exitCall);
        if (host == null || bio == null) {
            return null;
        }
        return getValue(host, bio.getName());
    }

    static String getValue(HTTPHost host, String propertyName) {
        if (HOST.equals(propertyName)) {
            return host.getHost();
        } else if (PORT.equals(propertyName)) {
            return String.valueOf(host.getPort());
        } else if (URL.equals(propertyName)) {
            return host.getDisplayURL();
        } else if (QUERY_STRING.equals(propertyName)) {
            return host.getQuery();
        }
        return null;
    }

    /**
     * The URL when it identifies the backend, else "host:port", else the property values joined.
     */
    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        if (identifyingProperties == null || identifyingProperties.isEmpty()) {
            return null;
        }
        String url = identifyingProperties.get(URL);
        if (url != null) {
            String query = identifyingProperties.get(QUERY_STRING);
            return query == null || query.isEmpty() ? url : url + "?" + query;
        }
        String host = identifyingProperties.get(HOST);
        String port = identifyingProperties.get(PORT);
        if (host != null && port != null) {
            return host + getUserFriendlyBackendNameDelimiter() + port;
        }
        StringBuilder sb = new StringBuilder();
        for (String value : identifyingProperties.values()) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(getUserFriendlyBackendNameDelimiter());
            }
            sb.append(value);
        }
        return sb.toString();
    }

    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        return ":";
    }

    @Override
    public String[] getInputArray() {
        return new String[NUM_PROPERTIES];
    }

    private static HTTPHost getHttpHost(CurrentExitCall exitCall) {
        if (exitCall instanceof HTTPCurrentExitCall) {
            return ((HTTPCurrentExitCall) exitCall).getHttpHost();
        }
        return null;
    }
}
