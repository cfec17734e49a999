package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

/**
 * REST payload of a Jersey 1.x (com.sun.jersey) call, read from the ContainerRequest that is
 * the first argument of WebApplicationImpl.handleRequest(request, response).
 */
public class SunRestPayload extends RestPayload {

    /**
     * Null when there is no first argument, it is null, or getRequestUri returns anything but a
     * java.net.URI; the getters below then leave their field unset.
     */
    private URI requestUri() {
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        try {
            Object uri = ReflectionUtility.invokeSimpleGetter(paramValues[0], "getRequestUri");
            return uri instanceof URI ? (URI) uri : null;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not read the Jersey request URI", e);
            }
            return null;
        }
    }

    @Override
    public String getRestHost() {
        // The value is cached only once it is found, so a failed read is tried again on the next
        // call.
        if (restHost == null) {
            URI uri = requestUri();
            if (uri != null) {
                restHost = uri.getHost();
            }
        }
        return restHost;
    }

    @Override
    public String getRestPort() {
        if (restPort == null) {
            URI uri = requestUri();
            if (uri != null) {
                // A URI with no explicit port reports -1, so the port then reads "-1".
                restPort = Integer.toString(uri.getPort());
            }
        }
        return restPort;
    }

    @Override
    public String getHttpMethod() {
        if (httpMethod == null && paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            try {
                Object method = ReflectionUtility.invokeSimpleGetter(paramValues[0], "getMethod");
                // A null method leaves httpMethod unset, so it is read again on the next call.
                httpMethod = method == null ? null : method.toString();
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.debug("Could not read the Jersey request method", e);
                }
            }
        }
        return httpMethod;
    }

    @Override
    public String getRestURI() {
        if (restURI == null) {
            URI uri = requestUri();
            if (uri != null) {
                restURI = uri.getPath();
            }
        }
        return restURI;
    }
}
