package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.io.Serializable;

/**
 * Agent-side copy of a request cookie, so match rules and naming read cookies the same way
 * whatever server type the request came from. A max age of -1 means none was given.
 */
public class RequestCookie implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    /**
     * -1 stands for "not given". The reflector also maps a missing or non-numeric getMaxAge to -1.
     */
    private int maxAge = -1;
    private String path;
    private boolean secure;

    /**
     * Name and value are fixed at construction. Max age, path and secure are set afterwards.
     */
    public RequestCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public String toString() {
        // The value is printed as well as the name.
        return name + "=" + value;
    }
}
