/*
 * String and integer constants naming Undertow classes, methods, a field and a header. They are
 * shared across this package and with subclasses through protected access. Class and method names
 * are plain strings, so a rename in Undertow is not caught at compile time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

public class UndertowConstants {
	
	//methods
	protected static final String EXECUTE_ROOT_HANDLER_METHOD = "executeRootHandler";
	
	//classes
	protected static final String CONNECTORS_CLASS = "io.undertow.server.Connectors";
	/**
	 * Fully qualified names, so any change to them must match Undertow's package layout exactly.
	 */
	protected static final String HTTP_HANDLER_CLASS = "io.undertow.server.HttpHandler";
	protected static final String HTTP_EXCHANGE_CLASS = "io.undertow.server.HttpServerExchange";
	protected static final String HTTP_TRANSFER_ENCODING_CLASS = "io.undertow.server.protocol.http.HttpTransferEncoding";
	/**
	 * This is a method name, even though it sits under the classes heading.
	 */
	protected static final String CREATE_SINK_CONDUIT_METHOD = "createSinkConduit";
	
	//request level methods
	protected static final String HTTP_EXCHANGE_DISPATCH_METHOD = "dispatch";
	protected static final String GET_METHOD = "get";
	protected static final String PEEK_METHOD = "peek";
	protected static final String GET_REQUEST_HEADER_METHOD = "getRequestHeaders";
	protected static final String GET_REQUEST_URI_METHOD = "getRequestURI";
	protected static final String GET_REQUEST_URL_METHOD = "getRequestURL";
	protected static final String GET_REQUEST_SCHEME_METHOD = "getRequestScheme";
	protected static final String GET_HOSTNAME_METHOD = "getHostName";
	protected static final String GET_HOSTPORT_METHOD = "getHostPort";
	protected static final String GET_REQUEST_METHOD = "getRequestMethod";
	
	/**
	 * These four are dotted call chains, not single method names, so whatever consumes them must
	 * follow each step in turn.
	 */
	protected static final String LOCAL_ADDR_GETTER = "getConnection().getLocalAddress().getAddress()";
	protected static final String LOCAL_PORT_GETTER = "getConnection().getLocalAddress().getPort()";
	protected static final String REMOTE_ADDR_GETTER = "getConnection().getPeerAddress().getAddress()";	
	protected static final String REMOTE_PORT_GETTER = "getConnection().getPeerAddress().getPort()";
	
	protected static final String GET_QUERY_STRING_METHOD = "getQueryString";
	protected static final String GET_REQUEST_CONTENT_LENGTH_METHOD = "getRequestContentLength";

	
	//propagation
	protected static final String COOKIE = "Cookie";
	protected static final String GET_RESPONSE_HEADERS_METHOD = "getResponseHeaders";
	protected static final String ADD_HEADER_METHOD = "add";
	protected static final String HTTP_STRING_CLASS = "io.undertow.util.HttpString";
	protected static final String GET_STATUS_CODE = "getStatusCode";
	/**
	 * This is a boxed Integer, so comparing it with == against another Integer tests identity
	 * rather than value. Use equals or unbox instead.
	 */
	protected static final Integer HTTP_OK = 200;
	
	//agent transformation constants
	protected static final String THIS = "this";

    /**
     * The AJP response conduit class, the method processAJPHeader, and the exchange field name are
     * grouped together for AJP handling.
     */
    protected static final String AJP_PROTOCOL_CLASS = "io.undertow.server.protocol.ajp.AjpServerResponseConduit";
    protected static final String AJP_RESPONSE_START_METHOD = "processAJPHeader";
    protected static final String AJP_RESPONSE_EXCHANGE_FIELD_NAME = "exchange";
    /**
     * A method name string, kept with the AJP constants.
     */
    protected static final String IS_IN_IO_THREAD = "isInIoThread";
}
