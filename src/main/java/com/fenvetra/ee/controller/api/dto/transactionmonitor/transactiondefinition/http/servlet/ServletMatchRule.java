package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

/**
 * Matches HTTP requests (servlets and web frameworks) by method, URI, host, port, parameters, headers and cookies.
 */
public class ServletMatchRule extends IMatchPointRule {

    private static final long serialVersionUID = 1L;

    /**
     * All conditions are null until set; the no-argument constructor assigns nothing.
     */
    private HTTPMethod httpMethod;

    private StringMatch uri;

    private StringMatch host;

    /**
     * A StringMatch like the others, so a port is given as text such as "8080".
     */
    private StringMatch port;

    private StringMatch className;

    /**
     * These arrays are stored and returned as is, not copied, so changes through either reference
     * show in the rule.
     */
    private HTTPParameterMatchData[] parameters;

    private HTTPParameterMatchData[] headers;

    /**
     * Typed as CookieMatchData, while parameters and headers take the base HTTPParameterMatchData.
     */
    private CookieMatchData[] cookies;

    private NameValuePair[] ruleProperties;

    /**
     * Reuses the POJO SplitConfig, as EJBMatchRule does.
     */
    private SplitConfig methodSplitConfig;

    public ServletMatchRule() {
    }

    public HTTPMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HTTPMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public StringMatch getUri() {
        return uri;
    }

    public void setUri(StringMatch uri) {
        this.uri = uri;
    }

    public StringMatch getHost() {
        return host;
    }

    public void setHost(StringMatch host) {
        this.host = host;
    }

    public StringMatch getPort() {
        return port;
    }

    public void setPort(StringMatch port) {
        this.port = port;
    }

    public StringMatch getClassName() {
        return className;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public HTTPParameterMatchData[] getParameters() {
        return parameters;
    }

    public void setParameters(HTTPParameterMatchData[] parameters) {
        this.parameters = parameters;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return headers;
    }

    public void setHeaders(HTTPParameterMatchData[] headers) {
        this.headers = headers;
    }

    public CookieMatchData[] getCookies() {
        return cookies;
    }

    public void setCookies(CookieMatchData[] cookies) {
        this.cookies = cookies;
    }

    public NameValuePair[] getRuleProperties() {
        return ruleProperties;
    }

    public void setRuleProperties(NameValuePair[] ruleProperties) {
        this.ruleProperties = ruleProperties;
    }

    public SplitConfig getMethodSplitConfig() {
        return methodSplitConfig;
    }

    public void setMethodSplitConfig(SplitConfig methodSplitConfig) {
        this.methodSplitConfig = methodSplitConfig;
    }

    @Override
    public String toString() {
        // Subclasses without their own toString print this with the label "ServletMatchRule"; the
        // PHP script, page, action and web service rules override it and print only their own
        // fields.
        return "ServletMatchRule[" + "httpMethod=" + httpMethod + ", " + "uri=" + uri + ", " + "host=" + host + ", " + "port=" + port + ", " + "className=" + className + ", " + "parameters=" + java.util.Arrays.toString(parameters) + ", " + "headers=" + java.util.Arrays.toString(headers) + ", " + "cookies=" + java.util.Arrays.toString(cookies) + ", " + "ruleProperties=" + java.util.Arrays.toString(ruleProperties) + ", " + "methodSplitConfig=" + methodSplitConfig + "]";
    }
}
