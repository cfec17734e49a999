/*
 * Reflective helpers that pull REST details out of an intercepted JAX-RS call. They find the
 * positions of the HttpHeaders, UriInfo and suspended AsyncResponse arguments and the request URI.
 * They also read the HTTP verb and @Path value declared on the resource method or its supertypes.
 * Parameter types come from the JVM descriptor of the instrumented method, found through the
 * transformation id, and are resolved with the argument objects' class loaders. Each index, verb
 * and path lookup is computed once per transformation id and stored in one of five bounded
 * concurrent maps. A miss is stored as -1 or an empty string, so it is not searched again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashSet;

public class JaxRsUtil {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.JaxRsUtil");

    /**
     * Default maximum number of entries for each of the five caches below.
     */
    private static final int defaultMaxJaxRsMethodInfoCacheSize = 1000;
    private static final String jaxRsMethodInfoCacheSize = "jax-rs-method-info-cache-size";

    /**
     * Each cache sits in its own holder class, so the JVM creates it only on first access to that
     * holder, and class initialization makes that creation thread-safe.
     */
    private static class HttpHeaderIndexCacheHolder {
        static final BoundedConcurrentHashMap<Integer, Integer> instance =
                new BoundedConcurrentHashMap<>(0, defaultMaxJaxRsMethodInfoCacheSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        "TransactionMonitoringService", jaxRsMethodInfoCacheSize);
    }

    private static class AsyncPayLoadIndexCacheHolder {
        static final BoundedConcurrentHashMap<Integer, Integer> instance =
                new BoundedConcurrentHashMap<>(0, defaultMaxJaxRsMethodInfoCacheSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        "TransactionMonitoringService", jaxRsMethodInfoCacheSize);
    }

    private static class UriInfoIndexCacheHolder {
        static final BoundedConcurrentHashMap<Integer, Integer> instance =
                new BoundedConcurrentHashMap<>(0, defaultMaxJaxRsMethodInfoCacheSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        "TransactionMonitoringService", jaxRsMethodInfoCacheSize);
    }

    private static class HttpMethodAnnotationCacheHolder {
        static final BoundedConcurrentHashMap<Integer, String> instance =
                new BoundedConcurrentHashMap<>(0, defaultMaxJaxRsMethodInfoCacheSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        "TransactionMonitoringService", jaxRsMethodInfoCacheSize);
    }

    private static class MethodPathAnnotationCacheHolder {
        static final BoundedConcurrentHashMap<Integer, String> instance =
                new BoundedConcurrentHashMap<>(0, defaultMaxJaxRsMethodInfoCacheSize, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                        "TransactionMonitoringService", jaxRsMethodInfoCacheSize);
    }
    
    private static BoundedConcurrentHashMap<Integer, Integer> getHttpHeaderIndexCache() {
        return HttpHeaderIndexCacheHolder.instance;
    }

    private static BoundedConcurrentHashMap<Integer, Integer> getAsyncPayLoadIndexCache() {
        return AsyncPayLoadIndexCacheHolder.instance;
    }

    private static BoundedConcurrentHashMap<Integer, Integer> getUriInfoIndexCacheHolder() {
        return UriInfoIndexCacheHolder.instance;
    }

    private static BoundedConcurrentHashMap<Integer, String> getHttpMethodAnnotationCache() {
        return HttpMethodAnnotationCacheHolder.instance;
    }

    private static BoundedConcurrentHashMap<Integer, String> getMehtodPathAnnotationCacheHolder() {
        return MethodPathAnnotationCacheHolder.instance;
    }
    

    // return -1 if no index of jax.rs headers is present in the method params
    public static int getHttpHeaderIndex(Object[] params, int transformationId) {
        // Uses the runtime classes of the argument values, unlike the other lookups, which use
        // declared parameter types. The first result for this transformation id is cached, so
        // later calls ignore their current arguments.
        Integer httpHeaderIndex = getHttpHeaderIndexCache().get(transformationId);
        if (httpHeaderIndex != null) {
            return httpHeaderIndex.intValue();
        }

        for (int i = 0; i < params.length; ++i) {
            // Null arguments have no runtime class and are skipped, so if the only HttpHeaders
            // argument is null on the first call, -1 is cached for the method.
            if (params[i] == null) {
                continue;
            }
            Class<?> clazz = params[i].getClass();
            try {
                // Loads HttpHeaders, uninitialized, through the argument's own class loader and
                // tests the argument's class against it. When that loader cannot find the
                // interface, the exception is only logged and the scan moves to the next argument.
                if (Class.forName(JaxRsConstants.JAKARTA_HTTP_HEADERS, false, clazz.getClassLoader())
                        .isAssignableFrom(clazz)) {
                    httpHeaderIndex = i;
                    break;
                }
            } catch (ClassNotFoundException e) {
                if (logger.isDebugEnabled()) {
                    logger.debugParams("jakarta.ws.rs.core.HttpHeaders not found for class loader from class", clazz.getName());
                }
            }
        }

        if (httpHeaderIndex == null) {
            httpHeaderIndex = -1;
        }
        getHttpHeaderIndexCache().put(transformationId, httpHeaderIndex);
        return httpHeaderIndex.intValue();
    }

    /**
     * Gets the JVM descriptor of the instrumented method from the transformation rule engine, e.g.
     * (Ljakarta/ws/rs/core/UriInfo;I)Ljava/lang/String; for a method taking a UriInfo and an int.
     */
    public static String getMethodDesc(int transformationId) {
        TransformationInfo transformationInfo =
                LifeCycleManager.getInjector().getBCIEngineService().geTransformationRuleEngine()
                        .getTransformationInfo(transformationId);
        MethodInfo methodInfo = transformationInfo.getMethodInfo();
        return methodInfo.getDesc();
    }

    public static Class[] extractParamTypes(Object invokeObj, String desc, Object[] paramValues, IADLogger logger) {
        // ASM splits the descriptor into argument types; for the example above, getClassName gives
        // jakarta.ws.rs.core.UriInfo and int.
        Type[] argumentType = Type.getArgumentTypes(desc);

        String[] classNameArr = new String[argumentType.length];
        int index = 0;
        for (Type type : argumentType) {
            classNameArr[index] = type.getClassName();
            index++;
        }

        Class[] result = new Class[classNameArr.length];
        index = 0;
        for (String className : classNameArr) {
            try {
                // Each type is resolved with the class loader of the matching argument, or of the
                // invoked object when that argument is null. This indexes paramValues by
                // descriptor position, so paramValues must be at least as long as the argument
                // list.
                ClassLoader cl = (paramValues[index] == null) ? invokeObj.getClass().getClassLoader()
                        : paramValues[index].getClass().getClassLoader();
                result[index] = ReflectionUtility.classForName(className, false, cl);
                index++;
            } catch (ClassNotFoundException e) {
                logger.debugParams("Failed to find class obj:", e);
                // Stopping at the first unresolved type leaves that slot and every later one null,
                // which is why callers end their scans at the first null.
                break;
            }
        }
        return result;
    }

    /**
     * Resolves the method on the runtime class of invokedObject. It returns null when the method
     * cannot be found and logs the exception only when isCached() is false.
     */
    public static Method getMethodFromClass(Object invokedObject, String methodName, Class[] paramType,
            IADLogger logger) {
        Method method = null;
        try {
            method = ReflectionUtility.getMethodFromClass(invokedObject.getClass(), methodName, paramType);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Could not get method from class: ", e);
            }
        }
        return method;
    }
    /*
        : for method level annotations e.g. @GET, @POST, @DELETE, @PUT etc., searched through the class hierarchy
     */
    public static String getHttpMethodAnnotationForJaxRsMethodWithDeepSearch(Object invokedObject, String methodName,
            Object[] paramValues, int transformationId, HashSet<String> annotationSet, IADLogger logger) {
        // The cache is checked first; any stored value, including an empty string, is returned
        // without reflection.
        String httpMethod = getHttpMethodAnnotationCache().get(transformationId);
        if (httpMethod != null) {
            return httpMethod;
        }

        Class<?>[] paramType = getMethodParamType(invokedObject, paramValues, transformationId, logger);
        Method method = JaxRsUtil.getMethodFromClass(invokedObject, methodName, paramType, logger);
        try {
            httpMethod = ReflectionUtility.getAppliedAnnotationForJaxRsMethodWithDeepSearch(method, annotationSet);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Error in searching for Annotation for method: ", e);
            }
        }
        // Storing an empty string for a miss keeps null out of the cache and stops later calls
        // from searching again.
        if (httpMethod == null) {
            httpMethod = "";
        }
        getHttpMethodAnnotationCache().put(transformationId, httpMethod);
        return httpMethod;
    }


    /*
        : returns "" when no @Path annotation is found for the method (e.g. an overriding method in a sub class
          without its own @Path); the result is cached per transformation id
    */
    public static String getPathAnnotationForJaxRsMethodWithDeepSearch(Object invokedObject, String methodName,
            Object[] paramValues, int transformationId, IADLogger logger) {
        String path = getMehtodPathAnnotationCacheHolder().get(transformationId);
        if(path != null) {
            return path;
        }
        Class<?>[] paramType = getMethodParamType(invokedObject, paramValues, transformationId, logger);
        Method method = JaxRsUtil.getMethodFromClass(invokedObject, methodName, paramType, logger);
        try {
            // Reads the value element of @Path, so @Path("/items/{id}") gives /items/{id}.
            path = (String) ReflectionUtility.getAnnotationElementForMethodWithDeepSearch(method, JaxRsConstants.PATH_ANNOTATION,
                    JaxRsConstants.VALUE);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Error in searching for Annotation for method: ", e);
            }
        }
        if (path == null) {
            path = "";
        }
        getMehtodPathAnnotationCacheHolder().put(transformationId, path);
        return path;
    }

    /**
     * Not cached: each call fetches the descriptor and reloads every parameter type, so the
     * lookups in this class call it only after their own cache misses.
     */
    public static Class[] getMethodParamType(Object invokedObj, Object[] paramValues,
            int transformationId, IADLogger logger) {
        String methodDesc = getMethodDesc(transformationId);
        return extractParamTypes(invokedObj, methodDesc, paramValues, logger);
    }

    public static String getMethodValue(String methodAnnotation) {
        // Keeps the text after the last dot, e.g. jakarta.ws.rs.DELETE gives DELETE. A string
        // without a dot comes back whole, because lastIndexOf returns -1.
        return methodAnnotation.substring(methodAnnotation.lastIndexOf(".") + 1);
    }

    public static URI fetchUriFromMethodParams(Object invokedObject, Object[] paramValues, int transformationId, IADLogger logger) {
        // Only the index is cached. getAbsolutePath runs on the current argument at every call,
        // and -1 means no usable UriInfo.
        Integer uriInfoIndex = getUriInfoIndexCacheHolder().get(transformationId);
        if (uriInfoIndex != null) {
            if (uriInfoIndex.intValue() >= 0) {
                return getUri(paramValues[uriInfoIndex.intValue()]);
            } else {
                return null;
            }
        }

        // get method param types
        Class<?>[] paramType = getMethodParamType(invokedObject, paramValues, transformationId, logger);

        // get the index of uri info api in params of method
        URI uri = null;
        // get the object implementing uri info interface from params of method
        for (int i = 0; i < paramType.length; i++) {
            // The index is cached only if getAbsolutePath succeeds; if the first matching argument
            // returns no URI, the method is marked -1 permanently. The types end at the first one
            // that could not be resolved.
            if (paramType[i] == null) {
                break;
            }
            // A parameter type qualifies when its name contains UriInfo or it implements
            // jakarta.ws.rs.core.UriInfo through any supertype; only the first qualifying
            // parameter is tried.
            if (paramType[i].getName().contains(JaxRsConstants.URI_INFO)
                    || ReflectionUtility.declaresInterfaceRecursively(paramType[i], JaxRsConstants.JAKARTA_URI_INFO)) {
                uri = getUri(paramValues[i]);
                uriInfoIndex = i;
                break;
            }
        }
        // if no object implement uri info then there is no way of fetching uri
        if (uri == null) {
            logger.debugParams("No Rest Uri Found, inject uri info in method params");
            getUriInfoIndexCacheHolder().put(transformationId, -1);
            return null;
        }
        getUriInfoIndexCacheHolder().put(transformationId, uriInfoIndex);
        return uri;
    }

    /**
     * Calls getAbsolutePath reflectively and returns null when that call fails with a
     * ReflectionException.
     */
    private static URI getUri(Object paramValue) {
        try {
            return (URI) ReflectionUtility.invokeMethod(paramValue, JaxRsConstants.ABSOLUTE_PATH);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Unable to fetch uri info from the parameters", e);
            }
            return null;
        }
    }

    // get AsyncResponse  Payload object in case of async call
    public static Object getAsyncPayloadInMethodParams(Object invokedObject, String methodName,
            Object[] paramValues, int transformationId, IADLogger logger) {
        // Uses the same cache scheme as the URI lookup, but returns the argument object itself.
        Integer payloadIndex = getAsyncPayLoadIndexCache().get(transformationId);
        if (payloadIndex != null) {
            if (payloadIndex.intValue() >= 0) {
                return paramValues[payloadIndex.intValue()];
            } else {
                return null;
            }
        }

        Class<?>[] paramType = getMethodParamType(invokedObject, paramValues, transformationId, logger);

        // get index of AsyncResponse object in method params and return it
        int index = 0;
        // index advances with the loop, so it always equals the position of clazz in the
        // descriptor.
        for (Class<?> clazz : paramType) {
            if (clazz == null) {
                break;
            }
            // This is an exact match on the declared type, so a parameter declared as a subtype or
            // supertype of AsyncResponse is not considered.
            if (JaxRsConstants.JAKARTA_CONTAINER_ASYNC_RESPONSE.equals(clazz.getName())) {

                Object method = JaxRsUtil.getMethodFromClass(invokedObject, methodName, paramType, logger);
                if(method == null) {
                    // Without the Method the parameter annotations cannot be read, so the scan
                    // ends and -1 is cached.
                    break;
                }

                // Reads only the annotations on parameter index. An AsyncResponse parameter
                // without an annotation whose text contains Suspended is passed over and the scan
                // goes on. For example, (AsyncResponse a, @Suspended AsyncResponse b) yields index
                // 1.
                Annotation [] annotations = ((Method)method).getParameterAnnotations()[index];
                for(Annotation annotation : annotations) {
                    if(annotation.toString().contains(JaxRsConstants.SUSPENDED)) {
                        payloadIndex = index;
                        break;
                    }
                }

                // The inner break only leaves the annotation loop; this one ends the parameter
                // scan at the first suspended AsyncResponse.
                if(payloadIndex != null) {
                    break;
                }
            }
            index++;
        }
        if (payloadIndex == null) {
            getAsyncPayLoadIndexCache().put(transformationId, -1);
            logger.debugParams("Async Response object is not in param Values");
            return null;
        }
        getAsyncPayLoadIndexCache().put(transformationId, payloadIndex);
        return paramValues[payloadIndex.intValue()];
    }
}
