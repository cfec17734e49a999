package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Describes the HTTP backend of an exit call started through the agent API from its URL: the
 * host, port and URL identify it (as for instrumented HTTP clients), and "host:port" is its
 * display name. A URL without explicit port uses the protocol's default port.
 */
@Singleton
public class ApiHttpHelper
{
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String URL_PROPERTY = "URL";

    @Inject
    public ApiHttpHelper()
    {
    }

    /**
     * Keys keep insertion order: host, port, URL. A null URL gives an empty map, not null.
     */
    public Map<String, String> createIdentifyingProperties(URL url)
    {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        if (url == null)
        {
            return properties;
        }
        properties.put(HOST, url.getHost());
        properties.put(PORT, String.valueOf(port(url)));
        String path = url.getPath();
        properties.put(URL_PROPERTY, path == null || path.isEmpty() ? "/" : path);
        return properties;
    }

    public String getDisplayName(URL url)
    {
        return url == null ? null : url.getHost() + ":" + port(url);
    }

    static int port(URL url)
    {
        return url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
    }
}
