/*
 * Reads HTTP request attributes from a request object of unknown type through reflection: method,
 * path, scheme, local and remote address and port, query, content length and headers. It can also
 * inject a header into the request. Each getter fetches a RequestAccessors for the request's
 * runtime class from REQUEST_ACCESSORS. That object is built once from the request's public
 * getters and from getters on the declared type of its requestPacket field. Most getters try the
 * request's own getUri/getPath/Host header first and use the packet only when that gives an empty
 * result. The reflective getters turn lookup and invocation failures into null, 0 or "" instead of
 * throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Reads HTTP request details by reflection, using the request's public accessors
 * first and falling back to its request packet field.
 */
public class MuleHttpReflectorUtils implements MuleConstants {
    /**
     * The first three names are looked up as public no-arg methods on the request class. The
     * getRequestURI through getQueryString names are looked up on the declared type of the
     * requestPacket field.
     */
    private static final String GET_HTTP_METHOD = "getMethod";
    private static final String GET_URI_METHOD = "getUri";
    private static final String GET_PATH_METHOD = "getPath";
    private static final String GET_REQUEST_URI_METHOD = "getRequestURI";
    private static final String IS_SECURE_METHOD = "isSecure";
    private static final String GET_LOCAL_ADDRESS_METHOD = "getLocalAddress";
    private static final String GET_LOCAL_PORT_METHOD = "getLocalPort";
    private static final String GET_REMOTE_HOST_METHOD = "getRemoteHost";
    private static final String GET_REMOTE_PORT_METHOD = "getRemotePort";
    private static final String GET_QUERY_STRING_METHOD = "getQueryString";
    /**
     * The Host header is used to guess the scheme, local host and local port when the URI lacks
     * them. It is queried as written and then in lowercase.
     */
    private static final String HOST_HEADER_KEY = "Host";
    private static final String CONTENT_LENGTH_HEADER_KEY = "Content-Length";
    /**
     * Used by getDefaultPortForScheme for "http" when neither the URI nor the Host header carries
     * a port.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    /**
     * Shared by every no-arg reflective invocation; with zero elements there is nothing in it a
     * callee could change.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Keyed by the request's runtime class and never cleared, so it holds one entry per class
     * seen. A class with no matching members still gets an entry whose members are null, so its
     * reflective lookup is not repeated.
     */
    private static final ConcurrentMap<Class, RequestAccessors> REQUEST_ACCESSORS =
            new AdaptableConcurrentHashMap(4);

    /**
     * Static helpers only; no instances.
     */
    private MuleHttpReflectorUtils(){}

    /**
     * Reads only the request's public getMethod, with no packet fallback. A missing method, a
     * failed call or a non-String result gives "" rather than null.
     */
    protected static String getHTTPMethod(IADLogger logger, Object requestObject){
        Object httpMethod = getMethodValueIfPresent(requestObject,
                getRequestAccessors(requestObject).getMethodMethod);
        return httpMethod instanceof String ? (String)httpMethod : "";
    }

    protected static String getUri(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasPublicRequestFallback()){
            String uri = getUriPathFromRequest(requestObject, accessors);
            if(!StringOperations.isEmpty(uri)){
                return uri;
            }
        }
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            return getStringMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.getRequestUriMethod);
        }
        return null;
    }

    /**
     * A URI scheme wins first. Failing that, the public branch returns "http" whenever a Host
     * header is present, so the packet's isSecure is consulted only when neither is available.
     */
    protected static String getScheme(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasPublicRequestFallback()){
            String scheme = getSchemeFromRequest(requestObject, accessors);
            if(!StringOperations.isEmpty(scheme)){
                return scheme;
            }
        }
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            Object isSecure = getMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.isSecureMethod);
            // isSecure must return a Boolean. Null, a failed call or any other type leaves the
            // scheme null.
            if(Boolean.TRUE.equals(isSecure)){
                return "https";
            }
            if(Boolean.FALSE.equals(isSecure)){
                return "http";
            }
        }
        return null;
    }

    /**
     * The Content-Length header is tried before the field and is not gated on
     * hasPublicRequestFallback. A non-numeric header parses to 0, which is non-null, so 0 is
     * returned without reading the contentLength field.
     */
    protected static int getContentLength(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        Integer headerContentLength = getIntegerHeaderValueIfPresent(requestObject,
                CONTENT_LENGTH_HEADER_KEY, accessors);
        if(headerContentLength != null){
            return headerContentLength.intValue();
        }
        Object contentLength = getFieldValueIfPresent(requestObject, accessors.contentLengthField);
        // A Long field is narrowed with intValue, so large values wrap. For example, 5000000000L
        // becomes 705032704.
        if(contentLength instanceof Long){
            return ((Long)contentLength).intValue();
        }
        return contentLength instanceof Integer ? ((Integer)contentLength).intValue() : 0;
    }

    /**
     * Order is: the host of the parsed getUri() result, then the host part of the Host header,
     * then the packet's getLocalAddress.
     */
    protected static String getLocalAddress(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasPublicRequestFallback()){
            String localAddress = getLocalAddressFromRequest(requestObject, accessors);
            if(!StringOperations.isEmpty(localAddress)){
                return localAddress;
            }
        }
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            return getStringMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.getLocalAddressMethod);
        }
        return null;
    }

    /**
     * The public branch falls back to a scheme default port. Whenever a scheme can be derived, it
     * returns 80 or DEFAULT_HTTPS_PORT, and the packet is reached only when that yields 0.
     */
    protected static int getLocalPort(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasPublicRequestFallback()){
            int localPort = getLocalPortFromRequest(requestObject, accessors);
            if(localPort > 0){
                return localPort;
            }
        }
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            return getIntegerMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.getLocalPortMethod);
        }
        return 0;
    }

    /**
     * The remote host has no public-accessor source here; only the packet's getRemoteHost is read.
     */
    protected static String getRemoteAddress(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            return getStringMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.getRemoteHostMethod);
        }
        return null;
    }

    /**
     * Only an Integer result from the packet's getRemotePort counts; anything else gives 0.
     */
    protected static int getRemotePort(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            return getIntegerMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.getRemotePortMethod);
        }
        return 0;
    }

    /**
     * The public branch returns the raw, still percent-encoded query without its leading '?'. For
     * example, "/a?x=1%20" gives "x=1%20".
     */
    protected static String getQueryString(IADLogger logger, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.hasPublicRequestFallback()){
            String query = getQueryFromUri(requestObject, accessors);
            if(!StringOperations.isEmpty(query)){
                return query;
            }
        }
        if(accessors.hasRequestPacketField()){
            Object requestPacket = getFieldValueIfPresent(requestObject, accessors.requestPacketField);
            return getStringMethodValueIfPresent(requestPacket,
                    accessors.requestPacketAccessors.getQueryStringMethod);
        }
        return null;
    }

    /**
     * Paths are tried in order: the raw path of the parsed URI, then a manual parse of the getUri
     * string, then getPath().
     */
    private static String getUriPathFromRequest(Object requestObject, RequestAccessors accessors){
        URI uri = getRequestUri(requestObject, accessors);
        if(uri != null && !StringOperations.isEmpty(uri.getRawPath())){
            return uri.getRawPath();
        }
        // getUri is invoked a second time here. Only a String result helps, covering strings that
        // URI rejected in getRequestUri.
        String rawUri = getStringMethodValueIfPresent(requestObject, accessors.getUriMethod);
        String path = rawUri != null ? getPathFromRawUri(rawUri) : null;
        if(!StringOperations.isEmpty(path)){
            return path;
        }
        return getStringMethodValueIfPresent(requestObject, accessors.getPathMethod);
    }

    /**
     * The URI scheme is returned as given, so its case is preserved.
     */
    private static String getSchemeFromRequest(Object requestObject, RequestAccessors accessors){
        URI uri = getRequestUri(requestObject, accessors);
        String scheme = uri != null ? uri.getScheme() : null;
        if(!StringOperations.isEmpty(scheme)){
            return scheme;
        }
        // The mere presence of a non-empty Host header implies "http"; https is never inferred
        // from the header.
        return StringOperations.isEmpty(getHeaderValueIfPresent(requestObject, HOST_HEADER_KEY, accessors))
                ? null : "http";
    }

    private static String getLocalAddressFromRequest(Object requestObject, RequestAccessors accessors){
        // Repeats the callers' guard so the helper returns null on its own for classes with
        // neither getUri nor getPath.
        if(!accessors.hasPublicRequestFallback()){
            return null;
        }
        String localAddress = getHostFromUri(requestObject, accessors);
        if(!StringOperations.isEmpty(localAddress)){
            return localAddress;
        }
        // Used only when getUri gave no host, for example a relative URI such as "/a/b".
        return getHostFromHostHeader(getHeaderValueIfPresent(requestObject, HOST_HEADER_KEY, accessors));
    }

    private static int getLocalPortFromRequest(Object requestObject, RequestAccessors accessors){
        if(!accessors.hasPublicRequestFallback()){
            return 0;
        }
        // URI.getPort gives -1 when no port is written, so the > 0 test treats both -1 and 0 as
        // absent.
        int port = getPortFromUri(requestObject, accessors);
        if(port > 0){
            return port;
        }
        port = getPortFromHostHeader(getHeaderValueIfPresent(requestObject, HOST_HEADER_KEY, accessors));
        if(port > 0){
            return port;
        }
        return getDefaultPortForScheme(getSchemeFromRequest(requestObject, accessors));
    }

    private static String getHostFromUri(Object requestObject, RequestAccessors accessors){
        URI uri = getRequestUri(requestObject, accessors);
        return uri != null ? uri.getHost() : null;
    }

    private static int getPortFromUri(Object requestObject, RequestAccessors accessors){
        URI uri = getRequestUri(requestObject, accessors);
        // A null URI reports 0, and an explicit URI with no port reports -1. Both fail the
        // callers' positive-port test.
        return uri != null ? uri.getPort() : 0;
    }

    private static String getQueryFromUri(Object requestObject, RequestAccessors accessors){
        URI uri = getRequestUri(requestObject, accessors);
        return uri != null ? uri.getRawQuery() : null;
    }

    /**
     * getUri may return either a URI or a String. Any other type, or a String that fails to parse,
     * gives null.
     */
    private static URI getRequestUri(Object requestObject, RequestAccessors accessors){
        Object uri = getMethodValueIfPresent(requestObject, accessors.getUriMethod);
        if(uri instanceof URI){
            return (URI)uri;
        }
        return uri instanceof String ? parseUri((String)uri) : null;
    }

    private static String getPathFromRawUri(String rawUri){
        if(rawUri == null || rawUri.length() == 0){
            return null;
        }
        URI uri = parseUri(rawUri);
        if(uri != null && !StringOperations.isEmpty(uri.getRawPath())){
            return uri.getRawPath();
        }
        // Manual fallback: everything before the first '?' is the path.
        int queryIndex = rawUri.indexOf('?');
        if(queryIndex == 0){
            return "/";
        }
        String path = queryIndex > 0 ? rawUri.substring(0, queryIndex) : rawUri;
        // A leftover "://" means the string has a scheme and authority but no separable path. That
        // string is not returned as a path.
        if(StringOperations.isEmpty(path) || path.contains("://")){
            return uri != null && uri.isAbsolute() ? "/" : null;
        }
        return path;
    }

    /**
     * Returns null for empty input and for strings URI rejects, so callers can treat bad syntax
     * like a missing URI.
     */
    private static URI parseUri(String rawUri){
        if(rawUri == null || rawUri.length() == 0){
            return null;
        }
        try{
            return new URI(rawUri);
        }catch(URISyntaxException exception){
            return null;
        }
    }

    /**
     * Type-strict: a non-String result, such as a CharSequence, becomes null.
     */
    private static String getStringMethodValueIfPresent(Object target, Method method){
        Object value = getMethodValueIfPresent(target, method);
        return value instanceof String ? (String)value : null;
    }

    /**
     * Only an Integer result counts. A Long, a String or a failed call gives 0, which callers read
     * as "no port".
     */
    private static int getIntegerMethodValueIfPresent(Object target, Method method){
        Object value = getMethodValueIfPresent(target, method);
        return value instanceof Integer ? ((Integer)value).intValue() : 0;
    }

    /**
     * Fields come from findField, already made accessible. A target of the wrong class raises
     * IllegalArgumentException, which becomes null like any other failure.
     */
    private static Object getFieldValueIfPresent(Object target, Field field){
        if(target == null || field == null){
            return null;
        }
        try{
            return field.get(target);
        }catch(IllegalAccessException exception){
            return null;
        }catch(IllegalArgumentException exception){
            return null;
        }catch(RuntimeException exception){
            return null;
        }
    }

    private static Object getMethodValueIfPresent(Object target, Method method){
        return getMethodValueIfPresent(target, method, EMPTY_ARGS);
    }

    /**
     * InvocationTargetException wraps an exception thrown by the getter itself. Turning it into
     * null makes a throwing getter indistinguishable from an absent one. A mismatched argument
     * count surfaces as IllegalArgumentException.
     */
    private static Object getMethodValueIfPresent(Object target, Method method, Object[] args){
        if(target == null || method == null){
            return null;
        }
        try{
            return method.invoke(target, args);
        }catch(IllegalAccessException exception){
            return null;
        }catch(IllegalArgumentException exception){
            return null;
        }catch(InvocationTargetException exception){
            return null;
        }catch(RuntimeException exception){
            return null;
        }
    }

    /**
     * Needs the public getHeaderValue(String). The lowercase name, for example "content-length",
     * is tried only when the exact name gives null or a non-String.
     */
    private static String getHeaderValueIfPresent(Object requestObject, String headerName,
                                                  RequestAccessors accessors){
        if(accessors.getHeaderValueMethod == null){
            return null;
        }
        String headerValue = getHeaderValue(requestObject, headerName, accessors);
        if(headerValue == null){
            headerValue = getHeaderValue(requestObject, headerName.toLowerCase(), accessors);
        }
        return headerValue;
    }

    private static String getHeaderValue(Object requestObject, String headerName,
                                         RequestAccessors accessors){
        Object value = getMethodValueIfPresent(requestObject, accessors.getHeaderValueMethod,
                new Object[]{headerName});
        return value instanceof String ? (String)value : null;
    }

    /**
     * An empty or missing header gives null, so the caller moves on to the next source. Any parse
     * failure, such as "12a" or " 42" with a space, gives 0 instead.
     */
    private static Integer getIntegerHeaderValueIfPresent(Object requestObject, String headerName,
                                                          RequestAccessors accessors){
        String headerValue = getHeaderValueIfPresent(requestObject, headerName, accessors);
        if(StringOperations.isEmpty(headerValue)){
            return null;
        }
        try{
            return Integer.parseInt(headerValue);
        }catch(NumberFormatException exception){
            return 0;
        }
    }

    /**
     * Takes the first comma-separated entry, trimmed. For example, "[::1]:8080" gives "::1", and
     * "example.com:8443" gives "example.com". A bare "fe80::1" has several colons and is returned
     * whole. An unclosed "[" entry is also returned whole, bracket included.
     */
    private static String getHostFromHostHeader(String hostHeader){
        if(hostHeader == null || hostHeader.length() == 0){
            return null;
        }
        String host = hostHeader.split(",", 2)[0].trim();
        if(host.length() == 0){
            return null;
        }
        if(host.startsWith("[")){
            int endBracket = host.indexOf(']');
            return endBracket > 0 ? host.substring(1, endBracket) : host;
        }
        int colon = host.lastIndexOf(':');
        // A single colon after the first character marks a port. Several colons mean an
        // unbracketed IPv6 literal, so nothing is stripped.
        if(colon > 0 && host.indexOf(':') == colon){
            return host.substring(0, colon);
        }
        return host;
    }

    /**
     * Mirrors getHostFromHostHeader's splitting. For example, "[::1]:8080" has its bracket at
     * index 4 and ':' at 5, so parsing starts at 6 and gives 8080. "h:" leaves nothing after the
     * colon and gives 0. "h:-1" parses to -1, which callers reject with their > 0 test.
     */
    private static int getPortFromHostHeader(String hostHeader){
        if(hostHeader == null || hostHeader.length() == 0){
            return 0;
        }
        String host = hostHeader.split(",", 2)[0].trim();
        if(host.length() == 0){
            return 0;
        }
        int portStart = -1;
        if(host.startsWith("[")){
            int endBracket = host.indexOf(']');
            if(endBracket > 0 && host.length() > endBracket + 1 && host.charAt(endBracket + 1) == ':'){
                portStart = endBracket + 2;
            }
        }else{
            int colon = host.lastIndexOf(':');
            if(colon > 0 && host.indexOf(':') == colon){
                portStart = colon + 1;
            }
        }
        if(portStart < 0 || portStart >= host.length()){
            return 0;
        }
        try{
            return Integer.parseInt(host.substring(portStart));
        }catch(NumberFormatException exception){
            return 0;
        }
    }

    /**
     * The comparison is case-sensitive, so a scheme such as "HTTPS" gets 0.
     */
    private static int getDefaultPortForScheme(String scheme){
        if("https".equals(scheme)){
            return DEFAULT_HTTPS_PORT;
        }
        return "http".equals(scheme) ? DEFAULT_HTTP_PORT : 0;
    }

    /**
     * Walks up the superclass chain because getDeclaredField sees only the current class's own
     * fields, private ones included. setAccessible is needed for field.get on private fields. A
     * denial, such as SecurityException or another runtime exception, gives null instead of
     * continuing the search.
     */
    private static Field findField(Class requestClass, String fieldName){
        Class currentClass = requestClass;
        while(currentClass != null){
            try{
                Field field = currentClass.getDeclaredField(fieldName);
                if(!field.isAccessible()){
                    field.setAccessible(true);
                }
                return field;
            }catch(NoSuchFieldException exception){
                currentClass = currentClass.getSuperclass();
            }catch(SecurityException exception){
                return null;
            }catch(RuntimeException exception){
                return null;
            }
        }
        return null;
    }

    private static Method findPublicNoArgMethod(Class requestClass, String methodName){
        return findPublicMethod(requestClass, methodName, new Class[0]);
    }

    private static Method findPublicStringArgMethod(Class requestClass, String methodName){
        return findPublicMethod(requestClass, methodName, new Class[]{String.class});
    }

    /**
     * Class.getMethod finds public methods, inherited ones included. Making them accessible lets
     * invoke succeed when the public method is declared on a non-public class.
     */
    private static Method findPublicMethod(Class requestClass, String methodName, Class[] parameterTypes){
        try{
            Method method = requestClass.getMethod(methodName, parameterTypes);
            if(!method.isAccessible()){
                method.setAccessible(true);
            }
            return method;
        }catch(NoSuchMethodException exception){
            return null;
        }catch(SecurityException exception){
            return null;
        }catch(RuntimeException exception){
            return null;
        }
    }

    /**
     * Unsynchronized get-then-putIfAbsent: two threads racing on a new class may both build
     * accessors, but putIfAbsent keeps the first and both return that one. A null request gets
     * NONE, which is not cached.
     */
    private static RequestAccessors getRequestAccessors(Object requestObject){
        if(requestObject == null){
            return RequestAccessors.NONE;
        }
        Class requestClass = requestObject.getClass();
        RequestAccessors accessors = REQUEST_ACCESSORS.get(requestClass);
        if(accessors != null){
            return accessors;
        }
        accessors = RequestAccessors.forClass(requestClass);
        RequestAccessors existingAccessors = REQUEST_ACCESSORS.putIfAbsent(requestClass, accessors);
        return existingAccessors != null ? existingAccessors : accessors;
    }

    /**
     * Immutable set of reflective members for one request class. Any member may be null when the
     * class lacks it, and every reader checks for that through the null-tolerant helpers.
     */
    private static final class RequestAccessors {
        /**
         * All members null, so each getter returns its default for a null request.
         */
        private static final RequestAccessors NONE =
                new RequestAccessors(null, RequestPacketAccessors.NONE, null, null, null, null, null, null, null);

        private final Field requestPacketField;
        private final RequestPacketAccessors requestPacketAccessors;
        private final Field contentLengthField;
        private final Method getMethodMethod;
        private final Method getUriMethod;
        private final Method getPathMethod;
        private final Method getHeaderValueMethod;
        private final Method getHeaderNamesMethod;
        private final Method getHeaderValuesMethod;

        private RequestAccessors(Field requestPacketField,
                                 RequestPacketAccessors requestPacketAccessors,
                                 Field contentLengthField,
                                 Method getMethodMethod,
                                 Method getUriMethod,
                                 Method getPathMethod,
                                 Method getHeaderValueMethod,
                                 Method getHeaderNamesMethod,
                                 Method getHeaderValuesMethod){
            this.requestPacketField = requestPacketField;
            this.requestPacketAccessors = requestPacketAccessors;
            this.contentLengthField = contentLengthField;
            this.getMethodMethod = getMethodMethod;
            this.getUriMethod = getUriMethod;
            this.getPathMethod = getPathMethod;
            this.getHeaderValueMethod = getHeaderValueMethod;
            this.getHeaderNamesMethod = getHeaderNamesMethod;
            this.getHeaderValuesMethod = getHeaderValuesMethod;
        }

        /**
         * Both fields are searched for by name through the whole superclass chain. The methods
         * must be public, either declared or inherited.
         */
        private static RequestAccessors forClass(Class requestClass){
            Field requestPacketField = findField(requestClass, "requestPacket");
            return new RequestAccessors(
                    requestPacketField,
                    RequestPacketAccessors.forField(requestPacketField),
                    findField(requestClass, "contentLength"),
                    findPublicNoArgMethod(requestClass, GET_HTTP_METHOD),
                    findPublicNoArgMethod(requestClass, GET_URI_METHOD),
                    findPublicNoArgMethod(requestClass, GET_PATH_METHOD),
                    findPublicStringArgMethod(requestClass, "getHeaderValue"),
                    findPublicNoArgMethod(requestClass, "getHeaderNames"),
                    findPublicStringArgMethod(requestClass, "getHeaderValues"));
        }

        /**
         * Gates the public-accessor branch of getUri, getScheme, getLocalAddress, getLocalPort and
         * getQueryString. getPath alone is enough to open it.
         */
        private boolean hasPublicRequestFallback(){
            return getUriMethod != null || getPathMethod != null;
        }

        private boolean hasRequestPacketField(){
            return requestPacketField != null;
        }
    }

    /**
     * Methods come from the field's declared type rather than from the runtime class of its value.
     * Only methods visible on that type are found, though invoking them still dispatches to any
     * override.
     */
    private static final class RequestPacketAccessors {
        private static final RequestPacketAccessors NONE =
                new RequestPacketAccessors(null, null, null, null, null, null, null);

        private final Method getRequestUriMethod;
        private final Method isSecureMethod;
        private final Method getLocalAddressMethod;
        private final Method getLocalPortMethod;
        private final Method getRemoteHostMethod;
        private final Method getRemotePortMethod;
        private final Method getQueryStringMethod;

        private RequestPacketAccessors(Method getRequestUriMethod,
                                       Method isSecureMethod,
                                       Method getLocalAddressMethod,
                                       Method getLocalPortMethod,
                                       Method getRemoteHostMethod,
                                       Method getRemotePortMethod,
                                       Method getQueryStringMethod){
            this.getRequestUriMethod = getRequestUriMethod;
            this.isSecureMethod = isSecureMethod;
            this.getLocalAddressMethod = getLocalAddressMethod;
            this.getLocalPortMethod = getLocalPortMethod;
            this.getRemoteHostMethod = getRemoteHostMethod;
            this.getRemotePortMethod = getRemotePortMethod;
            this.getQueryStringMethod = getQueryStringMethod;
        }

        /**
         * Without a requestPacket field, every packet getter is null and the packet branches give
         * their defaults.
         */
        private static RequestPacketAccessors forField(Field requestPacketField){
            if(requestPacketField == null){
                return NONE;
            }
            Class requestPacketClass = requestPacketField.getType();
            return new RequestPacketAccessors(
                    findPublicNoArgMethod(requestPacketClass, GET_REQUEST_URI_METHOD),
                    findPublicNoArgMethod(requestPacketClass, IS_SECURE_METHOD),
                    findPublicNoArgMethod(requestPacketClass, GET_LOCAL_ADDRESS_METHOD),
                    findPublicNoArgMethod(requestPacketClass, GET_LOCAL_PORT_METHOD),
                    findPublicNoArgMethod(requestPacketClass, GET_REMOTE_HOST_METHOD),
                    findPublicNoArgMethod(requestPacketClass, GET_REMOTE_PORT_METHOD),
                    findPublicNoArgMethod(requestPacketClass, GET_QUERY_STRING_METHOD));
        }
    }

    /**
     * Returns a new mutable HashMap, empty when the request lacks getHeaderNames or
     * getHeaderValues. The debug message is logged for any empty result, including a request that
     * simply has no headers.
     */
    protected static Map<String, String> getHeaderMap(IADLogger logger, Object requestObject){
        Map<String,String> headerValuesMap = new HashMap<String, String>();
        populateHeaders(headerValuesMap, requestObject);
        if(headerValuesMap.isEmpty()){
            logger.debug("Could not retrieve headers().names() and getHeaderValues()");
        }
        return headerValuesMap;
    }

    /**
     * getHeaderNames must return a Collection of names. For each name, getHeaderValues(name) must
     * return a Collection, which is joined with commas into one map value. A name whose values are
     * not a Collection is skipped. A repeated name overwrites its earlier entry.
     */
    private static void populateHeaders(Map<String,String> headerValuesMap, Object requestObject){
        RequestAccessors accessors = getRequestAccessors(requestObject);
        if(accessors.getHeaderNamesMethod == null || accessors.getHeaderValuesMethod == null){
            return;
        }
        Object headersObj = getMethodValueIfPresent(requestObject, accessors.getHeaderNamesMethod);
        if(!(headersObj instanceof Collection)){
            return;
        }
        Collection<String> headers = (Collection<String>) headersObj;
        for(String header : headers){
            Object valuesObj = getMethodValueIfPresent(requestObject, accessors.getHeaderValuesMethod,
                    new Object[]{header});
            if(valuesObj instanceof Collection){
                Collection<String> values = (Collection<String>)valuesObj;
                String commaSepValues = StringOperations.convertToCommaSeparateString(values);
                headerValuesMap.put(header, commaSepValues);
            }
        }
    }

    /**
     * Goes through ReflectionUtility with a getter expression rather than the cached accessors, so
     * no lowercase retry is made for the header name.
     */
    public static String getCorrelationHeader(Object requestObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, "getHeaderValue(singularityheader)");
    }

    public static String getTraceparentHeader(Object requestObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, "getHeaderValue(traceparent)");
    }

    public static String getTracestateHeader(Object requestObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, "getHeaderValue(tracestate)");
    }

    /**
     * getHeaderNames serves only as a presence check. The header is written into the paramsMap
     * inside the request's headers field. The map is copied into a LinkedHashMap, which keeps its
     * order, and the copy is written back instead of the existing map being changed. An existing
     * entry with the same name is replaced by a single-value list.
     */
    @SuppressWarnings("unchecked")
    public static void addHeader(IADLogger logger, Object request, String headerName, String header) {
        try{
            Object headerNames = ReflectionUtility.invokeMethod(request, "getHeaderNames");
            if(headerNames == null){
                logger.debug("Headers object was null for Mule HTTP Exit");
                return;
            }

            Object mockParameterMap = ReflectionUtility.getField(request, "headers", true);
            Map<String, LinkedList<String>> paramsMap = (Map<String, LinkedList<String>>) ReflectionUtility.getField(mockParameterMap, "paramsMap", true);
            // A null paramsMap makes this constructor throw NullPointerException. The general
            // Exception handler catches it and logs it.
            Map<String, LinkedList<String>> newParamsMap = new LinkedHashMap<String, LinkedList<String>>(paramsMap);

            LinkedList<String> headerValues = new LinkedList<String>();
            headerValues.add(header);
            newParamsMap.put(headerName, headerValues);

            ReflectionUtility.setField(mockParameterMap, "paramsMap", newParamsMap, true);
        } catch (ReflectionException e){
            // A ReflectionException is logged only when isCached() is false. Any other exception,
            // such as a ClassCastException when paramsMap is not a Map, is logged every time.
            if(!e.isCached()){
                logger.error("Error occurred in decorating Mule HTTP Exit request object", e);
            }
        } catch (Exception e){
            logger.error("Error occurred in decorating Mule HTTP Exit request object", e);
        }
    }

}
