/*
 * Holds the names of Jakarta REST annotations, types and methods that the JAX-RS code matches by
 * string, through reflection and class loading, instead of referring to those classes directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

public class JaxRsConstants {

    public static final String GET_METHOD_ANNOTATION = "jakarta.ws.rs.GET";
    public static final String POST_METHOD_ANNOTATION = "jakarta.ws.rs.POST";
    public static final String PUT_METHOD_ANNOTATION = "jakarta.ws.rs.PUT";
    public static final String DELETE_METHOD_ANNOTATION = "jakarta.ws.rs.DELETE";
    public static final String PATCH_METHOD_ANNOTATION = "jakarta.ws.rs.PATCH";
    public static final String OPTION_METHOD_ANNOTATION = "jakarta.ws.rs.OPTION";
    public static final String HEAD_METHOD_ANNOTATION = "jakarta.ws.rs.HEAD";

    public static final String PATH_ANNOTATION = "jakarta.ws.rs.Path";
    public static final String VALUE = "value";

    /**
     * URI_INFO is matched as a substring of a parameter type name, so any class whose name
     * contains it qualifies.
     */
    public static final String URI_INFO = "UriInfo";
    public static final String HTTP_HEADERS = "HttpHeaders";
    public static final String JAKARTA_URI_INFO = "jakarta.ws.rs.core.UriInfo";
    public static final String JAKARTA_HTTP_HEADERS = "jakarta.ws.rs.core.HttpHeaders";
    /**
     * Names of methods invoked reflectively on argument objects; ABSOLUTE_PATH yields the URI from
     * which host, port and path are taken.
     */
    public static final String GET_HEADER_STRING = "getHeaderString";
    public static final String ABSOLUTE_PATH = "getAbsolutePath";
    public static final String PATH = "getPath";

    public static final String RESUME = "resume";
    public static final String CANCEL = "cancel";
    public static final String SUSPENDED = "Suspended";
    public static final String JAKARTA_CONTAINER_ASYNC_RESPONSE = "jakarta.ws.rs.container.AsyncResponse";
}
