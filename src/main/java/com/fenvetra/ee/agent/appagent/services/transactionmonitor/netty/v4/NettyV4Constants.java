/*
 * Holds the string names of classes, methods and parameter types from Netty and from frameworks
 * built on it, plus header names, getter chains, schemes and default ports used by the Netty v4
 * instrumentation. Every field is static and final. Each parameter List is wrapped as
 * unmodifiable, so callers cannot add or remove entries. The names are grouped by the operation
 * they identify: inbound reads, channel writes, exception handling, connect and resolve failures,
 * new connections, pipeline writes and selected-key processing. Public constants are used outside
 * this package; protected ones are reachable only from the package and subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NettyV4Constants {

    /* netty class names */
    protected static final String CHANNEL_ID_CLASS = "io.netty.channel.ChannelId";

    protected static final String CHANNEL_HANDLER_CONTEXT_CLASS = "io.netty.channel.ChannelHandlerContext";

    protected static final String CHANNEL_PROMISE_CLASS = "io.netty.channel.ChannelPromise";

    /**
     * Used wherever a method declares a parameter as Object, as in channelRead and invokeWrite0
     * below.
     */
    protected static final String OBJECT_CLASS = "java.lang.Object";

    protected static final String SOCKET_ADDRESS_CLASS = "java.net.SocketAddress";

    public static final String HTTP_REQUEST = "io.netty.handler.codec.http.HttpRequest";

    public static final String HTTP_CONTENT = "io.netty.handler.codec.http.HttpContent";

    protected static final String HTTP_RESPONSE = "io.netty.handler.codec.http.HttpResponse";

    public static final String THIS = "this";

    protected static final String FULL_HTTP_RESPONSE = "io.netty.handler.codec.http.FullHttpResponse";

    public static final String CHANNEL_READ_METHOD = "channelRead";

    public static final String SIMPLE_CHANNEL_INBOUND_HANDLER_CLASS = "io.netty.channel.SimpleChannelInboundHandler";

    /**
     * Types appear in parameter order: the handler context, then the inbound message declared as
     * Object.
     */
    protected static final List<String> CHANNEL_READ_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, OBJECT_CLASS));

    public static final String CHANNEL_INACTIVE_METHOD = "channelInactive";

    protected static final List<String> CHANNEL_INACTIVE_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS));

    public static final String HANDLE_REQUEST_METHOD = "handleRequest";

    public static final String KTOR_NETTY_HTTP_1_HANDLER_CLASS = "io.ktor.server.netty.http1.NettyHttp1Handler";

    public static final List<String> HANDLE_REQUEST_ENTRY_PARAMS = Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, HTTP_REQUEST));


    /* Channel write methods */
    protected static final String INVOKE_WRITE_0_METHOD = "invokeWrite0";

    protected static final String ABSTRACT_CHANNEL_HANDLER_CONTEXT_CLASS = "io.netty.channel.AbstractChannelHandlerContext";

    /**
     * The message being written, then the promise that Netty completes when the write finishes.
     */
    protected static final List<String> INVOKE_WRITE_0_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(OBJECT_CLASS, CHANNEL_PROMISE_CLASS));

    /* channel handler methods */
    protected static final String EXCEPTION_CAUGHT_METHOD = "exceptionCaught";

    protected static final String CHANNEL_INBOUND_HANDLER_ADAPTER_CLASS = "io.netty.channel.ChannelInboundHandlerAdapter";

    protected static final List<String> EXCEPTION_CAUGHT_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, "java.lang.Throwable"));

    /* netty request connection failure methods */
    protected static final String ABSTRACT_NIO_UNSAFE_CLASS = "io.netty.channel.nio.AbstractNioChannel$AbstractNioUnsafe";

    protected static final String FULFILL_CONNECT_PROMISE_METHOD = "fulfillConnectPromise";

    /**
     * fulfillConnectPromise has two overloads that differ only in the second parameter. This list
     * has the boolean of the success path; FULFILL_CONNECT_PROMISE_FAILED_PARAMS has the Throwable
     * of the failure path.
     */
    protected static final List<String> FULFILL_CONNECT_PROMISE_PARAMS = Collections.unmodifiableList(Arrays.asList(CHANNEL_PROMISE_CLASS, "boolean"));

    protected static final List<String> FULFILL_CONNECT_PROMISE_FAILED_PARAMS = Collections.unmodifiableList(Arrays.asList(CHANNEL_PROMISE_CLASS, "java.lang.Throwable"));

    // netty request connection resolveFailed method.
    protected static final String CHANNEL_PROVIDER_RESOLVE_FAILED_LISTENER = "io.vertx.core.net.impl.ChannelProvider$$Lambda$";

    protected static final String CHANNEL_PROVIDER_RESOLVE_FAILED_LISTENER_METHOD= "operationComplete";

    protected static final String NETTY_FUTURE = "io.netty.util.concurrent.Future";

    /**
     * The listener receives the completed Netty future as its only argument.
     */
    protected static final List<String> CHANNEL_PROVIDER_RESOLVE_FAILED_LISTENER_METHOD_PARAMS =
        Collections.unmodifiableList(Arrays.asList(NETTY_FUTURE));


    // new connection creation methods

    protected static final String BOOTSTRAP_CLASS = "io.netty.bootstrap.Bootstrap";

    protected static final String DO_CONNECT_METHOD = "doConnect";

    protected static final String DO_CONNECT_0_METHOD = "doConnect0";

    /**
     * SOCKET_ADDRESS_CLASS appears twice because the method takes two addresses. The promise comes
     * last, after the registration future and the channel.
     */
    protected static final List<String> DO_CONNECT_0_METHOD_PARAMS =
        Collections.unmodifiableList(Arrays.asList("io.netty.channel.ChannelFuture", "io.netty.channel.Channel",
            SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS, CHANNEL_PROMISE_CLASS));

    protected static final String DO_RESOLVE_AND_CONNECT_0_METHOD = "doResolveAndConnect0";

    protected static final List<String> DO_RESOLVE_AND_CONNECT_0_METHOD_PARAMS =
        Collections.unmodifiableList(Arrays.asList("io.netty.channel.Channel", SOCKET_ADDRESS_CLASS,
            SOCKET_ADDRESS_CLASS, CHANNEL_PROMISE_CLASS));

    protected static final String DO_RESOLVE_AND_CONNECT_METHOD = "doResolveAndConnect";

    /**
     * This overload takes only the two addresses, with no channel or promise, unlike
     * DO_RESOLVE_AND_CONNECT_0_METHOD_PARAMS.
     */
    protected static final List<String> DO_RESOLVE_AND_CONNECT_METHOD_PARAMS =
        Collections.unmodifiableList(Arrays.asList(SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS));

    /* channel pipeline write methods */
    protected static final String LAST_HTTP_CONTENT = "io.netty.handler.codec.http.LastHttpContent";

    /**
     * Same value as WRITE_METHOD. They are separate constants, so editing one leaves the other
     * unchanged.
     */
    protected static final String HEAD_CONTEXT_WRITE_METHOD = "write";

    protected static final String HEAD_CONTEXT_CLASS = "io.netty.channel.DefaultChannelPipeline$HeadContext";

    protected static final List<String> HEAD_CONTEXT_WRITE_PARAMS =
        Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, OBJECT_CLASS, CHANNEL_PROMISE_CLASS));

    /**
     * Enclosing class of HEAD_CONTEXT_CLASS.
     */
    protected static final String DEFAULT_CHANNEL_PIPELINE_CLASS = "io.netty.channel.DefaultChannelPipeline";

    /* event loop selected key processing */
    protected static final String NIO_EVENT_LOOP_CLASS = "io.netty.channel.nio.NioEventLoop";

    protected static final String WRITE_METHOD = "write";

    protected static final String PROCESS_SELECTED_KEY_METHOD = "processSelectedKey";

    protected static final String SELECTION_KEY_CLASS = "java.nio.channels.SelectionKey";

    protected static final String ABSTRACT_NIO_CHANNEL_CLASS = "io.netty.channel.nio.AbstractNioChannel";

    /**
     * The selection key comes first, then the Netty NIO channel whose key it is.
     */
    protected static final List<String> PROCESS_SELECTED_KEY_PARAMS = Collections.unmodifiableList(Arrays.asList(SELECTION_KEY_CLASS, ABSTRACT_NIO_CHANNEL_CLASS));

    protected static final String CHANNEL_METHOD = "channel";

    protected static final String CHANNEL_PARENT_METHOD = "parent";

    /**
     * Header names here are written in lowercase. HTTP header names are case-insensitive, so this
     * is one spelling of each standard header.
     */
    protected static final String CONTENT_LENGTH = "content-length";

    protected static final String CODE_FIELD = "code";

    protected static final String HTTP_METHOD_NAME = "name";

    protected static final String COOKIE_KEY = "cookie";

    public static final String HEADER_NAMES_GETTER_CHAIN = "headers().names()";

    protected static final String HEADER_VALUES_GETTER_CHAIN = "headers().getAll";

    protected static final String HTTP_HOST_HEADER = "host";

    protected static final String PIPELINE_METHOD = "pipeline";

    protected static final String SSL_HANDLER_CLASS = "io.netty.handler.ssl.SslHandler";

    protected static final String SSL_HANDLER_GET_METHOD = "get";

    public static final String HEADERS_METHOD = "headers";

    protected static final String SET_HEADER_METHOD = "set";

    public static final String GET_ALL_METHOD = "getAll";

    public static final String GET_HEADERS_METHOD = "getHeaders";

    public static final String NAMES_METHOD = "names";

    /**
     * A String array rather than a List, holding the only argument type, java.lang.String.
     */
    public static final String[] HEADERS_METHOD_PARAMS = new String[]{"java.lang.String"};

    public static final String HEADERS_GET_METHOD = "get";

    protected static final String HTTP_SCHEME = "http";

    protected static final String HTTPS_SCHEME = "https";

    /**
     * Boxed Integer standard ports for the two schemes above: 80 for http and 443 for https.
     */
    protected static final Integer DEFAULT_HTTP_PORT = 80;

    protected static final Integer DEFAULT_HTTPS_PORT = 443;

    protected static final String HTTP_METHOD = "method";

    protected static final String STATUS_METHOD = "status";

    public static final String URI_METHOD = "uri";

    protected static final String GET_HTTP_METHOD = "getMethod";

    protected static final String GET_URI_METHOD = "getUri";

    protected static final String GET_STATUS_METHOD = "getStatus";

    protected static final String GET_PATH_METHOD = "getPath";

    protected static final String LOCAL_ADDRESS_METHOD = "localAddress";

    protected static final String REMOTE_ADDRESS_METHOD = "remoteAddress";

    protected static final String GET_PORT_GETTER_CHAIN = "holder.getPort()";

    protected static final String NETTY_PLAY_REQUEST_HANDLER_CLASS = "play.core.server.netty.PlayRequestHandler";

    /**
     * <init> is the JVM's internal method name for constructors.
     */
    protected static final String INIT_METHOD = "<init>";

    public static final String MICRONAUT_ROUTING_INBOUND_HANDLER_CLASS =
            "io.micronaut.http.server.netty.RoutingInBoundHandler";


    public static final String MICRONAUT_HTTP_SERVER_NETTY_HANDLER_PIPELINING_SERVER_HANDLER =
            "io.micronaut.http.server.netty.handler.PipeliningServerHandler";

    protected static final String MICRONAUT_HTTP_REQUEST = "io.micronaut.http.HttpRequest";

    public static final String URI_CONTEXT = "uri.context";

    protected static final String NING_NETTY_ASYNC_HTTP_PROVIDER_CLASS =
            "com.ning.http.client.providers.netty.NettyAsyncHttpProvider";

    protected static final String WSO2_SOURCE_HANDLER_CLASS_NAME =
            "org.wso2.transport.http.netty.contractimpl.listener.SourceHandler";

    // vert.x netty handler
    public static final String VERTX_HANDLER_CLASSNAME = "io.vertx.core.net.impl.VertxHandler";

    /**
     * Same string as HEADERS_METHOD, and GET_HTTP_HEADER below equals HEADERS_GET_METHOD. Each
     * constant is independent, so changing one value does not change its twin.
     */
    public static final String GET_NETTY_HTTP_HEADERS = "headers";

    public static final String ADD_HTTP_HEADER = "add";

    public static final String GET_HTTP_HEADER = "get";
}
