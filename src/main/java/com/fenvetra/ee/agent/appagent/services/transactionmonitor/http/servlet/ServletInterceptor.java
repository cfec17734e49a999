/*
 * Intercepts servlet entry methods to start and end transaction tracking for an HTTP request,
 * taking the request from the first argument and the response from the second. At method begin,
 * the base class builds a ServletRequest payload through initPayLoad, and afterInitPayLoad
 * attaches it to the thread's request context. This class then optionally writes the tier id
 * response header and runs delayed log metadata injection, marking a successful injection by
 * wrapping the returned state in LogInjectedRetValHolder. At method end it unwraps that holder so
 * the base class sees its own state. If a request context exists with no transaction because a
 * rule needed the request parameters, it counts the call against a default transaction and sends a
 * warning event, at most five per rule until the configuration changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.EnrichedLogMetadataInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServletInterceptor extends ATransactionEntryPointInterceptor implements IServiceConfigListener {
    /**
     * Taken from the ordinal of the registry enum constant, so it shifts if that enum is
     * reordered; getInterceptorId returns it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ServletInterceptor.ordinal();
    /**
     * Upper bound on warning events per match rule, counted in mapOfEventsSentPerRule and reset by
     * serviceConfigChanged.
     */
    private static final int MAX_EVENTS_SENT_PER_RULE = 5;
    private static final String NAME = "com.fenvetra.ServletInterceptor";
    private static final String DESCRIPTION = "entry.Servlet";
    /**
     * The header is set by reflection with String parameter type names, so the call resolves on
     * whatever response class the container passes in without compiling against it.
     */
    private static final String SET_HEADER_METHOD = "setHeader";
    private static final String[] SET_HEADER_ARG_TYPES = new String[] { "java.lang.String", "java.lang.String" };
    private static final String TIER_COMPONENT_ID_RESPONSE_HEADER = "appd.tier.component.id";

    /**
     * Prefix for the snapshot class mapping display name, returned through getNamePrefix so
     * subclasses can override it.
     */
    public static final String SERVLET_DESC = "Servlet - ";
    /**
     * One instance is shared by all request threads as a singleton, so the per-rule counts live in
     * a concurrent map.
     */
    private final AdaptableConcurrentHashMap<ServletMatchRule, Integer> mapOfEventsSentPerRule = new AdaptableConcurrentHashMap<ServletMatchRule, Integer>();

    private final TransactionMonitor transactionMonitor;
    /**
     * Can be null: the no-arg constructor never sets it, and onMethodBeginTracked checks it before
     * any use.
     */
    private EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager;

    /**
     * Registers as a config listener so serviceConfigChanged can reset the per-rule event counts.
     */
    @Inject
    public ServletInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args);
        configManager.registerConfigDataChangeListener("ServletInterceptor", this);

        transactionMonitor = args.getTransactionMonitor();
        enrichedLogMetadataInjectionManager = transactionMonitor.getEnrichedLogMetadataInjectionManager();
    }

    /**
     * Fetches the monitor statically and registers for config changes only when an injector
     * exists; delayed log injection stays off for instances built this way because the manager
     * field stays null.
     */
    public ServletInterceptor() {
        transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null) {
            serviceComponent.getConfigManager().registerConfigDataChangeListener("ServletInterceptor", this);
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // With no invoked object, no payload is built and null is returned to the base class.
        if (null != invokedObject) {
            return initRequestPayload(btContext, getHttpRequest(paramValues, invokedObject), invokedObject, className);
        }
        return null;
    }
    
    @Override
    public boolean isOpenTelemetrySupportedForFramework(){
        return true;
    }

    // Extends the base call with tier ID response decoration and delayed log metadata injection.
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object retVal;
        
        // The base call runs first so that the transaction context exists before the response is
        // decorated or logs are injected.
        retVal = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

        if (transactionMonitor.isBackendResponseDecorationEnabled()) {
            IBTContext btContext = transactionMonitor.getBTContext();
            if (btContext != null) {
                ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
                // The header is written only once the transaction's component id has been
                // corrected; otherwise the reason is logged at debug level.
                if (ctc != null && ctc.isComponentIdCorrected()) {
                    Object response = getHttpResponse(invokedObject, paramValues);
                    // The tier id is sent as a decimal string, for example 42 becomes the header
                    // value "42".
                    long tierId = transactionMonitor.getConfigChannel().getComponentID();
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Decorating http response with current tier ID: [" + tierId + "] for request with guid: "+ctc.getRequestGuidOrNull());
                        }
                        ReflectionUtility.invokeMethod(response, SET_HEADER_METHOD, SET_HEADER_ARG_TYPES,
                                new String[] { TIER_COMPONENT_ID_RESPONSE_HEADER, "" + tierId });
                    } catch (ReflectionException e) {
                        logger.warn("Error decorating response object", e);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        if (ctc != null) {
                            logger.debug("Not decorating response: component id corrected = [" + ctc.isComponentIdCorrected() + "] for request with guid: "+ctc.getRequestGuidOrNull());
                        } else {
                            logger.debug("Not decorating response: ctc is null");
                        }
                    }
                }
            }
        }
        
        if (enrichedLogMetadataInjectionManager != null && enrichedLogMetadataInjectionManager.isEnabled() && enrichedLogMetadataInjectionManager.isDelayLogInjectionEnabled()) {
            // The context comes from the thread-local manager's extract-or-create call rather than
            // getBTContext, and is used without a null check.
            IBTContext btContext = transactionMonitor.getThreadLocalManager().heavyDutyExtractOrCreateBTContext();
            if (btContext.isLogInjectionDelayed()) {
                ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
                if (ctc != null) {
                    logger.debugParams("delayed log metadata injection start at {}#{}", new Object[] { className, methodName });
                    enrichedLogMetadataInjectionManager.onStart(ctc);
                    // onStart can leave the delayed flag set, so the flag is read again to tell
                    // success apart from a further delay.
                    if (btContext.isLogInjectionDelayed()) {
                        logger.debugParams("log metadata injection is delayed further at {}#{}", new Object[] { className, methodName });
                    } else {
                        logger.debugParams("log metadata injection success at {}#{}", new Object[] { className, methodName });
                        // Wrapping the state signals onMethodEndTracked to call onEnd; without a
                        // successful injection the plain state is returned.
                        retVal = new LogInjectedRetValHolder(retVal);
                    }
                }
            }
        }

        return retVal;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext){
        // The propagator reads the incoming trace context from the request object.
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        return new HttpServletRequestPropagator(httpServletRequest);
    }
    
    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, 
            String methodName, Object[] paramValues, IBTContext btContext) {
        // All four attributes are added even when a value is empty; the port is converted to text,
        // for example 8080 becomes "8080".
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        IHttpRequestReflector requestReflector = RequestReflector.getInstance();
        String contextPath, servletPath, host;
        int port;
        contextPath = requestReflector.getContextPath(httpServletRequest);
        servletPath = requestReflector.getServletPath(httpServletRequest);
        host = requestReflector.getHost(httpServletRequest);
        port = requestReflector.getPort(httpServletRequest);
        
        attributes.add(otelSdk.createOtelSpanAttribute("servlet.context", contextPath));
        attributes.add(otelSdk.createOtelSpanAttribute("servlet.path", servletPath));
        attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", host));
        attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", String.valueOf(port)));
        return attributes;
    }
    
    /**
     * Unlike provideSpanAttributes, this adds only non-empty strings and ports above zero, so a
     * port of 0 or less is left out.
     */
    protected void addOTelStdHttpAttributes(List<OtelSpanAttribute> attributes, Object request,
            IHttpRequestReflector reflector) {
        String scheme = reflector.getScheme(request);
        if (StringOperations.isNotEmpty(scheme)) {
            attributes.add(otelSdk.createOtelSpanAttribute("url.scheme", scheme));
        }
        
        String method = reflector.getHTTPMethod(request);
        if (StringOperations.isNotEmpty(method)) {
            attributes.add(otelSdk.createOtelSpanAttribute("http.request.method", method));
        }
        
        String host = reflector.getHost(request);
        if (StringOperations.isNotEmpty(host)) {
            attributes.add(otelSdk.createOtelSpanAttribute("server.address", host));
        }
        
        int port = reflector.getPort(request);
        if (port > 0) {
            attributes.add(otelSdk.createOtelSpanAttribute("server.port", String.valueOf(port)));
        }
        
        // The request URI, not a route template, is stored under http.route.
        String route = reflector.getURI(request);
        if (StringOperations.isNotEmpty(route)) {
            attributes.add(otelSdk.createOtelSpanAttribute("http.route", route));
        }
        
        String remoteHost = reflector.getRemoteAddr(request);
        if (StringOperations.isNotEmpty(remoteHost)) {
            attributes.add(otelSdk.createOtelSpanAttribute("client.address", remoteHost));
        }
        
        int remotePort = reflector.getRemotePort(request);
        if (remotePort > 0) {
            attributes.add(otelSdk.createOtelSpanAttribute("network.peer.port", String.valueOf(remotePort)));
        }
        
    }
    
    @Override
    protected void afterInitPayLoad(IMatchPointPayload matchPointPayload,
                                    IBTContext btContext,
                                    Object invokedObject,
                                    String className,
                                    String methodName,
                                    Object[] paramValues,
                                    boolean isServiceEndpoint) {
        // The cast relies on the payload having come from initRequestPayload.
        ServletRequest servletRequest = (ServletRequest) matchPointPayload;
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        Object httpResponse = getHttpResponse(invokedObject, paramValues);
        boolean isServletRequestSetOnCRC = false;
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
        // Three cases: no context means one is created; a context without a servlet request is
        // filled in; a context that already has one is left unchanged.
        if (requestContext == null) {    // there is no enclosing CRC yet => create a new one and add the ServletRequest
            ICurrentRequestContext currentContext = transactionMonitor.setupServletRequestContext(httpRequest, httpResponse, "SERVLET", BusinessTransactionType.SERVLET);
            // Setup can return null, and then the payload is not attached and the flag stays
            // false.
            if (currentContext != null) {
                currentContext.setServletRequest(servletRequest);
                currentContext.setCreatedByServiceEndpoint(isServiceEndpoint);
                isServletRequestSetOnCRC = true;
            }
        } else if (requestContext.getServletRequest() == null) {   // there's already a CRC but the servlet request hasn't been set yet
            // Request and response objects are stored with the payload because this context was
            // created without them.
            requestContext.setServletRequest(servletRequest);
            requestContext.setHttpServletRequest(httpRequest);
            requestContext.setHttpServletResponse(httpResponse);
            isServletRequestSetOnCRC = true;
        }
        // The context is read again because it may have just been created in the first branch.
        checkIfServletRequestAndCRCShouldBeRemovedOnEnclosingTransactionEnd(isServletRequestSetOnCRC, servletRequest, btContext.getCurrentRequestContext());
    }

    /**
     * A servlet request payload this call attached to the request context is released, with that
     * context, when the enclosing transaction ends; one the context already had is not.
     */
    protected void checkIfServletRequestAndCRCShouldBeRemovedOnEnclosingTransactionEnd(boolean isServletRequestSetOnCRC,
            ServletRequest servletRequest, ICurrentRequestContext requestContext) {
        // A payload that was not attached here is marked not to be released with the enclosing
        // transaction.
        if (servletRequest != null) {
            servletRequest.setReleaseOnEnclosingTransactionEnd(isServletRequestSetOnCRC);
        }
        // Only a context that received this payload is marked for release; a null context is
        // skipped.
        if (isServletRequestSetOnCRC && requestContext != null) {
            requestContext.setReleaseOnEnclosingTransactionEnd(true);
        }
    }

    /**
     * Return the request object
     * @param paramValues The parameters of the method
     * @return The request object
     */
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Requires at least one argument; subclasses override this for signatures where the
        // request sits elsewhere.
        return paramValues[0];
    }

    /**
     * Return the response object
     * @return The response
     */
    protected Object getHttpResponse(Object invokedObject, Object paramValues[]) {
        // Requires at least two arguments, with the response at index 1.
        return paramValues[1];
    }

    /* *************************************************
     * Layout the information needed for servlet specific snapshot dtd
     *************************************************/    
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ServletRequest servletRequest = (ServletRequest) payload;
        Object invokedObject = servletRequest.getInvokedObject();
        // Payloads with no invoked object add no mapping and no URI property.
        if (invokedObject == null) {
            return;
        }
        // Ignore HttpServlet
        if (invokedObject.getClass().getName().equals("javax.servlet.http.HttpServlet")) {
            return;
        }

        // The display name joins the prefix and servlet name, for example a servlet named Orders
        // is shown as "Servlet - Orders".
        transactionMonitor.getSnapshotService().addClassMapping(invokedObject.getClass().getName(), CallType.SERVLET, getNamePrefix() + servletRequest.getServletName());

        scrubUriAndHandleLog(servletRequest);
    }

	TransactionMonitor getTransactionMonitor() {
		return transactionMonitor;
	}

	/**
	 * Takes the snapshot of the current transaction, scrubs and adds the URI, and logs the request
	 * payload only when the toggle is on.
	 */
	void scrubUriAndHandleLog(ServletRequest servletRequest) {
		Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();

        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());

        // Payload logging is gated on the toggle named "log-request-payload".
        if (transactionMonitor.getTogglePropertyHandler().isPropertyEnabled("log-request-payload")) {
            ServletPayloadLogger.logRequestPayload(servletRequest, snapshot);
		}
	}

	@Override
    public String getEntryPointType() {
        return "SERVLET";
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {        
        return DESCRIPTION;
    }

    protected String getNamePrefix() {
        return SERVLET_DESC;
    }

    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject, String className) {
        // The payload instance is cached on the context and reused, so the parameter-loaded flag
        // is cleared before init to avoid carrying over the previous request's value.
        ServletRequest payload = (ServletRequest)btContext.getCachedPayloadInstance(ServletRequest.class);
        payload.setAppHasLoadedParameters(false);
        return payload.init(httpRequest, invokedObject, className);
    }

    /**
     * Returns true only when the singularity header is non-empty; null parameters or a null
     * request give false.
     */
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        String correlationHeader = null;
        if (paramValues != null) {
            Object httpRequest = getHttpRequest(paramValues, invokedObject);

            if (httpRequest != null) {
                CorrelationHeaders headers = RequestReflector.getInstance().getHttpCorrelation(httpRequest);
                correlationHeader = headers.getSingularityHeader();
            }
        }
        return StringOperations.isNotEmpty(correlationHeader);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                        Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        IBTContext btContext = transactionMonitor.getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        // This case means a request context exists but no transaction was named because the rule
        // needed the request parameters.
        if (crc != null && ctc == null && crc.isServletRequestCallMustNameTransaction()) {
            incrementStatsForDefaultTransaction(crc);
            sendServletRuleError(crc);
        }

        // The holder is unwrapped before the base call so the base class receives the state it
        // returned, and injection is reset with onEnd.
        if (state instanceof LogInjectedRetValHolder) {
            state = ((LogInjectedRetValHolder) state).getRetVal();
            logger.debugParams("log metadata injection reset {}#{}", new Object[] { className, methodName });
            enrichedLogMetadataInjectionManager.onEnd();
        }

        // The base class performs the normal end-of-method transaction handling after the
        // servlet-specific steps.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    private void sendServletRuleError(ICurrentRequestContext crc) {
        // No rule requiring a deferred id means no event and no log line.
        ServletMatchRule matchRule = crc.getServletMatchRuleRequiringDeferredID();
        if (matchRule != null) {
            Integer iNumPriorEventsSent = mapOfEventsSentPerRule.get(matchRule);
            int numPriorEventsSent;
            if (iNumPriorEventsSent == null) {
                numPriorEventsSent = 0;
            } else {
                numPriorEventsSent = iNumPriorEventsSent.intValue();
            }
            // Counts 0 to 4 allow sending; the fifth event stores 5, after which later calls for
            // that rule send nothing.
            if (numPriorEventsSent < MAX_EVENTS_SENT_PER_RULE) {
                mapOfEventsSentPerRule.put(matchRule, numPriorEventsSent + 1);

                @SuppressWarnings("unchecked")
                Map<String, String> eventDetails = new HashMap();
                // The rule text and servlet URI travel as event details and also appear in the
                // warning log.
                eventDetails.put("Servlet Match Rule", matchRule.toString());
                eventDetails.put("Servlet URI", crc.getServletRequest().getUri());
                AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
                                              eventDetails, "Application did not call ServletRequest Parameters method");
                // The event is tied to a rule entity type rather than to a specific rule id.
                eventData.setTriggeredEntity(new EntityDefinition(EntityType.RULE));

                AgentEventChannel.sendAgentEvent(eventData);

                logger.warn("A Transaction was not created because application did not call ServletRequest Parameters method.  Rule = "+
                            matchRule.toString()+"  Servlet URI = "+crc.getServletRequest().getUri());
            }
        }
    }

    /**
     * This listener adds nothing to the configuration request.
     */
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
    }

    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        // Clearing the counts lets each rule send up to five events again under the new
        // configuration.
        mapOfEventsSentPerRule.clear();
    }

    private void incrementStatsForDefaultTransaction(ICurrentRequestContext crc) {
        // Counts the untracked request against the default transaction so its call and timing
        // still reach the metrics.
        AgentBusinessTransaction defaultTransaction = getDefaultTransaction();
        if (defaultTransaction != null) {
            BTPerformanceDataHolder perfDataHolder = defaultTransaction.getPerformanceDataHolder();
            if (perfDataHolder != null) {
                // An empty caller chain initializes the aggregators with no upstream components.
                List<ComponentLink> callerChain = AgentCollectionHelper.<ComponentLink>emptyList();
                perfDataHolder.initAggregators(callerChain);
                IMetricAggregator cpmAggr = perfDataHolder.getCallsPerMinAggregator();
                IMetricAggregator artAggr = perfDataHolder.getResponseTimeAggregator();
                if (cpmAggr != null) {
                    // Each such request counts as a single call.
                    cpmAggr.report(1L);
                }
                if (artAggr != null) {
                    long currentTimeStamp = ClockUtils.getCurrentTime();
                    // Response time is now minus the context start, for example a start of 1000
                    // and now of 1250 reports 250.
                    artAggr.report(currentTimeStamp-crc.getStartTimeStamp());
                }
            }
        }
    }

    /**
     * Looks the default transaction up as registered, then as known, and reports it as discovered
     * only when both miss, using the overflow entry point and type from the agent delegate.
     */
    private AgentBusinessTransaction getDefaultTransaction() {
        IBusinessTransactionRegistry transactionRegistry = transactionMonitor.getTransactionRegistry();
        String entryPointType = AgentDelegateFactory.getAgentDelegate().getOverflowEntryPointType();
        AgentBusinessTransaction defaultBT = transactionRegistry.getRegisteredTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, null);
        if (defaultBT == null) {
            defaultBT = transactionRegistry.findKnownTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, null, null);
            if (defaultBT == null) {
                defaultBT = transactionRegistry.reportDiscoveredTransaction("_APPDYNAMICS_DEFAULT_TX_", null, entryPointType, 
                        AgentDelegateFactory.getAgentDelegate().getOverflowBTType(), transactionMonitor.getConfigChannel().getComponentID());
            }
        }
        return defaultBT;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.ServletInterceptor";
    }

    /**
     * Marker wrapper that lets onMethodEndTracked tell whether log injection succeeded at begin
     * while still passing the original state on.
     */
    private class LogInjectedRetValHolder {
        private final Object retVal;

        public LogInjectedRetValHolder(Object retVal) {
            this.retVal = retVal;
        }

        public Object getRetVal() {
            return retVal;
        }
    }
}
