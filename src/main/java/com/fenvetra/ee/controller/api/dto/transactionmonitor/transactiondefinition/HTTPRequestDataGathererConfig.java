package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Gathers data of HTTP requests: parameters, cookies, headers, session keys and the session id.
 */
public class HTTPRequestDataGathererConfig extends ADataGathererConfig {

    private static final long serialVersionUID = 1L;

    /**
     * The arrays start empty rather than null, so an unconfigured gatherer can be iterated
     * directly. The setters store whatever they receive, null included, so this default holds only
     * until a setter is called.
     */
    private HTTPRequestParameter[] requestParameters = new HTTPRequestParameter[0];

    private String[] cookieNames = new String[0];

    private String[] headers = new String[0];

    private String[] sessionKeys = new String[0];

    /**
     * False by default. The session id is gathered only once this is switched on.
     */
    private boolean gatherSessionId;

    public HTTPRequestDataGathererConfig() {
    }

    public HTTPRequestParameter[] getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(HTTPRequestParameter[] requestParameters) {
        this.requestParameters = requestParameters;
    }

    public String[] getCookieNames() {
        return cookieNames;
    }

    public void setCookieNames(String[] cookieNames) {
        this.cookieNames = cookieNames;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public String[] getSessionKeys() {
        return sessionKeys;
    }

    public void setSessionKeys(String[] sessionKeys) {
        this.sessionKeys = sessionKeys;
    }

    public boolean isGatherSessionId() {
        return gatherSessionId;
    }

    public void setGatherSessionId(boolean gatherSessionId) {
        this.gatherSessionId = gatherSessionId;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each array's contents, and prints null for a null array.
        return "HTTPRequestDataGathererConfig[" + "requestParameters=" + java.util.Arrays.toString(requestParameters) + ", " + "cookieNames=" + java.util.Arrays.toString(cookieNames) + ", " + "headers=" + java.util.Arrays.toString(headers) + ", " + "sessionKeys=" + java.util.Arrays.toString(sessionKeys) + ", " + "gatherSessionId=" + gatherSessionId + "]";
    }
}
