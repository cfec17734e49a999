/*
 * Stateless reflective helpers for WebClient exits. One adds a header by calling
 * addHeader(CharSequence, CharSequence) on the request object through reflection. The other turns
 * a java.net.URI into an HTTPHost and fills in default ports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebClientReflector {

    @Inject
    public WebClientReflector() {
    }

    void addHeader(IADLogger logger, Object operations, String headerName, String header) {
        Class[] argTypes = {CharSequence.class, CharSequence.class};
        Object[] argValues = {headerName, header};

        try {
            // The call is looked up by name and by two CharSequence parameter types, so a carrier
            // whose addHeader has other parameter types fails here.
            ReflectionUtility.invokeMethod(operations, "addHeader", argTypes, argValues);
        } catch (ReflectionException e) {
            // Failures are logged at error level only when the exception reports isCached as
            // false; cached failures pass silently.
            if (!e.isCached()) {
                logger.error("Unable to set headers in request");
            }
        }
    }

    public HTTPHost createHttpHost(IADLogger logger, Object uri) {
        HTTPHost httpHost = null;
        // A null value or any non-URI object fails this check, and the method returns null.
        if (uri instanceof URI) {
            URI javaNetURI = (URI) uri;
            String protocol = javaNetURI.getScheme();
            String host = javaNetURI.getHost();
            int port = javaNetURI.getPort();
            String path = javaNetURI.getPath();
            String query = javaNetURI.getQuery();

            // A URI without an explicit port gives -1. For example, an https URI with no port gets
            // 443 and an http one gets 80; any other scheme keeps -1.
            if (port == -1) {
                if ("http".equals(protocol)) {
                    port = 80;
                } else if ("https".equals(protocol)) {
                    port = 443;
                }
            }
            httpHost = new HTTPHost(protocol, host, port, path, query);
        } else {
            logger.debug("Unable to create HttpHost");
        }
        return httpHost;
    }
}
