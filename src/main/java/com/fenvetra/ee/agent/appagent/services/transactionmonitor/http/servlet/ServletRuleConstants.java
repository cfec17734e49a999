/*
 * Holds the string names of servlet API types, container and framework classes and their methods,
 * plus event keys, and builds MethodInfo signatures from them for both the javax and jakarta
 * namespaces. The String arrays of parameter types are declared before the MethodInfo fields that
 * read them; static initializers run in textual order, and a simple-name read of a later field
 * would be rejected as an illegal forward reference. The static getters gather the prebuilt
 * MethodInfo objects into new unmodifiable lists, so every call shares the same MethodInfo
 * instances but gets its own list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the standard set of method signatures that various servlets support.  Rather than create complex classes
 * for this simple stuff, this provides an easily consumable constant list of signatures to match.
 */
public class ServletRuleConstants {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ServletRuleConstants(){}

    // Method names
    public final static String SERVICE_METHOD_NAME = "service";
    /**
     * These names are paired further down with the HttpServletRequest/HttpServletResponse
     * parameter arrays to form the doGet, doPost, doPut and doDelete signatures.
     */
    public final static String DO_GET_METHOD_NAME = "doGet";
    public final static String DO_POST_METHOD_NAME = "doPost";
    public final static String DO_PUT_METHOD_NAME = "doPut";
    public final static String DO_DELETE_METHOD_NAME = "doDelete";
    public final static String DO_HANDLE_METHOD_NAME = "doHandle";
    public final static String HANDLE_METHOD_NAME = "handle";

    // Class names and types to match
    public final static String GENERIC_SERVLET_CLASS = "javax.servlet.GenericServlet";
    /**
     * Each javax name here has a jakarta twin that differs only in the package prefix, so code
     * that must match both servlet namespaces needs both strings.
     */
    public final static String JAKARTA_GENERIC_SERVLET_CLASS = "jakarta.servlet.GenericServlet";
    public final static String SERVLET_REQUEST= "javax.servlet.ServletRequest";
    public final static String SERVLET_RESPONSE = "javax.servlet.ServletResponse";
    public final static String JAKARTA_SERVLET_REQUEST = "jakarta.servlet.ServletRequest";
    public final static String JAKARTA_SERVLET_RESPONSE = "jakarta.servlet.ServletResponse";
    public final static String HTTP_SERVLET_REQUEST = "javax.servlet.http.HttpServletRequest";
    public final static String HTTP_SERVLET_RESPONSE = "javax.servlet.http.HttpServletResponse";
    public final static String JAKARTA_HTTP_SERVLET_REQUEST = "jakarta.servlet.http.HttpServletRequest";
    public final static String JAKARTA_HTTP_SERVLET_RESPONSE = "jakarta.servlet.http.HttpServletResponse";
    public final static String HTTP_COOKIE_CLASS = "javax.servlet.http.Cookie";
    public final static String JAKARTA_HTTP_COOKIE_CLASS = "jakarta.servlet.http.Cookie";
    
    /**
     * Fully qualified dotted class names, not the slash-separated internal form used by
     * SERVLET_SERVICE_METHOD_DESC.
     */
    public final static String SERVLET_BASE_CLASS_NAME = "javax.servlet.http.HttpServlet";
    public final static String JAKARTA_SERVLET_BASE_CLASS_NAME = "jakarta.servlet.http.HttpServlet";
    public final static String TOMCAT_JSP_ENGINE_SERVLET = "org.apache.jasper.servlet.JspServlet";
    public final static String MULE_SERVLET = "org.mule.transport.servlet.MuleReceiverServlet";
    public final static String HESSIAN_SERVLET = "com.caucho.hessian.server.HessianServlet";
    public final static String BURLAP_SERVLET = "com.caucho.burlap.server.BurlapServlet";
    public final static String JETTY_SERVLET = "org.eclipse.jetty.server.handler.ContextHandler";
    public final static String JETTY_HANDLER_LIST = "org.eclipse.jetty.server.handler.HandlerList";
    public final static String JETTY_HANDLER_COLLECTION = "org.eclipse.jetty.server.handler.ContextHandlerCollection";
    
    /**
     * Class and method names are kept as separate constants, so a class must match the first and a
     * method the second.
     */
    public final static String APACHE_NIO_HANDLER = "org.apache.http.nio.NHttpServiceHandler";
    public final static String APACHE_NIO_RECEIVE_METHOD = "requestReceived";
    
    public final static String TIBCO_HTTP_HANDLER = "com.tibco.bw.service.binding.bwhttp.httpcomponents.BwHttpRequestHandler";
    public final static String TIBCO_HTTP_HANDLER_METHOD = "handle";
    
    /**
     * Base classes for compiled JSP pages in three different containers, so each container needs
     * its own entry.
     */
    public final static String WEBLOGIC_JSP_BASE_SERVLET = "weblogic.servlet.jsp.JspBase";
    public final static String WEBSPHERE_JSP_BASE_SERVLET = "com.ibm.ws.jsp.runtime.HttpJspBase";
    public final static String TOMCAT_JSP_BASE_SERVLET = "org.apache.jasper.runtime.HttpJspBase";
    public final static String COYOTE_RESPONSE = "org.apache.catalina.connector.Response";
    public final static String JSF_BASE_SERVLET = "javax.faces.webapp.FacesServlet";

    // HttpServletResponse interface and its methods of interest
    public final static String HTTP_SERVLET_RESPONSE_INTF= "javax.servlet.http.HttpServletResponse";
    public final static String JAKARTA_HTTP_SERVLET_RESPONSE_INTF= "jakarta.servlet.http.HttpServletResponse";
    public final static String HTTP_SERVLET_RESPONSE_SEND_ERROR_METHOD = "sendError";
    /**
     * A source-style primitive type name, in the same form MethodInfo takes for parameters and for
     * the "void" return type below, not a descriptor letter such as I.
     */
    public final static String HTTP_SERVLET_RESPONSE_SEND_ERROR_1ST_ARG = "int";
    public final static String HTTP_SERVLET_RESPONSE_RESET_METHOD = "reset";
    public final static String HTTP_SERVLET_RESPONSE_SET_HEADER_METHOD = "setHeader";
    public final static String HTTP_SERVLET_RESPONSE_SET_STATUS_METHOD = "setStatus";

    // Play support classes 
    public final static String HTTP_PLAY_FOR_SCALA_RESULTS_STATUS_CLASS = "play.api.mvc.Results$Status";
    public final static String HTTP_PLAY_FOR_SCALA_APPLY_METHOD = "apply";
    public final static String HTTP_PLAY_FOR_SCALA_ACTION_CLASS = "play.api.mvc.Action$";
    public final static String HTTP_PLAY_FOR_SCALA_ACTION_INVOKE_METHOD = "invokeBlock";
    public final static String HTTP_PLAY_FOR_JAVA_ACTION_CLASS = "play.core.j.JavaAction";
    public final static String HTTP_PLAY_FOR_JAVA_ACTION_CREATE_RESULT_METHOD = "createResult";

    // JSON Object
    public final static String JSON_OBJECT_CLASS = "org.json.JSONObject";
    /**
     * The separator is a comma followed by a space, so splitting on "," alone yields "get" and "
     * getString"; a parser must trim each part.
     */
    public final static String JSON_OBJECT_GET_METHODS = "get, getString"; // comma separated list of methods on JSONObject that returns actual contents

    // Servlet filter interface
    public final static String FILTER_INTERFACE = "javax.servlet.Filter";
    /**
     * FilterChain is the third parameter that tells a doFilter signature apart from the
     * two-argument service signatures.
     */
    public final static String FILTER_CHAIN_PARAM = "javax.servlet.FilterChain";
    public final static String JAKARTA_FILTER_INTERFACE = "jakarta.servlet.Filter";
    public final static String JAKARTA_FILTER_CHAIN_PARAM = "jakarta.servlet.FilterChain";

    /**
     * Both Spring classes are reached through the doService and doDispatch signatures built below.
     */
    public final static String SPRING_FRAMEWORK_DISPATCHER_SERVLET = "org.springframework.web.servlet.DispatcherServlet";
    public final static String SPRING_FRAMEWORK_FRAMEWORK_SERVLET = "org.springframework.web.servlet.FrameworkServlet";

    public final static String SPRING_WEBFLUX = "org.springframework.http.server.reactive.ServletHttpHandlerAdapter";

    // Filter method
    public final static String DO_FILTER_METHOD = "doFilter";
    /**
     * Used only as method names in the DO_SERVICE and DO_DISPATCH MethodInfo fields, with the HTTP
     * request and response parameter arrays.
     */
    public final static String DO_SERVICE = "doService";
    public final static String DO_DISPATCH = "doDispatch";

    // Special servlet cases
    public final static String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";
    /**
     * Async context, request facade and request classes sit beside the static-file servlets in
     * this group.
     */
    public final static String TOMCAT_ASYNC_CONTEXT = "org.apache.catalina.core.AsyncContextImpl";
    public final static String TOMCAT_SERVLET_REQUEST_FACADE = "org.apache.catalina.connector.RequestFacade";
    public final static String TOMCAT_SERVLET_REQUEST = "org.apache.catalina.connector.Request";
    public final static String WEBLOGIC_FILE_SERVLET = "weblogic.servlet.FileServlet";
    public final static String WEBLOGIC_ASYNC_CONTEXT = "weblogic.servlet.internal.async.AsyncContextImpl";
    public final static String WEBLOGIC_FUTURE_SERVLET = "weblogic.servlet.FutureResponseServlet";
    public final static String GWT_DEFAULT_SERVLET = "com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet";

    // async servlet context
    public final static String SERVLET_ASYNC_CONTEXT = "javax.servlet.AsyncContext";
    public final static String JAKARTA_SERVLET_ASYNC_CONTEXT = "jakarta.servlet.AsyncContext";

    // Async Context interface methods
    public final static String ASYNC_DISPATCH_METHOD = "dispatch";
    public final static String ASYNC_COMPLETE_METHOD = "complete";
    public final static String ASYNC_START_ASYNC_METHOD = "startAsync";

    // Event keys
    public final static String URI_CONTEXT = "uri.context";  // The fully qualified servlet and context
    public final static String SERVLET_PATH = "servlet.path";  // The registered part of servlet uri, can be the extension or slash slash star
    public final static String SERVLET_CONTEXT = "servlet.context";  // The part after the servlet path

    /*
     * doFilter method signatures for the javax and jakarta Filter interfaces; servlet filters take
     * ServletRequest, ServletResponse and FilterChain.
     */
    protected final static String SERVLET_FILTER_PARAMS[] = { SERVLET_REQUEST, SERVLET_RESPONSE, FILTER_CHAIN_PARAM };
    /**
     * Filter signature: method doFilter, return type "void", and the three javax parameter types
     * in declaration order.
     */
    public final static MethodInfo FILTER_METHOD_INFO =  new MethodInfo(DO_FILTER_METHOD, "void", SERVLET_FILTER_PARAMS);


    protected final static String JAKARTA_SERVLET_FILTER_PARAMS[] = { JAKARTA_SERVLET_REQUEST, JAKARTA_SERVLET_RESPONSE, JAKARTA_FILTER_CHAIN_PARAM };
    /**
     * Same shape as FILTER_METHOD_INFO, but every parameter type is from the jakarta namespace.
     */
    public final static MethodInfo JAKARTA_FILTER_METHOD_INFO =  new MethodInfo(DO_FILTER_METHOD, "void", JAKARTA_SERVLET_FILTER_PARAMS);


    /*
     * Servlet service, doGet, doPost, doPut, doDelete, doService and doDispatch signatures, for both the
     * javax and jakarta variants.
     */
    protected final static String SERVLET_REQUEST_PARAMS[] = { SERVLET_REQUEST, SERVLET_RESPONSE };
    /**
     * Generic ServletRequest/ServletResponse pairs describe the service overload declared on
     * GenericServlet, which is a distinct method from the HttpServletRequest/HttpServletResponse
     * overload of the same name.
     */
    protected final static String JAKARTA_SERVLET_REQUEST_PARAMS[] = { JAKARTA_SERVLET_REQUEST, JAKARTA_SERVLET_RESPONSE };

    protected final static String HTTP_SERVLET_REQUEST_PARAMS[] = { HTTP_SERVLET_REQUEST, HTTP_SERVLET_RESPONSE };
    protected final static String JAKARTA_HTTP_SERVLET_REQUEST_PARAMS[] = { JAKARTA_HTTP_SERVLET_REQUEST, JAKARTA_HTTP_SERVLET_RESPONSE };
    /**
     * Public doDispatch and doService signatures in the HTTP parameter form;
     * getAllDoDispatchMethodInfos and getAllDoServiceMethodInfos each pair one with its jakarta
     * twin.
     */
    public final static MethodInfo DO_DISPATCH_METHOD_INFO =  new MethodInfo(DO_DISPATCH, "void", HTTP_SERVLET_REQUEST_PARAMS);
    public final static MethodInfo DO_SERVICE_METHOD_INFO =  new MethodInfo(DO_SERVICE, "void", HTTP_SERVLET_REQUEST_PARAMS);

    /**
     * Private, so the doDelete, doPut, doPost, doGet and HTTP service signatures are reachable
     * outside this class only through the list getters.
     */
    private final static MethodInfo DO_DELETE_METHOD_INFO =  new MethodInfo(DO_DELETE_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo DO_PUT_METHOD_INFO =  new MethodInfo(DO_PUT_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo DO_POST_METHOD_INFO =  new MethodInfo(DO_POST_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo DO_GET_METHOD_INFO =  new MethodInfo(DO_GET_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo SERVICE_METHOD_INFO =  new MethodInfo(SERVICE_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);

    /**
     * The generic two-argument service signature is public and also appears in both
     * getServletMethodInfos and getAllBaseServiceMethodInfos.
     */
    public final static MethodInfo BASE_SERVICE_METHOD_INFO =  new MethodInfo(SERVICE_METHOD_NAME, "void", SERVLET_REQUEST_PARAMS);



    /**
     * jakarta counterparts of the doDispatch and doService signatures, built from the jakarta HTTP
     * parameter array.
     */
    public final static MethodInfo JAKARTA_DO_DISPATCH_METHOD_INFO =  new MethodInfo(DO_DISPATCH, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    public final static MethodInfo JAKARTA_DO_SERVICE_METHOD_INFO =  new MethodInfo(DO_SERVICE, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);

    /**
     * Private for the same reason as the javax group, exposed only through
     * getJakartaServletMethodInfos.
     */
    private final static MethodInfo JAKARTA_DO_DELETE_METHOD_INFO =  new MethodInfo(DO_DELETE_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo JAKARTA_DO_PUT_METHOD_INFO =  new MethodInfo(DO_PUT_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo JAKARTA_DO_POST_METHOD_INFO =  new MethodInfo(DO_POST_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo JAKARTA_DO_GET_METHOD_INFO =  new MethodInfo(DO_GET_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private final static MethodInfo JAKARTA_SERVICE_METHOD_INFO =  new MethodInfo(SERVICE_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);

    /**
     * Two-argument jakarta service signature using the generic ServletRequest/ServletResponse
     * types.
     */
    public final static MethodInfo JAKARTA_BASE_SERVICE_METHOD_INFO =  new MethodInfo(SERVICE_METHOD_NAME, "void", JAKARTA_SERVLET_REQUEST_PARAMS);


    /**
     * JVM descriptor for service(HttpServletRequest, HttpServletResponse) returning void: each
     * reference type is written as L, the slash-separated name and a semicolon, and V stands for
     * void.
     */
    protected final static String SERVLET_SERVICE_METHOD_DESC =
            "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";	

    /**
     * Matches the six add calls in each of the two servlet getters; it is only an initial
     * capacity, so adding a seventh entry would still work, just with a resize.
     */
    private final static int NUMBER_OF_SERVLET_METHODS = 6;

    /**
     * Returns the complete collection of method infos for the servlet interface,
     *
     * @return this method does not return null
     */
    public static List<MethodInfo> getServletMethodInfos() {

        // A fresh list on every call; the generic service signature comes first, then the HTTP
        // service, doGet, doPost, doPut and doDelete.
        List<MethodInfo> servletMethods = new ArrayList<MethodInfo>(NUMBER_OF_SERVLET_METHODS);
        servletMethods.add(BASE_SERVICE_METHOD_INFO);
        servletMethods.add(SERVICE_METHOD_INFO);
        servletMethods.add(DO_GET_METHOD_INFO);
        servletMethods.add(DO_POST_METHOD_INFO);
        servletMethods.add(DO_PUT_METHOD_INFO);
        servletMethods.add(DO_DELETE_METHOD_INFO);

        // The wrapper throws UnsupportedOperationException on add or remove, so callers cannot
        // alter the set of signatures.
        return Collections.unmodifiableList(servletMethods);
    }

    /**
     * Returns the complete collection of method infos for the jakarta servlet interface,
     *
     * @return this method does not return null
     */
    public static List<MethodInfo> getJakartaServletMethodInfos() {

        // Same six slots and order as getServletMethodInfos, with the jakarta MethodInfo objects
        // instead.
        List<MethodInfo> servletMethods = new ArrayList<MethodInfo>(NUMBER_OF_SERVLET_METHODS);
        servletMethods.add(JAKARTA_BASE_SERVICE_METHOD_INFO);
        servletMethods.add(JAKARTA_SERVICE_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_GET_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_POST_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_PUT_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_DELETE_METHOD_INFO);

        // Unmodifiable for the same reason as the javax list.
        return Collections.unmodifiableList(servletMethods);
    }

    /**
     * The returned unmodifiable list cannot take addAll, so it is copied into a new ArrayList
     * first; the result has 6 + 6 = 12 entries, the javax ones followed by the jakarta ones.
     */
    public  static List<MethodInfo> getAllServletMethodInfos() {
        List<MethodInfo> servletMethods = new ArrayList<MethodInfo>(getServletMethodInfos());
        servletMethods.addAll(getJakartaServletMethodInfos());
        return Collections.unmodifiableList(servletMethods);
    }

    public  static List<MethodInfo> getAllDoServiceMethodInfos() {
        // Exactly two entries, javax then jakarta, hence the capacity of 2.
        List<MethodInfo> doServiceMethods = new ArrayList<MethodInfo>(2);
        doServiceMethods.add(DO_SERVICE_METHOD_INFO);
        doServiceMethods.add(JAKARTA_DO_SERVICE_METHOD_INFO);
        return Collections.unmodifiableList(doServiceMethods);
    }

    public  static List<MethodInfo> getAllDoDispatchMethodInfos() {
        // Same two-entry javax-then-jakarta layout, for the doDispatch signature.
        List<MethodInfo> doDispatchMethods = new ArrayList<MethodInfo>(2);
        doDispatchMethods.add(DO_DISPATCH_METHOD_INFO);
        doDispatchMethods.add(JAKARTA_DO_DISPATCH_METHOD_INFO);
        return Collections.unmodifiableList(doDispatchMethods);
    }

    public  static List<MethodInfo> getAllBaseServiceMethodInfos() {
        // Holds the two generic ServletRequest/ServletResponse service signatures, one per
        // namespace, and none of the HTTP-typed ones.
        List<MethodInfo> baseServiceMethods = new ArrayList<MethodInfo>(2);
        baseServiceMethods.add(BASE_SERVICE_METHOD_INFO);
        baseServiceMethods.add(JAKARTA_BASE_SERVICE_METHOD_INFO);
        return Collections.unmodifiableList(baseServiceMethods);
    }

}
