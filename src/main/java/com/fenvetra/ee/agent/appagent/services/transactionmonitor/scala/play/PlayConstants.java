/*
 * Holds the fully qualified class names and method names that identify request entry points,
 * result handling and response creation in Play's Netty, Akka HTTP and Pekko HTTP server code,
 * plus a few simple type names and property names. PlayForScalaRules pairs these class names with
 * method names to build its instrumentation rules. Names such as the Netty response classes cover
 * two packages, so both older and newer Netty builds can be matched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

public class PlayConstants {

    static final String PLAY_DEFAULT_UPSTREAM_HANDLER = "play.core.server.netty.PlayDefaultUpstreamHandler";
    static final String MESSAGE_RECEIVED = "messageReceived";
    static final String PLAY_REQUEST_HANDLER = "play.core.server.netty.PlayRequestHandler";
    static final String HANDLE = "handle";
    static final String NETTY_MODEL_CONVERSION = "play.core.server.netty.NettyModelConversion";
    static final String CONVERT_RESULT = "convertResult";
    static final String EMPTY_HTTP_REQUEST_CLASS_NAME = "EmptyHttpRequest";
    static final String DEFAULT_FULL_HTTP_RESPONSE = "io.netty.handler.codec.http.DefaultFullHttpResponse";
    static final String DEFAULT_HTTP_RESPONSE = "org.jboss.netty.handler.codec.http.DefaultHttpResponse";
    /**
     * JVM name for a constructor, so a rule using it matches construction of the response class.
     */
    static final String INIT = "<init>";
    static final String CREATE_STREAMED_RESPONSE = "createStreamedResponse";
    static final String CREATE_CHUNKED_RESPONSE = "createChunkedResponse";
    /**
     * The trailing "$" is the class Scala generates for a companion object, which differs from the
     * SERVER_RESULT_UTILS_V12 name below.
     */
    static final String SERVER_RESULT_UTILS = "play.core.server.common.ServerResultUtils$";
    static final String DETERMINE_RESULT_STREAMING = "determineResultStreaming";
    static final String NETTY_RESULT_STREAMER = "play.core.server.netty.NettyResultStreamer$";
    static final String CREATE_NETTY_RESPONSE = "createNettyResponse";
    static final String ORDERED_UPSTREAM_MESSAGE_EVENT_CLASS_NAME = "OrderedUpstreamMessageEvent";
    static final String SEND_RESULT = "sendResult";
    /**
     * Scala name-mangled private method names; these rules match by equality, so the text must
     * match the compiled method name exactly, including the "$1" suffix.
     */
    static final String UPSTREAM_HANDLE_ACTION = "play$core$server$netty$PlayDefaultUpstreamHandler$$handleAction$1";
    static final String REQUEST_HANDLE_ACTION = "play$core$server$netty$PlayRequestHandler$$handleAction";
    static final String MESSAGE = "message";
    static final String ORDERED_UPSTREAM_MESSAGE_EVENT = "OrderedUpstreamMessageEvent";
    static final String RESPONSE = "Response";
    static final String RESULT = "Result";
    static final String BOOLEAN = "java.lang.Boolean";
    /**
     * The Akka and Pekko request types share the simple name held in HTTP_REQUEST_SIMPLE_NAME but
     * sit in different packages.
     */
    static final String HTTP_REQUEST = "akka.http.scaladsl.model.HttpRequest";
    static final String PLAY_AKKA_HTTP_SERVER = "play.core.server.AkkaHttpServer";
    static final String HANDLE_REQUEST = "handleRequest";
    static final String RUN_ACTION = "runAction";
    static final String EXECUTE_ACTION = "executeAction";
    public static final String SERVER_RESULT_UTILS_V12 = "play.core.server.common.ServerResultUtils";
    public static final String PREPARE_COOKIES = "prepareCookies";
    /**
     * Dotted form, like the getter chains such as "header.status" that the interceptors in this
     * package pass to ReflectionUtility.
     */
    static final String RESULT_HEADERS = "header.headers";
    public static final String RESPONSE_HEADERS = "headers";
    static final String HTTP_REQUEST_SIMPLE_NAME = "HttpRequest";
    static final String PLAY_PEKKO_HTTP_SERVER = "play.core.server.PekkoHttpServer";
    static final String PEKKO_HTTP_REQUEST = "org.apache.pekko.http.scaladsl.model.HttpRequest";
}
