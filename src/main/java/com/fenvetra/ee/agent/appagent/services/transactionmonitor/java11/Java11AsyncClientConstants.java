/*
 * Holds the fixed string names of JDK HTTP client classes, their methods and their local or field
 * variables, plus a dotted name prefix. The exit-end interceptor takes CURRENT_REQUEST as the
 * field it reads the request from, and JAVA11_NAME_PREFIX to build its name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

public class Java11AsyncClientConstants {

    /**
     * These are fully qualified class names. The jdk.internal entries are JDK implementation
     * classes, not public API. A "$" marks a nested class, as in Stream$PushedStream.
     */
    public static final String REQUEST_CLASS = "java.net.http.HttpRequest";
    public static final String REQUEST_IMPL_CLASS = "jdk.internal.net.http.HttpRequestImpl";
    public static final String PROXY_SELECTOR_CLASS = "java.net.ProxySelector";
    public static final String EXCHANGE_CLASS = "jdk.internal.net.http.Exchange";
    public static final String MULTI_EXCHANGE_CLASS = "jdk.internal.net.http.MultiExchange";
    public static final String RESPONSE_CLASS = "jdk.internal.net.http.Response";
    public static final String CONNECTION_CLASS = "jdk.internal.net.http.HttpConnection";
    public static final String REDIRECT_FILTER_CLASS = "jdk.internal.net.http.RedirectFilter";
    public static final String PUSHED_STREAM_CLASS = "jdk.internal.net.http.Stream$PushedStream";
    public static final String PUSH_GROUP_CLASS = "jdk.internal.net.http.PushGroup";
    public static final String UNIACCEPT_CLASS = "java.util.concurrent.CompletableFuture$UniAccept";
    public static final String CLIENT_IMPL_CLASS = "jdk.internal.net.http.HttpClientImpl";


    /**
     * "<init>" is the name the JVM gives constructors, so this picks a constructor rather than an
     * ordinary method.
     */
    public static final String INIT_METHOD = "<init>";
    public static final String RESPONSE_FILTERS_METHOD = "responseFilters";
    public static final String RESPONSE_ASYNC_IMPL0_METHOD = "responseAsyncImpl0";
    public static final String RESPONSE_ASYNC_METHOD = "responseAsync";
    public static final String REDIRECT_FILTER_RESPONSE_METHOD = "response";
    public static final String ACCEPT_PUSH_REQUEST = "acceptPushRequest";
    public static final String COMPLETE_RESPONSE = "completeResponse";
    public static final String COMPLETE_RESPONSE_EXCEPTIONALLY = "completeResponseExceptionally";
    public static final String TRY_FIRE = "tryFire";
    public static final String SEND = "send";

    /**
     * These are names of variables or fields, not methods, and are matched by exact spelling,
     * including the lowercase "currentreq".
     */
    public static final String THIS = "this";
    public static final String REQUEST = "request";
    public static final String HEADERS = "headers";
    public static final String CURRENT_REQUEST = "currentreq";
    public static final String PUSH_REQ = "pushReq";
    public static final String INITIATING_REQUEST = "initiatingRequest";
    /**
     * Two no-argument calls are written as one string: first the response's request, then that
     * request's URI.
     */
    public static final String RESPONSE_URI_GETTER_CHAIN = "request().uri()";
    public static final String RESPONSE_STATUS_CODE_GETTER = "statusCode";

    /**
     * The trailing dot lets a simple name be appended directly, for example giving
     * "com.fenvetra.java11.Java11AsyncClientExitEndInterceptor".
     */
    public static final String JAVA11_NAME_PREFIX = "com.fenvetra.java11.";
}
