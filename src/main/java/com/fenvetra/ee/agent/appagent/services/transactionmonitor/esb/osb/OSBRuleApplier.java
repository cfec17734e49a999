package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The Oracle Service Bus rules: the servlet entry and its completion (WebLogic's servlet stub and
 * OSB's HTTP transport servlet), the proxy service entry (the router's message processing), and
 * the business service exit (the HTTP outbound transport's send and its response).
 */
@Singleton
public class OSBRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.esb.osb.OSBRuleApplier");

    static final String SERVLET_STUB = "weblogic.servlet.internal.ServletStubImpl";
    static final String TRANSPORT_SERVLET = "com.bea.wli.sb.transports.http.HttpTransportServlet";
    static final String ROUTER = "com.bea.wli.sb.pipeline.RouterManager";
    static final String OUTBOUND = "com.bea.wli.sb.transports.http.HttpOutboundMessageContext";

    private final IBCIEngineService bciEngine;
    private final Provider<WeblogicServletEntryInterceptor> weblogicServletEntry;
    private final Provider<OSBServletEntryMarkerInterceptor> servletEntryMarker;
    private final Provider<OSBServletEntryCompletionInterceptor> servletEntryCompletion;
    private final Provider<OSBWebServiceEntryInterceptor> webServiceEntry;
    private final Provider<OSBSoapExitPointInterceptor> soapExit;
    private final Provider<OSBSoapExitStartInterceptor> soapExitStart;
    private final Provider<OSBSoapExitEndInterceptor> soapExitEnd;

    @Inject
    public OSBRuleApplier(IBCIEngineService bciEngine,
                          Provider<WeblogicServletEntryInterceptor> weblogicServletEntry,
                          Provider<OSBServletEntryMarkerInterceptor> servletEntryMarker,
                          Provider<OSBServletEntryCompletionInterceptor> servletEntryCompletion,
                          Provider<OSBWebServiceEntryInterceptor> webServiceEntry,
                          Provider<OSBSoapExitPointInterceptor> soapExit,
                          Provider<OSBSoapExitStartInterceptor> soapExitStart,
                          Provider<OSBSoapExitEndInterceptor> soapExitEnd) {
        this.bciEngine = bciEngine;
        this.weblogicServletEntry = weblogicServletEntry;
        this.servletEntryMarker = servletEntryMarker;
        this.servletEntryCompletion = servletEntryCompletion;
        this.webServiceEntry = webServiceEntry;
        this.soapExit = soapExit;
        this.soapExitStart = soapExitStart;
        this.soapExitEnd = soapExitEnd;
    }

    /**
     * Binds one instance of each interceptor class named in applyRules; an interceptor added to
     * the rules needs a matching line here.
     */
    public void bindInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(weblogicServletEntry.get());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(servletEntryMarker.get());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(servletEntryCompletion.get());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(webServiceEntry.get());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(soapExit.get());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(soapExitStart.get());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(soapExitEnd.get());
    }

    public void applyRules() {
        // The rules are applied together as one rule set named after this class.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // WebLogic's servlet stub execute is where the request first enters, carrying the request
        // as the async payload.
        rules.add(new TransformationRule(new MatchClassNameFilter(SERVLET_STUB, new String[]{"execute"}), WeblogicServletEntryInterceptor.class));
        // OSB's transport servlet service marks the entry; its sendResponse, below, ends the
        // asynchronous transaction on the same payload.
        rules.add(new TransformationRule(new MatchClassNameFilter(TRANSPORT_SERVLET, new String[]{"service"}), OSBServletEntryMarkerInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(TRANSPORT_SERVLET, new String[]{"sendResponse"}), OSBServletEntryCompletionInterceptor.class));
        // The router's processMessage is the proxy service entry read through OSBPayloadGenerator.
        rules.add(new TransformationRule(new MatchClassNameFilter(ROUTER, new String[]{"processMessage"}), OSBWebServiceEntryInterceptor.class));
        // Two interceptors sit on the same send: the exit point one and the start one, which
        // tracks the thread's current exit call against the outbound context.
        rules.add(new TransformationRule(new MatchClassNameFilter(OUTBOUND, new String[]{"send"}), OSBSoapExitPointInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(OUTBOUND, new String[]{"send"}), OSBSoapExitStartInterceptor.class));
        // receiveResponse ends the exit call tracked at send.
        rules.add(new TransformationRule(new MatchClassNameFilter(OUTBOUND, new String[]{"receiveResponse"}), OSBSoapExitEndInterceptor.class));
        new RuleSetApplier(logger, bciEngine, new RuleSet(OSBRuleApplier.class.getName(), rules)).applyRules();
    }
}
