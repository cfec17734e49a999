/*
 * Describes one intercepted JAX-RS resource call as a REST payload whose details are worked out on
 * demand. init records the target object, the resource class and method names, the argument values
 * and the transformation id, and returns the same instance. Each getter computes its value from
 * those inputs the first time it finds its field null. Host, port and path come from the
 * UriInfo-type argument through JaxRsUtil.fetchUriFromMethodParams. The HTTP verb and method path
 * come from annotations on the method or its supertypes, which JaxRsUtil caches per transformation
 * id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.util.Arrays;

public class JaxRsBasicPayload extends RestPayload {

    private int transformationId;

    /**
     * Must run before any getter, since they all read these fields. Fields already filled by
     * earlier getter calls are not reset here, so they keep their old values.
     */
    public JaxRsBasicPayload init(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        this.paramValues = paramValues;
        this.invokedObject = invokedObject;
        this.resourceClassName = className;
        this.resourceMethodName = methodName;
        this.transformationId = transformationId;
        return this;
    }

    /*
        : lazy init host name from uri info param
     */

    @Override
    public String getRestHost() {
        // A null field means not yet resolved. When the method has no usable UriInfo argument the
        // field stays null and the lookup runs again on each call, but JaxRsUtil answers at once
        // from its cached -1 index.
        if (restHost == null) {
            // Host, port and path each make their own fetch, so getAbsolutePath is invoked
            // separately for each of the three.
            URI uri = JaxRsUtil.fetchUriFromMethodParams(invokedObject, paramValues, transformationId, logger);
            if (uri != null) {
                restHost = uri.getHost();
            }
        }
        return restHost;
    }

    /*
        : lazy init port from uri info param
     */

    @Override
    public String getRestPort() {
        if (restPort == null) {
            URI uri = JaxRsUtil.fetchUriFromMethodParams(invokedObject, paramValues, transformationId, logger);
            if (uri != null) {
                // URI.getPort returns -1 when the absolute path has no explicit port, so this
                // field can hold the string "-1" rather than staying null.
                restPort = Integer.toString(uri.getPort());
            }
        }
        return restPort;
    }

    @Override
    public String getMethodName() {
        return resourceMethodName;
    }

    @Override
    public String getResourceClassName() {
        return resourceClassName;
    }

    /*
        : lazy init http method from method annotation from invoked class inheritance hierarchy
     */

    @Override
    public String getHttpMethod() {
        if (httpMethod == null) {
            // Matches the method's annotations, searching up the class hierarchy, against the name
            // set in JaxRsAnnotationEntryInterceptor.annotations; a hit comes back as the fully
            // qualified annotation name.
            String applicableAnnotation = JaxRsUtil
                    .getHttpMethodAnnotationForJaxRsMethodWithDeepSearch(invokedObject, resourceMethodName,
                            paramValues, transformationId, JaxRsAnnotationEntryInterceptor.annotations, logger);
            if (applicableAnnotation != null) {
                // Keeps only the simple name, so jakarta.ws.rs.POST becomes POST. When nothing
                // matched, JaxRsUtil hands back an empty string, which passes through unchanged
                // and, being non-null, ends further lookups.
                httpMethod = JaxRsUtil.getMethodValue(applicableAnnotation);
            }
        }
        return httpMethod;
    }

    /*
        : lazy init method annotation from method annotation from invoked class inheritance hierarchy
     */

    @Override
    public String getMethodAnnotation() {
        if (methodAnnotationPath == null) {
            methodAnnotationPath = JaxRsUtil
                    .getPathAnnotationForJaxRsMethodWithDeepSearch(invokedObject, resourceMethodName, paramValues,
                            transformationId, logger);
        }
        return methodAnnotationPath;
    }

    /*
        : lazy init class annotation from class annotation from invoked class inheritance hierarchy
     */

    @Override
    public String getClassAnnotation() {
        if (classAnnotationPath == null) {
            try {
                // Reads the value element of @Path from the runtime class of invokedObject or its
                // supertypes. JaxRsUtil keeps no cache for this result, so a failure leaves the
                // field null and the reflective search repeats on the next call.
                classAnnotationPath = (String) ReflectionUtility
                        .getAnnotationElementForClassWithDeepSearch(invokedObject.getClass(),
                                JaxRsConstants.PATH_ANNOTATION, JaxRsConstants.VALUE);
            } catch (ReflectionException e) {
                logger.debug("Could not retrieve annotation from class object " + getResourceClassName(), e);
            }
        }
        return classAnnotationPath;
    }

    /*
        : lazy init rest uri path info from uri info param
     */

    @Override
    public String getRestURI() {
        if (restURI == null) {
            URI uri = JaxRsUtil.fetchUriFromMethodParams(invokedObject, paramValues, transformationId, logger);
            if (uri != null) {
                restURI = uri.getPath();
            }
        }
        return restURI;
    }

    @Override
    public Object[] getMethodParamValues() {
        return paramValues;
    }

    @Override
    public String toString() {
        // Prints the fields directly rather than through the getters, so values not yet resolved
        // appear as null and no reflective lookup is triggered.
        return "JaxRsBasicPayload{" +
                "restHost='" + restHost + '\'' +
                ", restPort='" + restPort + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", restURI='" + restURI + '\'' +
                ", resourceClassName='" + resourceClassName + '\'' +
                ", resourceMethodName='" + resourceMethodName + '\'' +
                ", classAnnotationPath='" + classAnnotationPath + '\'' +
                ", methodAnnotationPath='" + methodAnnotationPath + '\'' +
                ", invokedObject=" + invokedObject +
                ", requestObject=" + requestObject +
                ", paramValues=" + Arrays.toString(paramValues) +
                ", methodParamValues=" + Arrays.toString(methodParamValues) +
                '}';
    }

}
