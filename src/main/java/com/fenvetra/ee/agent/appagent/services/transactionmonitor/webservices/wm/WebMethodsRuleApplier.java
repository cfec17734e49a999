/*
 * Registers bytecode-instrumentation rules that attach interceptors to webMethods classes for
 * outgoing HTTP calls, incoming requests and error codes. The constructor first binds
 * injector-built interceptor instances into the fast-interceptor registry, then creates a separate
 * BCIRuleApplier, and every rule goes through that delegate rather than through this object's own
 * superclass. applyRules brackets three rule groups between starting and finishing a new rule set.
 * Several server methods (HTTPInvokeHandler._process, HTTPMessageHandler.process,
 * HTTPDispatch.handleRequest) each receive two rules, one from the receiver group and one from the
 * error group, each naming a different interceptor class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.List;

public class WebMethodsRuleApplier extends BCIRuleApplier {
    /**
     * Static logger used by applyRules and the rule methods; the constructor's parameter of the
     * same name shadows it and is passed on instead.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.WebMethodsRuleApplier");

    /**
     * Correlation target: process is matched with exactly one ProtocolState parameter, which
     * WebMethodsServerCorrelationInterceptor then reads as paramValues[0].
     */
    public static final String WM_SERVER_CORRELATION = "com.wm.app.b2b.server.HTTPSOAPHandler";
    public static final MethodInfo WM_SERVER_CORRELATION_METHOD = 
        new MethodInfo("process", new String[]{"com.wm.app.b2b.server.ProtocolState"});

    public static final String STRING_CLASS = "java.lang.String";
    /**
     * Lowercase HTTP verb method names matched on HttpContext in applyHTTPRules; "del" and
     * "delete" are separate entries, each with its own parameter lists.
     */
    public static final String POST_METHOD = "post";
    public static final String GET_METHOD = "get";
    public static final String OPTIONS_METHOD = "options";
    public static final String DEL_METHOD = "del";
    public static final String DELETE_METHOD = "delete";
    public static final String PUT_METHOD = "put";
    public static final String TRACE_METHOD = "trace";
    public static final String HEAD_METHOD = "head";
    public static final String PATCH_METHOD = "patch";

    /**
     * Parameter-type lists shared by the client signatures; each one pairs with several verbs, for
     * example STRING_BYTE_STRING_PARAMS serves post, del, put and patch.
     */
    public static final String[] SINGLE_STRING_PARAM = new String[]{STRING_CLASS};
    public static final String[] STRING_STRING_STRING_PARAMS = new String[]{STRING_CLASS, STRING_CLASS, STRING_CLASS};
    public static final String[] STRING_INPUTSTREAM_STRING_PARAMS = new String[]{STRING_CLASS, "java.io.InputStream", STRING_CLASS};
    public static final String[] STRING_BYTE_STRING_PARAMS = new String[]{STRING_CLASS, "byte[]", STRING_CLASS};

    public static final String WEB_METHODS_HTTP_TRANSPORT_CLASS = "com.wm.app.b2b.server.wss.HTTPTransportSender";
    public static final String WEB_METHODS_SEND_REQUEST_METHOD = "sendRequest";


    public static final String WEB_METHODS_HTTP_CONTEXT_CLASS = "com.wm.net.HttpContext";

    public static final String COM_WM_APP_B2B_SERVER_HTTPINVOKE_HANDLER = "com.wm.app.b2b.server.HTTPInvokeHandler";
    public static final String COM_WM_APP_B2B_SERVER_PROTOCOL_STATE = "com.wm.app.b2b.server.ProtocolState";
    public static final String COM_WM_APP_B2B_SERVER_CONTENT_HANDLER = "com.wm.app.b2b.server.ContentHandler";
    public static final String COM_WM_LANG_NS_NSNAME = "com.wm.lang.ns.NSName";
    public static final String INVOKE_PROCESS_METHOD = "_process";

    public static final String MESSAGE_PROCESS_METHOD = "process";

    public static final String COM_WM_APP_B2B_SERVER_HTTPMESSAGE_HANDLER = "com.wm.app.b2b.server.HTTPMessageHandler";
    public static final String COM_WM_APP_B2B_SERVER_HTTP_DISPATCH = "com.wm.app.b2b.server.HTTPDispatch";
    public static final String HTTP_HANDLE_REQUEST_METHOD = "handleRequest";

    /**
     * Trigger class whose invokeService is matched by name alone, so every overload of it is
     * instrumented.
     */
    private static final String COM_WM_APP_B2B_SERVER_DISPATCHER_TRIGGER_TRIGGER = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
    private static final String NATIVE_INVOKE = "invokeService";
    /**
     * Delegate applier that carries the whole rule set from startApplyingNewSet through
     * finishApplyingNewSet.
     */
    protected final BCIRuleApplier webMethodsRuleApplier;

    /**
     * The injector lookup and binding happen before the delegate is created. The eight bound
     * instances match by name the eight interceptor classes named in the rules below.
     */
    public WebMethodsRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        super(logger, bciEngine);
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector available nothing is bound, yet the delegate is still created and
        // applyRules still applies every rule.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.webMethodsHTTPClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsServerCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsHTTPServerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsHttpServerErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsHttpDispatchErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsHTTPDispatchInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getWebMethodsMessageTriggerInterceptor());
        }
        // Built with the constructor's logger argument, not the static logger field.
        webMethodsRuleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    /**
     * The order is fixed: start the set, add client, receiver and error rules, then finish. If any
     * step throws UnableToRetransformException, finishApplyingNewSet is skipped and the exception
     * reports itself with a context such as "WebMethodsRuleApplier.applyRules()", the simple name
     * of the runtime class.
     */
    public void applyRules() {
        try {
            webMethodsRuleApplier.startApplyingNewSet();
            applyHTTPRules(webMethodsRuleApplier);
            applyReceiverCorrelationRules(webMethodsRuleApplier);
            applyErrorRules(webMethodsRuleApplier);
            webMethodsRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Adds five receiver-side rules. The correlation rule goes first, then
     * HTTPInvokeHandler._process with its exact three-parameter signature and
     * HTTPMessageHandler.process, both sent to WebMethodsHTTPServerInterceptor. After those come
     * HTTPDispatch.handleRequest(boolean) for the dispatch interceptor and Trigger.invokeService
     * for the message trigger interceptor.
     */
    private void applyReceiverCorrelationRules(BCIRuleApplier ruleApplier) {
        final MatchClassNameFilter wmCorrelationFilter = new MatchClassNameFilter(WM_SERVER_CORRELATION, WM_SERVER_CORRELATION_METHOD);
        final TransformationRule wmCorrelationRule = new TransformationRule(wmCorrelationFilter, WebMethodsServerCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(wmCorrelationRule);
        logger.info("Applying Web Methods HTTP Receiver rules");

        final MatchClassNameFilter invokeFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPINVOKE_HANDLER, new MethodInfo(INVOKE_PROCESS_METHOD, new String[]{COM_WM_APP_B2B_SERVER_PROTOCOL_STATE, COM_WM_APP_B2B_SERVER_CONTENT_HANDLER, COM_WM_LANG_NS_NSNAME}));
        final TransformationRule invokeHttpRule = new TransformationRule(invokeFilter, WebMethodsHTTPServerInterceptor.class);
        ruleApplier.applyInterceptor(invokeHttpRule);

        final MatchClassNameFilter dispatchFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTP_DISPATCH, new MethodInfo(HTTP_HANDLE_REQUEST_METHOD, new String[]{"boolean"}));
        final TransformationRule dispatchHttpRule = new TransformationRule(dispatchFilter, WebMethodsHTTPDispatchInterceptor.class);
        ruleApplier.applyInterceptor(dispatchHttpRule);

        // Matched by method name only, so each process overload of HTTPMessageHandler is covered
        // whatever its parameters.
        final MatchClassNameFilter messageFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPMESSAGE_HANDLER, new StringMatchBoot(StringMatchBootType.EQUALS, MESSAGE_PROCESS_METHOD));
        final TransformationRule messageHttpRule = new TransformationRule(messageFilter, WebMethodsHTTPServerInterceptor.class);
        ruleApplier.applyInterceptor(messageHttpRule);

        final MatchClassNameFilter triggerFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_DISPATCHER_TRIGGER_TRIGGER, new StringMatchBoot(StringMatchBootType.EQUALS, NATIVE_INVOKE));
        final TransformationRule triggerHttpRule = new TransformationRule(triggerFilter, WebMethodsMessageTriggerInterceptor.class);
        ruleApplier.applyInterceptor(triggerHttpRule);
    }

    /**
     * Builds one client filter over HttpContext covering seventeen verb/parameter combinations,
     * plus one rule on HTTPTransportSender.sendRequest.
     */
    private void applyHTTPRules(BCIRuleApplier ruleApplier) {
        final MethodInfo postBytesMethod = new MethodInfo(POST_METHOD, STRING_BYTE_STRING_PARAMS);
        final MethodInfo postStreamMethod = new MethodInfo(POST_METHOD, STRING_INPUTSTREAM_STRING_PARAMS);
        final MethodInfo postStringMethod = new MethodInfo(POST_METHOD, STRING_STRING_STRING_PARAMS);

        // The capacity of 3 is only a starting size; the list grows to hold all seventeen
        // signatures.
        final List<MethodInfo> methods = new ArrayList<MethodInfo>(3);
        methods.add(postBytesMethod);
        methods.add(postStreamMethod);
        methods.add(postStringMethod);

        final MethodInfo getMethod = new MethodInfo(GET_METHOD, SINGLE_STRING_PARAM);

        methods.add(getMethod);

        final MethodInfo optionsMethod = new MethodInfo(OPTIONS_METHOD, SINGLE_STRING_PARAM);

        methods.add(optionsMethod);
        // Only the combinations added here reach the filter: del has byte-array and single-string
        // forms, while delete has stream and string forms but no byte-array form.
        final MethodInfo delBytesMethod = new MethodInfo(DEL_METHOD, STRING_BYTE_STRING_PARAMS);

        methods.add(delBytesMethod);
        final MethodInfo delMethod = new MethodInfo(DEL_METHOD, SINGLE_STRING_PARAM);

        methods.add(delMethod);
        final MethodInfo deleteStreamMethod = new MethodInfo(DELETE_METHOD, STRING_INPUTSTREAM_STRING_PARAMS);

        methods.add(deleteStreamMethod);
        final MethodInfo deleteStringMethod = new MethodInfo(DELETE_METHOD, STRING_STRING_STRING_PARAMS);

        methods.add(deleteStringMethod);
        final MethodInfo headMethod = new MethodInfo(HEAD_METHOD, SINGLE_STRING_PARAM);

        methods.add(headMethod);
        final MethodInfo traceMethod = new MethodInfo(TRACE_METHOD, SINGLE_STRING_PARAM);

        methods.add(traceMethod);
        final MethodInfo putBytesMethod = new MethodInfo(PUT_METHOD, STRING_BYTE_STRING_PARAMS);

        methods.add(putBytesMethod);
        final MethodInfo putStreamMethod = new MethodInfo(PUT_METHOD, STRING_INPUTSTREAM_STRING_PARAMS);

        methods.add(putStreamMethod);
        final MethodInfo putStringMethod = new MethodInfo(PUT_METHOD, STRING_STRING_STRING_PARAMS);

        methods.add(putStringMethod);
        final MethodInfo patchStringMethod = new MethodInfo(PATCH_METHOD, STRING_STRING_STRING_PARAMS);

        methods.add(patchStringMethod);
        final MethodInfo patchBytesMethod = new MethodInfo(PATCH_METHOD, STRING_BYTE_STRING_PARAMS);

        methods.add(patchBytesMethod);
        final MethodInfo patchStreamMethod = new MethodInfo(PATCH_METHOD, STRING_INPUTSTREAM_STRING_PARAMS);

        methods.add(patchStreamMethod);

        // we need to pick the client side data here.
        final MatchClassNameFilter wmHTTPClientFilter = new MatchClassNameFilter(WEB_METHODS_HTTP_CONTEXT_CLASS, methods);
        // A single rule sends every listed HttpContext signature to
        // WebMethodsHTTPClientInterceptor.
        final TransformationRule wmHttpClientRule = new TransformationRule(wmHTTPClientFilter, WebMethodsHTTPClientInterceptor.class);
        ruleApplier.applyInterceptor(wmHttpClientRule);

        // sendRequest is matched by name equality, so each of its overloads is wrapped by
        // WebMethodsTransactionDecorator.
        final MatchClassNameFilter webMethodsFilter = new MatchClassNameFilter(WEB_METHODS_HTTP_TRANSPORT_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS, WEB_METHODS_SEND_REQUEST_METHOD));
        final TransformationRule rule = new TransformationRule(webMethodsFilter, WebMethodsTransactionDecorator.class);
        ruleApplier.applyInterceptor(rule);
    }

    /**
     * Targets the same three server methods as the receiver rules, each with identical filter
     * settings. The invoke and message handlers share WebMethodsHttpServerErrorCodeInterceptor,
     * while dispatch uses its own error-code interceptor. These rules are added last within the
     * same rule set.
     */
    private void applyErrorRules(BCIRuleApplier ruleApplier) {
        final MatchClassNameFilter invokeFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPINVOKE_HANDLER, new MethodInfo(INVOKE_PROCESS_METHOD, new String[]{COM_WM_APP_B2B_SERVER_PROTOCOL_STATE, COM_WM_APP_B2B_SERVER_CONTENT_HANDLER, COM_WM_LANG_NS_NSNAME}));
        final TransformationRule invokeErrorRule = new TransformationRule(invokeFilter, WebMethodsHttpServerErrorCodeInterceptor.class);
        ruleApplier.applyInterceptor(invokeErrorRule);

        final MatchClassNameFilter messageFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPMESSAGE_HANDLER, new StringMatchBoot(StringMatchBootType.EQUALS, MESSAGE_PROCESS_METHOD));
        final TransformationRule messageErrorRule = new TransformationRule(messageFilter, WebMethodsHttpServerErrorCodeInterceptor.class);
        ruleApplier.applyInterceptor(messageErrorRule);

        final MatchClassNameFilter dispatchFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTP_DISPATCH, new MethodInfo(HTTP_HANDLE_REQUEST_METHOD, new String[]{"boolean"}));
        final TransformationRule dispatchErrorRule = new TransformationRule(dispatchFilter, WebMethodsHttpDispatchErrorCodeInterceptor.class);
        ruleApplier.applyInterceptor(dispatchErrorRule);
    }
}
