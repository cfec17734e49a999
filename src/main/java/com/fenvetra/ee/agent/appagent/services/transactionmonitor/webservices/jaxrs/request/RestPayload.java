package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;

/**
 * Match-point payload of a REST (JAX-RS) resource call: host, port, HTTP method and URI of the
 * request, the resource class and method, and the @Path values of both. Subclasses read them from
 * their framework's objects, lazily, caching each value until reset.
 */
public abstract class RestPayload extends AMatchPointPayload {

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.RestPayload");

    protected Object invokedObject;
    /** The framework's request object of the call, when a subclass has one. */
    protected Object requestObject;
    protected Object[] paramValues;
    protected String restHost;
    protected String restPort;
    protected String httpMethod;
    protected String restURI;
    protected String resourceClassName;
    protected String resourceMethodName;
    protected String classAnnotationPath;
    protected String methodAnnotationPath;
    protected Object[] methodParamValues;

    /**
     * Points the payload at a new call; a subclass returns null when the call gives no payload.
     */
    public IMatchPointPayload init(Object invokedObject, Object[] paramValues) {
        // Clears every cached value of the previous call first, so nothing carries over into this
        // one.
        reset();
        this.invokedObject = invokedObject;
        this.paramValues = paramValues;
        return this;
    }

    public void reset() {
        invokedObject = null;
        requestObject = null;
        paramValues = null;
        restHost = null;
        restPort = null;
        httpMethod = null;
        restURI = null;
        resourceClassName = null;
        resourceMethodName = null;
        classAnnotationPath = null;
        methodAnnotationPath = null;
        methodParamValues = null;
    }

    public abstract String getRestHost();

    public abstract String getRestPort();

    public abstract String getHttpMethod();

    public abstract String getRestURI();

    /**
     * The resource method (a java.lang.reflect.Method) when the framework gives it, else null.
     */
    protected Object getMethodObj() {
        return null;
    }

    public String getResourceClassName() {
        // Null marks "not read yet", so a value that cannot be found is looked up again on every
        // call.
        if (resourceClassName == null) {
            Object method = getMethodObj();
            // The declaring class is preferred, because for Jersey 2 the invoked object is the
            // invoker rather than the resource.
            if (method instanceof Method) {
                resourceClassName = ((Method) method).getDeclaringClass().getName();
            } else if (invokedObject != null) {
                resourceClassName = invokedObject.getClass().getName();
            }
        }
        return resourceClassName;
    }

    public String getMethodName() {
        if (resourceMethodName == null) {
            Object method = getMethodObj();
            // With no Method object there is no fallback, and the name stays null.
            if (method instanceof Method) {
                resourceMethodName = ((Method) method).getName();
            }
        }
        return resourceMethodName;
    }

    /**
     * The @Path value of the resource method, when the method is known.
     */
    public String getMethodAnnotation() {
        if (methodAnnotationPath == null) {
            Object method = getMethodObj();
            if (method instanceof Method) {
                // Only annotations on this Method object count, so a @Path declared elsewhere for
                // the method is not seen.
                methodAnnotationPath = pathOf(((Method) method).getAnnotations());
            }
        }
        return methodAnnotationPath;
    }

    /**
     * The @Path value of the resource class.
     */
    public String getClassAnnotation() {
        if (classAnnotationPath == null) {
            Object method = getMethodObj();
            Class<?> resourceClass = method instanceof Method ? ((Method) method).getDeclaringClass()
                    : invokedObject == null ? null : invokedObject.getClass();
            if (resourceClass != null) {
                classAnnotationPath = pathOf(resourceClass.getAnnotations());
            }
        }
        return classAnnotationPath;
    }

    public Object[] getMethodParamValues() {
        // Values a subclass has set win; otherwise the call's own arguments are returned.
        return methodParamValues != null ? methodParamValues : paramValues;
    }

    /**
     * The value() of a javax.ws.rs.Path or jakarta.ws.rs.Path annotation among these.
     */
    protected static String pathOf(java.lang.annotation.Annotation[] annotations) {
        for (java.lang.annotation.Annotation annotation : annotations) {
            // Compared by name so neither the javax nor the jakarta API has to be linked.
            String type = annotation.annotationType().getName();
            if ("javax.ws.rs.Path".equals(type) || "jakarta.ws.rs.Path".equals(type)) {
                try {
                    // value() is called reflectively since the type is not linked. A failure is
                    // logged at debug and the search moves on to the next annotation.
                    Object value = annotation.annotationType().getMethod("value").invoke(annotation);
                    return value == null ? null : value.toString();
                } catch (Exception e) {
                    logger.debug("Could not read @Path value", e);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Shows only cached fields and triggers no lazy reads, so values not yet read print as
        // null.
        return getClass().getSimpleName() + "[method=" + httpMethod + ", uri=" + restURI + ", class=" + resourceClassName
                + ", resourceMethod=" + resourceMethodName + "]";
    }
}
