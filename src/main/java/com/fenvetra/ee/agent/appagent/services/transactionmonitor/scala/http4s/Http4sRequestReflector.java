package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads and decorates http4s client requests (org.http4s.Request) by reflection: the URI's
 * rendering gives the target, the method its name, and a raw header is appended to the
 * request's header list.
 */
@Singleton
public class Http4sRequestReflector {

    static final String HEADER_RAW_CLASS = "org.http4s.Header$Raw";
    static final String CI_STRING_CLASS = "org.typelevel.ci.CIString";

    @Inject
    public Http4sRequestReflector() {
    }

    public HTTPHost createHttpHost(IADLogger logger, Object request) {
        // The rendered string is tried first. If that getter chain yields nothing, the URI object
        // itself is used and its toString is parsed.
        Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "uri.renderString");
        if (uri == null) {
            uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "uri");
        }
        // With neither form available there is no host, and null is returned.
        if (uri == null) {
            return null;
        }
        try {
            // Any exception, for example a URISyntaxException from a string java.net.URI rejects,
            // yields null instead of propagating.
            return HttpHostUtil.httpHostConstructor(new URI(uri.toString()));
        } catch (Exception e) {
            logger.debug("Could not parse http4s URI " + uri, e);
            return null;
        }
    }

    public String getRequestMethod(IADLogger logger, Object request) {
        // Yields null when the getter chain fails, and never throws.
        Object method = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "method.name");
        return method == null ? null : method.toString();
    }

    public String getHeader(Object request, String name) {
        Object headers = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "headers.headers");
        // A null or non-Iterable header list gives null, the same as no matching header.
        if (headers instanceof Iterable) {
            for (Object header : (Iterable<?>) headers) {
                Object headerName = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "name");
                // Names compare case-insensitively and the first match is returned. For example,
                // looking up "traceparent" finds a header named "Traceparent".
                if (headerName != null && name.equalsIgnoreCase(headerName.toString())) {
                    Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "value");
                    return value == null ? null : value.toString();
                }
            }
        }
        return null;
    }

    /**
     * Appends Header.Raw(CIString(name), value) to the request's header list.
     */
    public void decorateHeader(IADLogger logger, Object request, String name, String value) {
        // Any failure, such as a class, method or constructor not found, is only logged at debug.
        // The request is then left without the header.
        try {
            // The http4s classes are loaded through the request's own class loader, so they match
            // the classes the request was built with. Passing false skips static initialisation at
            // lookup.
            ClassLoader loader = request.getClass().getClassLoader();
            Object list = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "headers.headers");
            Class<?> ciClass = Class.forName(CI_STRING_CLASS, false, loader);
            // The invoke target is null, so apply must be reachable as a static method on
            // CIString.
            Object ciName = ciClass.getMethod("apply", String.class).invoke(null, name);
            Class<?> rawClass = Class.forName(HEADER_RAW_CLASS, false, loader);
            Object header = rawClass.getConstructor(ciClass, String.class).newInstance(ciName, value);
            ImmutableLists.append(logger, list, header);
        } catch (Exception e) {
            logger.debug("Could not add header " + name + " to http4s request", e);
        }
    }
}
