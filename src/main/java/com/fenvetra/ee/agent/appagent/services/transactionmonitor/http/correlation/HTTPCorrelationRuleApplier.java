/*
 * Registers bytecode-transformation rules that attach interceptors to outbound HTTP calls for
 * correlation. The calls covered are the JDK HttpURLConnection, the JDK incubator HttpClient,
 * Apache Commons HttpClient, Apache HttpClient 4 and 5 (sync and async), Apache AHC, CXF, Synapse,
 * TIBCO BW and HTTPClient.HTTPConnection. apply() walks seven private register methods; each
 * builds a class/method filter, pairs it with an interceptor class in a TransformationRule, and
 * hands it to the rule engine taken from the injected IBCIEngineService. bindInterceptors()
 * separately pulls interceptor instances from the lifecycle injector and binds them in
 * FastInterceptorClassRegistryBoot, so the rules name interceptor classes while that call supplies
 * the instances. The only state is the engine service set in the constructor, and unapply()
 * removes nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible for attaching rules for http correlation to apply interceptors on http correlation methods
 */

public class HTTPCorrelationRuleApplier implements IRuleApplier {
    /**
     * Public target names for the exact-match filters below: dotted, fully qualified class names
     * paired with the plain method names that are looked up on those classes.
     */
    public static final String GET_INPUTSTREAM_METHOD_NAME = "getInputStream";
    public static final String HTTP_URL_CONNECTION_CLASS_NAME = "sun.net.www.protocol.http.HttpURLConnection";
    public static final String WRITE_REQUESTS_METHOD_NAME = "writeRequests";
    public static final String APACHE_HTTP_METHOD_DIRECTOR_CLASS_NAME = "org.apache.commons.httpclient.HttpMethodDirector";
    public static final String EXECUTE_METHOD_NAME = "executeMethod";
    public static final String TIBCO_BW_SERVLET_TRANSPORT_DRIVER = "com.tibco.plugin.share.http.wssdk.ServletTransportDriver";
    public static final String SEND_MESSAGE_NAME = "sendMessage";
    public static final String APACHE_ASYNC_HTTP_CLIENT_CLASS_NAME = "org.apache.ahc.AsyncHttpClient";
    public static final String APACHE_ASYNC_HTTP_CLIENT_SEND_REQUEST_METHOD_NAME = "sendRequest";
    public static final String SYNAPSE_HTTP_CLIENT_CLASS = "org.apache.synapse.transport.nhttp.HttpCoreNIOSender";
    public static final String SYNAPSE_HTTP_CLIENT_SEND_METHOD = "sendAsyncRequest";
    public static final String HTTP_CLIENT_CONNECTION_CLASS = "HTTPClient.HTTPConnection";
    public static final String HTTP_CLIENT_CONNECTION_GET_METHOD = "Get";
    /**
     * Methods of HTTPClient.HTTPConnection that share one interceptor; Get is left out of this
     * array because it gets its own interceptor in registerRulesForHttpClientConnection.
     */
    private static final String[] HTTP_CLIENT_CONNECTION_METHODS = {"Post", "Put", "Delete"};
    private static final String APACHE_HTTP_CLIENT_EXECUTE_METHOD = "execute";
    /**
     * Return type and parameter types, in this order, of the single RequestDirector.execute
     * signature that registerRulesForApacheHttpClient pins down through a MethodInfo.
     */
    private static final String APACHE_HTTP_RESPONSE = "org.apache.http.HttpResponse";
    private static final String APACHE_HTTP_HOST = "org.apache.http.HttpHost";
    private static final String APACHE_HTTP_REQUEST = "org.apache.http.HttpRequest";
    private static final String APACHE_HTTP_PROTOCOL_HTTP_CONTEXT = "org.apache.http.protocol.HttpContext";
    private static final String APACHE_HTTP_CLIENT_REQUEST_DIRECTOR = "org.apache.http.client.RequestDirector";
    /**
     * Parameter types that select the two-argument sendRequest overload of the async client in
     * registerRuleForApacheAsyncHttpClient.
     */
    private static final String APACHE_AHC_CODEC_HTTP_REQUEST_MESSAGE = "org.apache.ahc.codec.HttpRequestMessage";
    private static final String JAVA_UTIL_CONCURRENT_BLOCKING_QUEUE = "java.util.concurrent.BlockingQueue";
    private static final String APACHE_V5_HTTP_CLIENT_INTERFACE = "org.apache.hc.client5.http.classic.HttpClient";
    private static final String APACHE_V5_HTTP_CLIENT_EXECUTE_METHOD = "execute";
    private static final String HTTP5_REQUEST_BASE = "org.apache.hc.client5.http.classic.methods.HttpUriRequestBase";
    private static final String APACHE_V5_HTTP_ASYNC_REQUEST_PRODUCER = "org.apache.hc.core5.http.nio.AsyncRequestProducer";
    private static final String APACHE_V5_HTTP_ASYNC_CLIENT_PRODUCER_SEND_REQUEST = "sendRequest";
    /**
     * Stream handlers for HTTP/1 and HTTP/2 connections; both are matched on the same method name,
     * the one held in APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST.
     */
    private static final String APACHE_V5_HTTP_ASYNC_HTTP1_STREAM_HANDLER = "org.apache.hc.core5.http.impl.nio.ClientHttp1StreamHandler";
    private static final String APACHE_V5_HTTP_ASYNC_HTTP2_STREAM_HANDLER = "org.apache.hc.core5.http2.impl.nio.ClientH2StreamHandler";
    private static final String APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST = "commitRequest";
    private static final String APACHE_V5_HTTP_ASYNC_HTTP_CONTEXT = "context";
    /**
     * Binary name of an anonymous class inside HttpAsyncMainClientExec; the $1 suffix is the JVM
     * numbering of anonymous classes, so this exact-name match depends on that numbering staying
     * the same.
     */
    private static final String APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_HANDLER_ANON_CLASS = "org.apache.hc.client5.http.impl.async.HttpAsyncMainClientExec$1";
    private static final String APACHE_V5_HTTP_ASYNC_CLIENT_BASIC_EXCHANGE_HANDLER = "org.apache.hc.core5.http.nio.support.BasicClientExchangeHandler";
    private static final String APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_CONSUME_RESPONSE = "consumeResponse";
    private static final String APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_CANCEL = "cancel";
    private static final String APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_FAILED = "failed";

    /**
     * The three exchange-handler methods instrumented on both BasicClientExchangeHandler and the
     * anonymous handler class; a filter built from this array covers all three names with one
     * rule.
     */
    private static final String[] APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_METHODS =
            {APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_CONSUME_RESPONSE,APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_CANCEL,
                    APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_FAILED};
    private static final String APACHE_V4_3_HTTP_CLIENT_INTERFACE = "org.apache.http.client.HttpClient";
    private static final String APACHE_V4_3_HTTP_CLIENT_EXECUTE_METHOD = "execute";
    private static final String APACHE_V4_1_HTTP_ASYNC_REQUEST_PRODUCER = "org.apache.http.nio.protocol.BasicAsyncRequestProducer";
    private static final String CXF_HTTP_ASYNC_REQUEST_PRODUCER = "org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer";
    /**
     * <init> is the JVM-level name of a constructor, so filters using it instrument construction
     * of the request producer rather than an ordinary method call.
     */
    private static final String APACHE_V4_1_HTTP_ASYNC_CLIENT_METHOD = "<init>";
    private static final String APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION = "org.apache.http.impl.nio.DefaultNHttpClientConnection";
    private static final String APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST = "submitRequest";
    private static final String APACHE_V4_1_HTTP_ASYNC_CLIENT_HANDLER_SUPERCLASS = "org.apache.http.impl.nio.client.AbstractClientExchangeHandler";
    /**
     * AbstractClientExchangeHandler methods to which both the consumer interceptor and the end
     * interceptor are attached, each through its own rule.
     */
    private static final String[] APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS =
            {"responseCompleted", "executionFailed", "executionCancelled"};

    private static final String JAVA9_HTTP_MULTI_EXCHANGE_CLASS = "jdk.incubator.http.MultiExchange";
    private static final String JAVA9_HTTP_RESPONSE_CLASS = "jdk.incubator.http.HttpResponse";
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_RESPONSE_METHOD = "response";
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_ASYNC_METHOD = "responseAsync";
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_MULTI_RESP_ASYNC_METHOD = "multiResponseAsync";
    private static final String JAVA9_HTTP_CLIENT_CLASS = "jdk.incubator.http.HttpClient";
    private static final String JAVA9_HTTP_CLIENT_SEND_METHOD = "send";
    private static final String JAVA9_HTTP_CLIENT_SEND_ASYNC_METHOD = "sendAsync";
    /**
     * The $ separator is the binary form for nested types, so these name the BodyHandler and
     * MultiProcessor types nested in HttpResponse.
     */
    private static final String JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS = "jdk.incubator.http.HttpResponse$BodyHandler";
    private static final String JAVA9_HTTP_CLIENT_MULTI_PROC_CLASS = "jdk.incubator.http.HttpResponse$MultiProcessor";
    private static final String JAVA_COMP_FUTURE_CLASS = "java.util.concurrent.CompletableFuture";

    private static final String HTTP_REQUEST_BASE = "org.apache.http.client.methods.HttpRequestBase";
    /**
     * Interface and template names are written in the JVM's slash-separated internal form, not the
     * dotted form the filters use; new entries passed to NewImplementationTransformationRule
     * should keep that form.
     */
    private static final String IFORKED_INSTANCE_TEMPLATE = "com/fenvetra/ee/agent/appagent/boot/intf/IForkedInstanceTemplate";
    private static final String IASYNC_EXIT_CORRELATION_TEMPLATE = "com/fenvetra/ee/agent/appagent/boot/intf/IAsyncExitCorrelationTemplate";
    private static final String FORKED_INSTANCE_TEMPLATE = "com/fenvetra/ee/agent/appagent/services/bciengine/templates/ForkedInstanceTemplate";
    private static final String ASYNC_EXIT_CORRELATION_TEMPLATE = "com/fenvetra/ee/agent/appagent/services/bciengine/templates/AsyncExitCorrelationTemplate";
    private static final String HTTP_REQUEST_WRAPPER = "org.apache.http.client.methods.HttpRequestWrapper";

    /**
     * Supplies the transformation rule engine used by every register method; it is set in the
     * constructor and not reassigned anywhere in this class.
     */
    private IBCIEngineService bciEngine;

    /**
     * A null service is stored as is, and the failure then shows up as a NullPointerException at
     * the first geTransformationRuleEngine call inside apply().
     */
    public HTTPCorrelationRuleApplier(IBCIEngineService bciEngineService) {
        this.bciEngine = bciEngineService;
    }

    /*
     * Bind the interceptor instances used by the registered rules.
     */
    @Override
    public void bindInterceptors() {
        // When the injector is not yet available, the method returns without binding anything, and
        // nothing in this method retries the binding later.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // TIBCO Interceptor
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.tibcoBWServletTransportDriverTransactionDecorator());
            // Below is interceptor class and not template class
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.synapseHttpCorrelationInterceptor());
            // Each call binds one instance obtained from the injector. The instance names line up
            // with the interceptor classes passed to TransformationRule in the register methods,
            // so a rule that uses a new interceptor class should get its binding added alongside
            // these.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jdkHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpGetInputStreamInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.activityInProcessProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.activityInProcessConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP5AsyncClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP5AsyncClientEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheAsyncHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpClientDefaultInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpClientGetInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP4ClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP5ClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP4RequestDirectorDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java9HttpClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java9HttpRequestDecorator());
        }
    }

    /**
     * Rules and system-exclude overrides registered by apply() stay registered; this class has no
     * matching unregister step.
     */
    @Override
    public void unapply() {
        // No-op
    }

    @Override
    public void apply() {
        applyHTTPCorrelationRules();
    }

    /**
     * Runs each library's registration in turn. Every step creates its own filters and rules, and
     * this order only fixes the sequence in which they reach the engine.
     */
    private void applyHTTPCorrelationRules() {
        //regular outbound
        registerRulesForHttpURLConnection();
        //regular outbound for TIBCO BW
        registerRulesForTibcoServletTransportDriver();
        //async outbound
        registerForApacheSynapseHttp();
        //outbound HTTP client connections
        registerRulesForHttpClientConnection();
        //outbound http client
        registerRulesForApacheHttpClient();
        //outbound apache async http client
        registerRuleForApacheAsyncHttpClient();
        //Outbound http Rules for Java 9+
        registerRuleForJava9Client();
    }


    private void registerForApacheSynapseHttp() {
        // Matches sendAsyncRequest by method name alone, with no MethodInfo signature, so the
        // filter does not tell overloads of that name apart.
        MatchClassNameFilter synapseExitFilter = new MatchClassNameFilter(SYNAPSE_HTTP_CLIENT_CLASS,
                new StringMatchBoot(StringMatchBootType.EQUALS, SYNAPSE_HTTP_CLIENT_SEND_METHOD));
        TransformationRule txCorrelationRuleForSynapse = new TransformationRule(synapseExitFilter,
                SynapseHttpCorrelationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRuleForSynapse);
    }

    private void registerRulesForTibcoServletTransportDriver() {
        // Attaches the TIBCO BW decorator to sendMessage on the servlet transport driver, matched
        // by exact class name and exact method name.
        MatchClassNameFilter txCorrelationFilterForApache = new MatchClassNameFilter(TIBCO_BW_SERVLET_TRANSPORT_DRIVER,
                new StringMatchBoot(StringMatchBootType.EQUALS, SEND_MESSAGE_NAME));
        TransformationRule txCorrelationRuleForApache = new TransformationRule(txCorrelationFilterForApache,
                TibcoBWServletTransportDriverTransactionDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRuleForApache);
    }

    /**
     * Register rules for tracing Apache HTTPClient
     */
    private void registerRulesForApacheHttpClient() {

        // Apache HTTPClient 5 Decorator
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_CLIENT_EXECUTE_METHOD);
        // Matching by interface name means the rule targets classes that implement the HttpClient
        // 5 classic interface, not one concrete class; execute is matched by name only, so no one
        // signature is singled out.
        ClassMethodFilter filter =
                new MatchInterfaceFilter(APACHE_V5_HTTP_CLIENT_INTERFACE, methodNameMatcher);

        TransformationRule rule = new TransformationRule(filter, ApacheHTTP5ClientDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

        // Apache HTTPClient 4.x Decorator
        StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_3_HTTP_CLIENT_EXECUTE_METHOD);
        // Same name-only execute matching as the version 5 rule, here for implementers of the 4.x
        // HttpClient interface, with the version 4 decorator attached.
        ClassMethodFilter filter4 =
                new MatchInterfaceFilter(APACHE_V4_3_HTTP_CLIENT_INTERFACE, methodNameMatcher4);

        TransformationRule rule4 = new TransformationRule(filter4, ApacheHTTP4ClientDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule4);


        // Covers the Commons HttpClient director class by exact class name, with executeMethod
        // matched on its name alone.
        MatchClassNameFilter txCorrelationFilterForApache = new MatchClassNameFilter(APACHE_HTTP_METHOD_DIRECTOR_CLASS_NAME,
                new StringMatchBoot(StringMatchBootType.EQUALS, EXECUTE_METHOD_NAME));
        TransformationRule txCorrelationRuleForApache = new TransformationRule(txCorrelationFilterForApache,
                ApacheHTTPTransactionDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRuleForApache);




        // Unlike the name-only matchers, this MethodInfo fixes the return type and the three
        // parameter types, so only the execute signature returning HttpResponse and taking
        // HttpHost, HttpRequest, HttpContext is selected.
        MethodInfo executeMethod = new MethodInfo(APACHE_HTTP_CLIENT_EXECUTE_METHOD,
                APACHE_HTTP_RESPONSE,
                new String[]{APACHE_HTTP_HOST,
                        APACHE_HTTP_REQUEST,
                        APACHE_HTTP_PROTOCOL_HTTP_CONTEXT});

        //for Apache HTTPClient 4
        MatchInterfaceFilter txCorrelationFilterForApache4 = new MatchInterfaceFilter(APACHE_HTTP_CLIENT_REQUEST_DIRECTOR, executeMethod);
        TransformationRule txCorrelationRuleForApache4 = new TransformationRule(txCorrelationFilterForApache4,
                ApacheHTTP4RequestDirectorDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRuleForApache4);
    }

    /**
     * Register rules for the JDK HttpURLConnection
     */
    private void registerRulesForHttpURLConnection() {
        //Normal HTTP Exit Call of JDK
        MatchClassNameFilter txCorrelationFilter = new MatchClassNameFilter(HTTP_URL_CONNECTION_CLASS_NAME,
                new StringMatchBoot(StringMatchBootType.EQUALS, WRITE_REQUESTS_METHOD_NAME));
        // writeRequests on the JDK connection class receives the JDK transaction decorator,
        // matched by exact class name and method name.
        TransformationRule txCorrelationRule = new TransformationRule(txCorrelationFilter,
                JDKHTTPTransactionDecorator.class);
        // Registers a system-exclude override keyed on an exact match of the JDK connection class
        // name before the rule that targets that class. The second rule below is preceded by an
        // identical override.
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,
                        HTTP_URL_CONNECTION_CLASS_NAME)));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRule);

        //Get Response Interceptor for HttpURLConnection for JDK
        MatchClassNameFilter txCorrelationFilter1 = new MatchClassNameFilter(HTTP_URL_CONNECTION_CLASS_NAME,
                new StringMatchBoot(StringMatchBootType.EQUALS, GET_INPUTSTREAM_METHOD_NAME));
        // getInputStream on the same JDK class receives a separate interceptor, so one connection
        // is seen both when its requests are written and when its input stream is fetched.
        TransformationRule txCorrelationRule1 = new TransformationRule(txCorrelationFilter1,
                HTTPGetInputStreamInterceptor.class);
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,
                        HTTP_URL_CONNECTION_CLASS_NAME)));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRule1);
    }

    private void registerRulesForHttpClientConnection() {
        // Builds one filter and one rule per name in HTTP_CLIENT_CONNECTION_METHODS; for Post, Put
        // and Delete that makes three rules, all using the default interceptor.
        for (String method : HTTP_CLIENT_CONNECTION_METHODS) {
            MatchClassNameFilter filter = new MatchClassNameFilter(
                    HTTP_CLIENT_CONNECTION_CLASS,
                    new StringMatchBoot(StringMatchBootType.EQUALS, method));
            TransformationRule rule = new TransformationRule(
                    filter, HTTPClientDefaultInterceptor.class);
            bciEngine.geTransformationRuleEngine().
                    registerTransformationRule(rule);
        }
        // Get is registered outside the loop because it uses its own interceptor class instead of
        // the default one.
        MatchClassNameFilter filter = new MatchClassNameFilter(
                HTTP_CLIENT_CONNECTION_CLASS,
                new StringMatchBoot(StringMatchBootType.EQUALS, HTTP_CLIENT_CONNECTION_GET_METHOD));
        TransformationRule rule = new TransformationRule(filter, HTTPClientGetInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
    }

    private void registerRuleForApacheAsyncHttpClient() {
        // Pairs sendRequest with the two parameter type names, so only the overload taking
        // HttpRequestMessage and BlockingQueue is matched on the async client class.
        MethodInfo twoArgMethodInfo = new MethodInfo(APACHE_ASYNC_HTTP_CLIENT_SEND_REQUEST_METHOD_NAME,
                new String[]{APACHE_AHC_CODEC_HTTP_REQUEST_MESSAGE, JAVA_UTIL_CONCURRENT_BLOCKING_QUEUE});

        MatchClassNameFilter txCorrelationFilterForAsyncApache = new MatchClassNameFilter(APACHE_ASYNC_HTTP_CLIENT_CLASS_NAME,
                twoArgMethodInfo);
        TransformationRule txCorrelationRuleForAsyncApache = new TransformationRule(txCorrelationFilterForAsyncApache,
                ApacheAsyncHTTPTransactionDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                txCorrelationRuleForAsyncApache);

        // submitRequest on DefaultNHttpClientConnection is targeted by four separate rules in this
        // method: this decorator, then the consumer, producer and start interceptors further down.
        // A change to this class or method name must be made in all four.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
        ClassMethodFilter filter =
                new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher);

        TransformationRule rule = new TransformationRule(filter, ApacheHTTPAsyncClientDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);


        // HTTPClient 5 decorator

        StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        // commitRequest on the HTTP/1 stream handler; the HTTP/1 and HTTP/2 handlers each receive
        // the same set of rules here: decorator, consumer, producer and start interceptor.
        ClassMethodFilter filter5 =
                new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP1_STREAM_HANDLER, methodNameMatcher5);

        TransformationRule rule5 = new TransformationRule(filter5, ApacheHTTP5AsyncClientDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule5);

        methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        // Same decorator and method name for the HTTP/2 handler; the method-name constant is
        // reused because the method is called commitRequest on both handlers.
        filter5 = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP2_STREAM_HANDLER, methodNameMatcher5);

        rule5 = new TransformationRule(filter5, ApacheHTTP5AsyncClientDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule5);



        // Adds the two template interfaces, with their template implementations given in the same
        // order, to classes found by superclass HttpRequestBase; the trailing flag is true in all
        // three such rules here.
        AClassTransformationRule rule1 = new NewImplementationTransformationRule(
                new MatchSuperClassNameFilter(HTTP_REQUEST_BASE),
                new String[]{IFORKED_INSTANCE_TEMPLATE, IASYNC_EXIT_CORRELATION_TEMPLATE},
                new String[]{FORKED_INSTANCE_TEMPLATE, ASYNC_EXIT_CORRELATION_TEMPLATE},
                true);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

        // HttpRequestWrapper is matched by its exact class name rather than through the superclass
        // filter used for HttpRequestBase.
        rule1 = new NewImplementationTransformationRule(
                new MatchClassNameFilter(HTTP_REQUEST_WRAPPER),
                new String[]{IFORKED_INSTANCE_TEMPLATE, IASYNC_EXIT_CORRELATION_TEMPLATE},
                new String[]{FORKED_INSTANCE_TEMPLATE, ASYNC_EXIT_CORRELATION_TEMPLATE},
                true);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

        // Apache HTTPClient 5 request base
        rule1 = new NewImplementationTransformationRule(
                new MatchClassNameFilter(HTTP5_REQUEST_BASE),
                new String[]{IFORKED_INSTANCE_TEMPLATE, IASYNC_EXIT_CORRELATION_TEMPLATE},
                new String[]{FORKED_INSTANCE_TEMPLATE, ASYNC_EXIT_CORRELATION_TEMPLATE},
                true);
        // HttpUriRequestBase for HttpClient 5 gets the same interface and template pairing as the
        // version 4 request classes.
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

        // The producer context for BasicAsyncRequestProducer constructors gathers "this" with
        // position argument 1, while the CXF producer below uses 0 with otherwise the same setup.
        MethodInvocationDataGathererConfig dataGathererConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},1);

        // Superclass matching on the constructor name targets construction of classes that extend
        // BasicAsyncRequestProducer.
        ClassMethodFilter filter3 =
                new MatchSuperClassNameFilter(APACHE_V4_1_HTTP_ASYNC_REQUEST_PRODUCER,
                        new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_CLIENT_METHOD));

        // Attaches the in-process producer interceptor with a custom activity context built from
        // the gatherer config; both flags are false, unlike the HTTP 5 producer rules further
        // down, which pass true as the first flag.
        TransformationRule rule4 = new TransformationRule(filter3, ActivityInProcessProducerInterceptor.class,CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule4);

        MethodInvocationDataGathererConfig dataGathererConfig5 =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},0);

        // The CXF request producer is matched by exact class name, also on its constructor.
        ClassMethodFilter filter5c =
                new MatchClassNameFilter(CXF_HTTP_ASYNC_REQUEST_PRODUCER,
                        new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_CLIENT_METHOD));

        TransformationRule rule5c = new TransformationRule(filter5c, ActivityInProcessProducerInterceptor.class,CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig5, false, false, null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule5c);

        // The consumer rule on submitRequest gathers through getOriginal with position argument 0,
        // and its context is built with the first flag set to true.
        MethodInvocationDataGathererConfig dataGathererConfig6 =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"getOriginal"},0);

        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
        ClassMethodFilter filter6 =
                new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher3);

        // Uses the version 4 specific consumer interceptor class rather than the generic
        // ActivityInProcessConsumerInterceptor used by the other consumer rules.
        TransformationRule rule6 = new TransformationRule(filter6, ApacheHTTPAsyncClientConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig6,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule6);


        // On the same submitRequest method, a producer rule also runs, gathering "this" at
        // position 0 with both flags false.
        MethodInvocationDataGathererConfig dataGathererConfig7 =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},0);

        StringMatchBoot methodNameMatcher9 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
        ClassMethodFilter filter9 =
                new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher9);

        TransformationRule rule9 =  new TransformationRule(filter9, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig7, false, false, null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule9);

        // The invoked-data path has two elements: localContext first, then
        // getAttribute(http.request) applied to its result.
        MethodInvocationDataGathererConfig dataGathererConfig8 =
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"localContext","getAttribute(http.request)"});

        // Matches the three methods of APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS on
        // subclasses of AbstractClientExchangeHandler; the end interceptor below uses an identical
        // filter.
        ClassMethodFilter filter10 =
                new MatchSuperClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_HANDLER_SUPERCLASS, APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS);

        TransformationRule rule10 = new TransformationRule(filter10, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig8,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule10);

        // Apache HTTP Async Client 4 start and end

        StringMatchBoot methodNameMatcher10 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
        // Fourth rule on submitRequest, attaching the start interceptor without a custom activity
        // context.
        ClassMethodFilter filter11 =
                new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher10);

        TransformationRule rule11 = new TransformationRule(filter11, ApacheHTTPAsyncClientStartInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule11);

        // Built the same way as the consumer filter above, but a fresh filter object is created
        // for the end-interceptor rule rather than reusing that one.
        ClassMethodFilter filter12 =
                new MatchSuperClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_HANDLER_SUPERCLASS, APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS);

        TransformationRule rule12 = new TransformationRule(filter12, ApacheHTTPAsyncClientEndInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule12);


        // sendRequest on implementers of the HttpClient 5 AsyncRequestProducer interface, matched
        // by name only.
        StringMatchBoot methodNameMatcher11 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_CLIENT_PRODUCER_SEND_REQUEST);
        MethodInvocationDataGathererConfig dataGathererConfig2 =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},1);
        // The gatherer collects "this" with position argument 1, and the producer context passes
        // true as its first flag.
        ClassMethodFilter filterp2 =
                new MatchInterfaceFilter(
                        APACHE_V5_HTTP_ASYNC_REQUEST_PRODUCER,
                        methodNameMatcher11);
        TransformationRule rulep2 = new TransformationRule(filterp2, ActivityInProcessProducerInterceptor.class,CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, false, null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulep2);

        // Consumer context for commitRequest reads the single-element path "context"; it is built
        // twice, once for each stream handler.
        MethodInvocationDataGathererConfig dataGathererConfig3 =
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"context"});
        StringMatchBoot methodNameMatcher21 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        // The consumer rule on the HTTP/1 handler; the HTTP/2 handler gets an identical rule just
        // below.
        ClassMethodFilter filterc3 = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP1_STREAM_HANDLER, methodNameMatcher21);
        TransformationRule rulec3 = new TransformationRule(filterc3, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulec3);



        MethodInvocationDataGathererConfig dataGathererConfig3a =
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"context"});
        StringMatchBoot methodNameMatcher22 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        ClassMethodFilter filterc3a = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP2_STREAM_HANDLER, methodNameMatcher22);
        TransformationRule rulec3a = new TransformationRule(filterc3a, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3a,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulec3a);


        // The producer rule on commitRequest gathers "this" at position 0 with the first flag
        // true; it too is registered once per stream handler.
        MethodInvocationDataGathererConfig dataGathererConfig4 =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},0);

        StringMatchBoot methodNameMatcher23 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        ClassMethodFilter filterc4 = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP1_STREAM_HANDLER, methodNameMatcher23);
        TransformationRule rulec4 = new TransformationRule(filterc4, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig4,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulec4);


        MethodInvocationDataGathererConfig dataGathererConfig4a =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},0);

        StringMatchBoot methodNameMatcher24 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        ClassMethodFilter filterc4a = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP2_STREAM_HANDLER, methodNameMatcher24);
        TransformationRule rulec4a = new TransformationRule(filterc4a, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig4a,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulec4a);


        // For BasicClientExchangeHandler the request is reached through the path requestProducer,
        // then request.
        MethodInvocationDataGathererConfig dataGathererConfig9 =
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"requestProducer","request"});
        // One filter covers the consume-response, cancel and failed methods together through the
        // shared array.
        ClassMethodFilter filterc5 = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_CLIENT_BASIC_EXCHANGE_HANDLER,
                APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_METHODS);
        TransformationRule rulec5 = new TransformationRule(filterc5, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig9,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulec5);


        // The concatenation yields the path val$clientContext, the field through which the
        // anonymous class holds a captured local, followed by getAttribute(http.request) on its
        // value.
        MethodInvocationDataGathererConfig dataGathererConfig10 =
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"val" + "$" + "clientContext","getAttribute(http.request)"});
        // Exact match on the anonymous handler's binary name with the same three exchange methods
        // as the basic handler.
        ClassMethodFilter filterc6 = new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_HANDLER_ANON_CLASS,
                APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_METHODS);
        TransformationRule rulec6 = new TransformationRule(filterc6, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig10,true,false,null));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rulec6);

        // Apache HTTP Async Client 5

        StringMatchBoot methodNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        // Start interceptor on commitRequest of the HTTP/1 handler; the version 4 async client
        // uses the same start interceptor class on submitRequest.
        ClassMethodFilter filters =
                new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP1_STREAM_HANDLER, methodNameMatcher7);

        TransformationRule rules = new TransformationRule(filters, ApacheHTTPAsyncClientStartInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rules);


        StringMatchBoot methodNameMatcher72 = new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V5_HTTP_ASYNC_HTTP1_COMMIT_REQUEST);
        // Same start interceptor and method name, registered for the HTTP/2 handler.
        ClassMethodFilter filters2 =
                new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_HTTP2_STREAM_HANDLER, methodNameMatcher72);

        TransformationRule rules2 = new TransformationRule(filters2, ApacheHTTPAsyncClientStartInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rules2);



        // End of a version 5 async exchange is tracked on BasicClientExchangeHandler by the HTTP 5
        // specific end interceptor, not the version 4 one.
        ClassMethodFilter filters1 =
                new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_CLIENT_BASIC_EXCHANGE_HANDLER, APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_METHODS);

        TransformationRule rules1 = new TransformationRule(filters1, ApacheHTTP5AsyncClientEndInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rules1);

        // The anonymous exchange handler gets the same end interceptor and method set, so the two
        // handler kinds end exchanges through one interceptor class.
        ClassMethodFilter filters3 =
                new MatchClassNameFilter(APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_HANDLER_ANON_CLASS, APACHE_V5_HTTP_ASYNC_CLIENT_EXCHANGE_METHODS);

        TransformationRule rules3 = new TransformationRule(filters3, ApacheHTTP5AsyncClientEndInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rules3);

    }

    /**
     * Registers two rules for the JDK incubator HTTP client, one on MultiExchange and one on the
     * client. The locals filter, rule and listOfMethodInfo are reused for the second rule.
     */
    private void registerRuleForJava9Client() {
        String requestClassName = JAVA9_HTTP_MULTI_EXCHANGE_CLASS;
        String clientClassName = JAVA9_HTTP_CLIENT_CLASS;
        // Each MethodInfo gives a method name and return type with no parameter list: response
        // returns HttpResponse, while responseAsync and multiResponseAsync return
        // CompletableFuture.
        MethodInfo[] httpRequestMethods =
                {
                        new MethodInfo(
                                JAVA9_HTTP_MULTI_EXCHANGE_RESPONSE_METHOD,
                                JAVA9_HTTP_RESPONSE_CLASS
                        ),
                        new MethodInfo(
                                JAVA9_HTTP_MULTI_EXCHANGE_ASYNC_METHOD,
                                JAVA_COMP_FUTURE_CLASS
                        ),
                        new MethodInfo(
                                JAVA9_HTTP_MULTI_EXCHANGE_MULTI_RESP_ASYNC_METHOD,
                                JAVA_COMP_FUTURE_CLASS
                        )
                };
        // Arrays.asList gives a fixed-size list view over the array, which is handed to the filter
        // as the set of accepted methods.
        List<MethodInfo> listOfMethodInfo = Arrays.asList(httpRequestMethods);

        // MultiExchange is matched by its exact class name, unlike the client class below, which
        // is matched by superclass name.
        ClassMethodFilter filter = new MatchClassNameFilter(
                requestClassName, listOfMethodInfo);

        TransformationRule rule = new TransformationRule(
                filter, Java9HttpRequestDecorator.class);

        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

        // The two sendAsync entries share a name and return type and differ only in their second
        // parameter type, BodyHandler versus MultiProcessor, so each overload is listed
        // separately. The send entry takes MultiExchange and BodyHandler.
        MethodInfo[] httpClientMethods =
                {
                        new MethodInfo(
                                JAVA9_HTTP_CLIENT_SEND_METHOD,
                                JAVA9_HTTP_RESPONSE_CLASS,
                                new String[] {JAVA9_HTTP_MULTI_EXCHANGE_CLASS, JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS}
                        ),
                        new MethodInfo(
                                JAVA9_HTTP_CLIENT_SEND_ASYNC_METHOD,
                                JAVA_COMP_FUTURE_CLASS,
                                new String[] {JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS, JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS}
                        ),
                        new MethodInfo(
                                JAVA9_HTTP_CLIENT_SEND_ASYNC_METHOD,
                                JAVA_COMP_FUTURE_CLASS,
                                new String[] {JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS, JAVA9_HTTP_CLIENT_MULTI_PROC_CLASS}
                        )
                };
        listOfMethodInfo = Arrays.asList(httpClientMethods);

        // Superclass-name matching targets classes that extend the incubator HttpClient rather
        // than that exact class, for the three signatures listed above.
        filter = new MatchSuperClassNameFilter(
                clientClassName,
                listOfMethodInfo
        );

        rule = new TransformationRule(
                filter, Java9HttpClientDecorator.class);

        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
    }

}
