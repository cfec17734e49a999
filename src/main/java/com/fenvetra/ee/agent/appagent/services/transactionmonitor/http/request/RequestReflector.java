package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads servlet requests (javax.servlet and jakarta.servlet alike) through reflection on the
 * methods the servlet API defines, so the agent links against no servlet jar. A failing call is
 * logged once per class and method and answers null (or -1 for numbers).
 */
public class RequestReflector implements IHttpRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.RequestReflector");

    /**
     * One shared instance, so the method cache covers every request and thread. The
     * ConcurrentHashMap makes the shared use possible.
     */
    private static final RequestReflector INSTANCE = new RequestReflector();

    private static final Class<?>[] NO_TYPES = new Class<?>[0];
    private static final Class<?>[] STRING_TYPE = new Class<?>[] { String.class };
    /**
     * A sentinel for misses, because ConcurrentHashMap refuses null values. Caching the miss
     * spares a reflective lookup on every request.
     */
    private static final Object NOT_FOUND = new Object();

    /** Method per "class#name/arity"; NOT_FOUND when the class has none. */
    private final Map<String, Object> methodCache = new ConcurrentHashMap<String, Object>();

    protected RequestReflector() {
    }

    public static RequestReflector getInstance() {
        return INSTANCE;
    }

    public String getClassName(Object invokedObject) {
        return invokedObject == null ? null : invokedObject.getClass().getName();
    }

    public String getSimpleClassName(Object invokedObject) {
        return invokedObject == null ? null : invokedObject.getClass().getSimpleName();
    }

    /**
     * The name of the servlet the invoked object is (its getServletName), else its class name.
     */
    public String getServletName(Object invokedObject) {
        Object name = call(invokedObject, "getServletName");
        // An empty or non-String name falls back to the class name.
        if (name instanceof String && ((String) name).length() > 0) {
            return (String) name;
        }
        return getClassName(invokedObject);
    }

    public String getHost(Object request) {
        return asString(call(request, "getServerName"));
    }

    public int getPort(Object request) {
        return asInt(call(request, "getServerPort"));
    }

    public int getContentLength(Object request) {
        return asInt(call(request, "getContentLength"));
    }

    public String getURI(Object request) {
        return asString(call(request, "getRequestURI"));
    }

    public String getURL(Object request) {
        Object url = call(request, "getRequestURL");
        return url == null ? null : url.toString();
    }

    public String getScheme(Object request) {
        return asString(call(request, "getScheme"));
    }

    /**
     * The id of an existing session only; no session is created.
     */
    public String getSessionID(Object request) {
        // Passing false means reading the id never creates a session as a side effect.
        Object session = call(request, "getSession", new Class<?>[] { boolean.class }, Boolean.FALSE);
        return session == null ? null : asString(call(session, "getId"));
    }

    public String getUserPrincipal(Object request) {
        Object principal = call(request, "getUserPrincipal");
        return principal == null ? null : asString(call(principal, "getName"));
    }

    public String getHTTPMethod(Object request) {
        return asString(call(request, "getMethod"));
    }

    public String getRemoteUser(Object request) {
        return asString(call(request, "getRemoteUser"));
    }

    public String getLocalAddr(Object request) {
        return asString(call(request, "getLocalAddr"));
    }

    public int getLocalPort(Object request) {
        return asInt(call(request, "getLocalPort"));
    }

    public String getRemoteAddr(Object request) {
        return asString(call(request, "getRemoteAddr"));
    }

    public int getRemotePort(Object request) {
        return asInt(call(request, "getRemotePort"));
    }

    public String getPathInfo(Object request) {
        return asString(call(request, "getPathInfo"));
    }

    public String getContextPath(Object request) {
        return asString(call(request, "getContextPath"));
    }

    public String getQueryString(Object request) {
        return asString(call(request, "getQueryString"));
    }

    public String getServletPath(Object request) {
        return asString(call(request, "getServletPath"));
    }

    public String[] getParameterValues(Object request, String name) {
        Object values = call(request, "getParameterValues", STRING_TYPE, name);
        return values instanceof String[] ? (String[]) values : null;
    }

    public Set<String> getParamNames(Object request) {
        Set<String> names = new LinkedHashSet<String>();
        Object e = call(request, "getParameterNames");
        if (e instanceof Enumeration) {
            // Collections.list reads the enumeration to its end. The set keeps the first order and
            // drops repeated names.
            for (Object name : Collections.list((Enumeration<?>) e)) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParamMap(Object request) {
        Object map = call(request, "getParameterMap");
        if (map instanceof Map) {
            return (Map<String, String[]>) map;
        }
        return null;
    }

    public List<RequestCookie> getCookies(Object request) {
        Object cookies = call(request, "getCookies");
        // A null answer (a request without cookies) or a non-array gives an empty list.
        if (!(cookies instanceof Object[])) {
            return Collections.emptyList();
        }
        List<RequestCookie> result = new ArrayList<RequestCookie>();
        for (Object cookie : (Object[]) cookies) {
            if (cookie == null) {
                continue;
            }
            RequestCookie requestCookie = new RequestCookie(asString(call(cookie, "getName")), asString(call(cookie, "getValue")));
            requestCookie.setMaxAge(asInt(call(cookie, "getMaxAge")));
            requestCookie.setPath(asString(call(cookie, "getPath")));
            // A null or failed answer counts as not secure.
            requestCookie.setSecure(Boolean.TRUE.equals(call(cookie, "getSecure")));
            result.add(requestCookie);
        }
        return result;
    }

    public String getHeader(Object request, String headerName) {
        return asString(call(request, "getHeader", STRING_TYPE, headerName));
    }

    @SuppressWarnings("unchecked")
    public Enumeration<String> getHeaders(Object request, String headerName) {
        Object e = call(request, "getHeaders", STRING_TYPE, headerName);
        if (e instanceof Enumeration) {
            return (Enumeration<String>) e;
        }
        return null;
    }

    public List<String> getHeaderNames(Object request) {
        List<String> names = new ArrayList<String>();
        Object e = call(request, "getHeaderNames");
        if (e instanceof Enumeration) {
            for (Object name : Collections.list((Enumeration<?>) e)) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    /**
     * The session attribute as text, from an existing session only.
     */
    public String getSessionObject(Object request, String key) {
        Object session = call(request, "getSession", new Class<?>[] { boolean.class }, Boolean.FALSE);
        if (session == null) {
            return null;
        }
        Object value = call(session, "getAttribute", STRING_TYPE, key);
        return value == null ? null : value.toString();
    }

    public String getSessionObjectIfString(Object request, String key) {
        Object session = call(request, "getSession", new Class<?>[] { boolean.class }, Boolean.FALSE);
        if (session == null) {
            return null;
        }
        Object value = call(session, "getAttribute", STRING_TYPE, key);
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        Object session = call(request, "getSession", new Class<?>[] { boolean.class }, Boolean.FALSE);
        if (session == null) {
            return null;
        }
        Object e = call(session, "getAttributeNames");
        return e instanceof Enumeration ? (Enumeration<String>) e : null;
    }

    /**
     * The first value of every request parameter (form posts included).
     */
    public Map<String, String> getPostBackData(Object request) {
        Map<String, String> data = new HashMap<String, String>();
        Map<String, String[]> params = getParamMap(request);
        if (params != null) {
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                String[] values = entry.getValue();
                // A parameter with an empty or null array keeps its key with a null value.
                data.put(entry.getKey(), values != null && values.length > 0 ? values[0] : null);
            }
        }
        return data;
    }

    public void setAttribute(Object request, String name, Object value) {
        call(request, "setAttribute", new Class<?>[] { String.class, Object.class }, name, value);
    }

    public String getAttribute(Object request, String name) {
        Object value = call(request, "getAttribute", STRING_TYPE, name);
        return value == null ? null : value.toString();
    }

    protected Object call(Object target, String methodName) {
        return call(target, methodName, NO_TYPES);
    }

    /**
     * Calls a public method of the target; null when the target is null, has no such method or
     * the call fails.
     */
    protected Object call(Object target, String methodName, Class<?>[] types, Object... args) {
        if (target == null) {
            return null;
        }
        Method method = findMethod(target.getClass(), methodName, types);
        if (method == null) {
            return null;
        }
        try {
            // An exception thrown inside the method comes back as InvocationTargetException. Like
            // any other failure, it answers null and is logged on each call.
            return method.invoke(target, args);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error calling " + methodName + " on " + target.getClass().getName(), e);
            }
            return null;
        }
    }

    private Method findMethod(Class<?> clazz, String methodName, Class<?>[] types) {
        // The key holds the argument count, not the types. Within a class, the first lookup for a
        // name and count decides the entry for every later call with other types of that count.
        String key = clazz.getName() + "#" + methodName + "/" + types.length;
        Object cached = methodCache.get(key);
        // Get and put are not atomic, so two threads may both look the method up. Both store the
        // same kind of result, and the later put wins.
        if (cached == null) {
            Method method = lookup(clazz, methodName, types);
            cached = method == null ? NOT_FOUND : method;
            methodCache.put(key, cached);
            // The miss is logged once per key, because later calls read NOT_FOUND from the cache.
            if (method == null && logger.isDebugEnabled()) {
                logger.debug("No method " + methodName + " on " + clazz.getName());
            }
        }
        return cached == NOT_FOUND ? null : (Method) cached;
    }

    /**
     * A public method reachable through a public class or interface, so that implementation
     * classes that are not public themselves can still be called.
     */
    private static Method lookup(Class<?> clazz, String methodName, Class<?>[] types) {
        try {
            // getMethod finds public methods, inherited ones too. If the declaring class is not
            // public, invoking through it can fail with IllegalAccessException, so the same method
            // is sought on a public interface.
            Method method = clazz.getMethod(methodName, types);
            if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                return method;
            }
            // This walks the interfaces of each superclass in turn, and the first match wins.
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                for (Class<?> intf : c.getInterfaces()) {
                    Method m = lookupInInterface(intf, methodName, types);
                    if (m != null) {
                        return m;
                    }
                }
            }
            // Last resort. If setAccessible throws, the catch answers null, and that null is
            // cached as a miss.
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    private static Method lookupInInterface(Class<?> intf, String methodName, Class<?>[] types) {
        // A non-public interface is not used itself, but its parent interfaces are still searched.
        if (Modifier.isPublic(intf.getModifiers())) {
            try {
                return intf.getMethod(methodName, types);
            } catch (NoSuchMethodException e) {
                // look further
            }
        }
        for (Class<?> parent : intf.getInterfaces()) {
            Method m = lookupInInterface(parent, methodName, types);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    private static int asInt(Object value) {
        // Null or a non-number gives -1. A long is truncated by intValue.
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }
}
