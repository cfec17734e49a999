/*
 * Collects, as strings, class names, method names and parameter type lists from Spring Web
 * Services, Spring MVC, Spring's REST client and Castor, so code in this package can look them up
 * by reflection. No compile-time dependency on those libraries is needed. The class only holds
 * static fields and has no behavior.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

public class SpringWSConstants {
    /**
     * Getter chain walked from a message context: getRequest, then getEnvelope on that result,
     * then getHeader, then examineAllHeaderElements, whose result SpringWSCorrelationUtil casts to
     * an Iterator of header elements.
     */
    protected static final String[] HEADER_LIST_ITERATOR_GETTER_CHAIN = {"getRequest","getEnvelope","getHeader","examineAllHeaderElements"};
    /**
     * Applied to each header element: getName, then getLocalPart, giving the header's local name
     * as a String.
     */
    protected static final String[] HEADER_NAME_GETTER_CHAIN = {"getName","getLocalPart"};
    protected static final String GET_TEXT_METHOD = "getText";

    protected static final String SPRING_WS_TEMPLATE = "org.springframework.ws.client.core.WebServiceTemplate";
    protected static final String SPRING_WS_CLIENT_METHOD = "marshalSendAndReceive";
    /**
     * Parameter types, in declaration order and as fully qualified names, for the three-argument
     * marshalSendAndReceive overload.
     */
    protected static final String[] SPRING_WS_CLIENT_METHOD_PARAMS = {"java.lang.String","java.lang.Object","org.springframework.ws.client.core.WebServiceMessageCallback"};

    /**
     * The '$' marks a nested class, as in the JVM binary class name.
     */
    protected static final String CLASS_DESCRIPTOR_RESOLVER_CACHE_IMPL = "org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl$DescriptorCacheImpl";
    protected static final String ADD_ALL_DESCRIPTORS_METHOD = "addAllDescriptors";
    protected static final String[] ADD_ALL_DESCRIPTORS_METHOD_PARAMS = {"java.util.Map"};

    protected static final String CLASS_DESCRIPTOR_RESOLVER_IMPL = "org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl";
    protected static final String SET_MAPPING_LOADER_METHOD = "setMappingLoader";
    protected static final String[] SET_MAPPING_LOADER_METHOD_PARAMS = {"org.exolab.castor.mapping.MappingLoader"};

    protected static final String SPRING_SERVICE_RECEIVER_METHOD = "invokeInternal";
    protected static final String SPRING_SERVICE_RECEIVER_METHOD_NEW = "dispatch";

    /**
     * These are bare method names without parameter types, so they alone do not tell overloads
     * apart.
     */
    protected static final String SPRING_REST_CLIENT_METHOD = "execute";
    protected static final String SPRING_REST_CLIENT_INNER_METHOD = "doExecute";

    protected static final String SPRING_WS_REST_SERVER_CLASS = "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter";
    protected static final String SPRING_WS_REST_SERVER_METHOD = "handleInternal";

    protected static String SPRING_WS_RECIEVER= "org.springframework.ws.server.endpoint.AbstractMarshallingPayloadEndpoint";
    protected static String SPRING_WS_RECIEVER_NEW= "org.springframework.ws.server.MessageDispatcher";
    protected static String SPRING_WS_REST_TEMPLATE= "org.springframework.web.client.RestTemplate";

    protected static final String ABSTRACT_CLIENT_HTTP_REQUEST_CLASS = "org.springframework.http.client.AbstractClientHttpRequest";
}
