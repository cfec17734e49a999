package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AHttpRequestPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives the naming scheme that names discovered servlet business transactions. The "uri" scheme
 * (also used for an empty type) names a request from its URI:
 * <ul>
 * <li>uri-length: first-n-segments (default), last-n-segments or full;</li>
 * <li>segment-length: how many segments, 2 by default;</li>
 * <li>uri-suffix-scheme: none (default), http-method, parameter-value, header-value or
 * cookie-value, with suffix-key naming the parameter, header or cookie; the suffix is appended
 * after a dot when the request has it.</li>
 * </ul>
 * With the defaults, "/shop/cart/items/42" is named "/shop/cart".
 */
@Singleton
public class ServletNamingSchemeParser implements INamingSchemeParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletNamingSchemeParser");

    public static final String URI_SCHEME = "uri";

    public static final String URI_LENGTH = "uri-length";
    public static final String SEGMENT_LENGTH = "segment-length";
    public static final String URI_SUFFIX_SCHEME = "uri-suffix-scheme";
    public static final String SUFFIX_KEY = "suffix-key";

    public static final String FIRST_N_SEGMENTS = "first-n-segments";
    public static final String LAST_N_SEGMENTS = "last-n-segments";
    public static final String FULL = "full";

    public static final String SUFFIX_HTTP_METHOD = "http-method";
    public static final String SUFFIX_PARAMETER = "parameter-value";
    public static final String SUFFIX_HEADER = "header-value";
    public static final String SUFFIX_COOKIE = "cookie-value";

    static final int DEFAULT_SEGMENT_LENGTH = 2;

    private static final INamingScheme URI_NAMING_SCHEME = new URINamingScheme();

    @Inject
    public ServletNamingSchemeParser() {
    }

    /**
     * The scheme for the type, or null for a type servlets do not know.
     */
    public INamingScheme parseNamingScheme(String namingSchemeType) {
        // A null or empty type, or "uri" in any case, all give the same shared scheme instance.
        if (namingSchemeType == null || namingSchemeType.isEmpty() || URI_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return URI_NAMING_SCHEME;
        }
        // A null return lets the caller tell that servlets do not know this type.
        logger.debug("Unknown servlet naming scheme type: " + namingSchemeType);
        return null;
    }

    /**
     * Names an HTTP request from its URI segments, optionally with a suffix read from the request.
     */
    static class URINamingScheme implements INamingScheme {

        public String getName(IMatchPointPayload payload, Map<String, String> properties) {
            if (!(payload instanceof AHttpRequestPayload)) {
                return null;
            }
            AHttpRequestPayload request = (AHttpRequestPayload) payload;
            String uri = request.getUri();
            if (uri == null) {
                return null;
            }
            // An unset or empty uri-length means first-n-segments.
            String name = nameFromUri(uri, property(properties, URI_LENGTH, FIRST_N_SEGMENTS),
                    parseInt(property(properties, SEGMENT_LENGTH, null), DEFAULT_SEGMENT_LENGTH));
            String suffix = suffix(request, property(properties, URI_SUFFIX_SCHEME, null), property(properties, SUFFIX_KEY, null));
            // An empty suffix is ignored. With http-method, "/shop/cart/items/42" is named
            // "/shop/cart.GET".
            if (suffix != null && !suffix.isEmpty()) {
                name = name + "." + suffix;
            }
            return name;
        }
    }

    /**
     * The URI cut to its first or last n segments; "/" and a URI with fewer segments stay whole.
     */
    static String nameFromUri(String uri, String uriLength, int segmentLength) {
        // The query string is dropped first, so "/a/b?x=1" is named from "/a/b".
        int query = uri.indexOf('?');
        if (query >= 0) {
            uri = uri.substring(0, query);
        }
        // full, or a segment length of 0 or less, gives the URI without its query but otherwise
        // unchanged, trailing slash included.
        if (FULL.equalsIgnoreCase(uriLength) || segmentLength <= 0) {
            return uri;
        }
        List<String> segments = new ArrayList<String>();
        // Empty pieces from leading, doubled or trailing slashes are dropped: "//a//b/" gives [a,
        // b].
        for (String segment : uri.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        // Short URIs are rebuilt from their segments, so "/a/b/" becomes "/a/b" and "" or "/"
        // becomes "/".
        if (segments.size() <= segmentLength) {
            return segments.isEmpty() ? "/" : "/" + join(segments);
        }
        // Any uri-length other than last-n-segments keeps the first n. With last-n and 2,
        // "/shop/cart/items/42" gives "/items/42".
        List<String> kept = LAST_N_SEGMENTS.equalsIgnoreCase(uriLength)
                ? segments.subList(segments.size() - segmentLength, segments.size())
                : segments.subList(0, segmentLength);
        return "/" + join(kept);
    }

    private static String suffix(AHttpRequestPayload request, String scheme, String key) {
        // With no scheme there is no suffix.
        if (scheme == null) {
            return null;
        }
        if (SUFFIX_HTTP_METHOD.equalsIgnoreCase(scheme)) {
            return request.getHttpMethod();
        }
        // Parameter, header and cookie suffixes need a key; without one there is no suffix.
        if (key == null) {
            return null;
        }
        if (SUFFIX_PARAMETER.equalsIgnoreCase(scheme)) {
            return request.getParameter(key);
        }
        if (SUFFIX_HEADER.equalsIgnoreCase(scheme)) {
            return request.getHeader(key);
        }
        if (SUFFIX_COOKIE.equalsIgnoreCase(scheme)) {
            return request.getCookieValue(key);
        }
        // An unknown scheme gives no suffix instead of an error.
        return null;
    }

    private static String join(List<String> segments) {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    private static String property(Map<String, String> properties, String key, String defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.get(key);
        // An empty property counts as unset, so it takes the default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed: " 3 " gives 3.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
