/*
 * Declares the state that instrumentation reads and updates while it tracks business transactions.
 * It holds the current transaction and request contexts, analytics collectors, correlation headers
 * and trace context, entry-point marker flags, a stack of service end points, and thread-pool
 * timing. Transient BTs and live-mode BTs each get a matching group of members for deferred
 * identification: a flag, a name, the servlet request, lists of initial names and match rules, a
 * must-name flag, and an end call and a defer call. Because it extends AnteMortemCleanable,
 * implementations also take part in that cleanup contract.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogInjectionFailureMonitor;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RequestLogContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.util.AnteMortemCleanable;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.ArrayStack;

import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public interface IBTContext extends AnteMortemCleanable {
    IAnalyticsAutoDataCollector getAnalyticsAutoDataCollector();

    IAnalyticsCollector getAnalyticsCollector();

    void setAnalyticsCollector(IAnalyticsCollector analyticsCollector);

    void releaseAnalyticsCollectorToCaller();

    // Downstream detection is a switch with a separate query. The query is phrased in the
    // negative, so true means disabled.
    void enableDownstreamTransactionDetection();

    void disableDownstreamTransactionDetection();

    boolean isDownstreamTransactionDetectionDisabled();

    // Suppression is kept as a nesting depth, not a single flag. Each incrementSuppressionNesting
    // needs a matching decrementSuppressionNesting so that nested scopes unwind, and
    // isCaptureSuppressed is the read side.
    void incrementSuppressionNesting();

    void decrementSuppressionNesting();

    boolean isCaptureSuppressed();

    // setCTC takes an ICurrentTransactionContext, the same type that getCurrentTransaction and
    // getEndedTransaction return. removeTransaction takes no argument, so it acts on whatever
    // context is held.
    void setCTC(ICurrentTransactionContext ctc);

    ICurrentTransactionContext getCurrentTransaction();

    // The transaction that the last reset ended, until the next reset: what the container does
    // for the request after its entry point (such as setting an error status) belongs to it.
    ICurrentTransactionContext getEndedTransaction();

    void removeTransaction();

    // setCRC, getCurrentRequestContext and removeRequestContext handle the request context the
    // same way, with ICurrentRequestContext as the type.
    void setCRC(ICurrentRequestContext crc);

    ICurrentRequestContext getCurrentRequestContext();

    void removeRequestContext();

    IEndUserDataContext getEUMContext();

    void setEUMContext(IEndUserDataContext eumContext);

    void reset();

    // The two flags let a reset keep the transaction context, the request context or both. The
    // no-argument reset offers no such choice.
    void reset(boolean preserveTransactionContext, boolean preserveRequestContext);

    void releasePayload(IMatchPointPayload payload);

    <T extends IMatchPointPayload> T getCachedPayloadInstance(Class<T> clasz);

    CorrelationHeaders getCorrelationHeaders();

    void setCorrelationHeaders(CorrelationHeaders correlationHeaders);

    ITransactionContinuationInfo getInProcessCorrelationInfo();

    void setInProcessCorrelationInfo(ITransactionContinuationInfo inProcessCorrelationInfo);

    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceCtxGuid);

    // Each entry marker is a plain boolean with its own getter and setter, one per entry kind:
    // JMS, JBossWS, HTTP error and Spring Integration channel receive.
    boolean isInJMSEntryMarker();

    void setJMSEntryMarker(boolean inJMSEntryMarker);

    boolean isInJBossWSEntryMarker();

    void setJBossWSEntryMarker(boolean b);

    boolean isInHttpErrorContext();

    void setInHttpErrorContext(boolean b);

    boolean isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker();

    void setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(boolean inSpringIntegrationEntryMarker);

    RequestLogContext getLoggerContext();

    /** Used to determine if a subordinate call should initiate a business transaction */
    boolean isSubordinateCallCreatesTransaction();
    /** Used to determine if a subordinate call should initiate a business transaction */
    void setSubordinateCallCreatesTransaction(boolean subordinateCallCreatesTransaction);

    void linkCorrelationHeaderToCRC();

    // Service end points are kept as a stack. Push adds one, peek reads the top, pop removes it,
    // and getServiceEndPoints exposes the whole ArrayStack, so nested end points come off in
    // reverse order.
    ServiceEndPointADD popServiceEndPoint();

    void pushServiceEndPoint(ServiceEndPointADD endPoint);

    ServiceEndPointADD peekServiceEndPoint();

    int getServiceEndPointStackSize();

    ArrayStack getServiceEndPoints();

    // The transient BT members form one group. It holds the inside flag and name, the
    // deferred-identification lists, the request and the must-name flag declared further down, and
    // endTransientBT as its closing call.
    boolean isInsideTransientBT();

    void setInsideTransientBT(boolean insideTransientBT);

    String getTransientBTName();

    void setTransientBTName(String transientBTName);

    boolean isRequiresAsyncRootNodeInCallGraph();

    void setRequiresCustomRootNodeInCallGraph(boolean requiresAsyncRootNodeInCallGraph);

    String getClassNameAnchorForCustomRootNodeInCallGraph();

    void setClassNameAnchorForCustomRootNodeInCallGraph(String classNameAnchorForCustomRootNodeInCallGraph);

    String getMethodNameAnchorForCustomRootNodeInCallGraph();

    void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodNameAnchorForCustomRootNodeInCallGraph);

    void endTransientBT();

    // Deferral takes a servlet match rule, a simple class name, a must-name flag and the servlet
    // request. These are the same kinds of values that the transient BT list and request getters
    // expose.
    void deferTransactionIdentificationForTransientBT(
            ServletMatchRule servletMatchRule, String simpleClassName, boolean mustName, ServletRequest httpRequestImpl);

    // The live-mode BT members mirror the transient BT group one for one, each with LiveModeBT in
    // its name, and include their own defer and end calls.
    boolean isInsideLiveModeBT();

    void setInsideLiveModeBT(boolean insideLiveModeBT);

    String getLiveModeBTName();

    void setLiveModeBTName(String liveModeBTName);

    ServletRequest getServletRequestForDeferredLiveModeBTIdentification();

    void setServletRequestForDeferredLiveModeBTIdentification(ServletRequest servletRequestForDeferredLiveModeBTIdentification);

    boolean isSetupForLiveModeBTIdentification();

    void addInitialNameForDeferredLiveModeBTIdentification(String initialNameForDeferredLiveModeBTIdentification);

    List<String> getInitialNamesForDeferredLiveModeBTIdentification();

    void clearInitialNamesForDeferredLiveModeBTIdentification();

    List<IMatchPointRule> getServletMatchRulesForLiveModeBT();

    void addServletMatchRuleForLiveModeBT(IMatchPointRule servletMatchRuleForLiveModeBT);

    void clearServletMatchRulesForLiveModeBT();

    boolean isServletRequestCallMustNameLiveModeBT();

    void setServletRequestCallMustNameLiveModeBT(boolean servletRequestCallMustNameLiveModeBT);

    void endLiveModeBT();

    void deferTransactionIdentificationForLiveModeBT(
            ServletMatchRule servletMatchRule, String simpleClassName, boolean mustName, ServletRequest servletRequest);

    void addServletMatchRuleForTransientBT(IMatchPointRule servletMatchRuleForLiveModeBT);

    void clearServletMatchRulesForTransientBT();

    List<IMatchPointRule> getServletMatchRulesForTransientBT();

    void addInitialNameForDeferredTransientBTIdentification(String initialNameForDeferredLiveModeBTIdentification);

    List<String> getInitialNamesForDeferredTransientBTIdentification();

    void clearInitialNamesForDeferredTransientBTIdentification();

    void setServletRequestCallMustNameTransientBT(boolean servletRequestCallMustNameTransientBT);

    boolean isServletRequestCallMustNameTransientBT();

    boolean isSetupForTransientBTIdentification();

    ServletRequest getServletRequestForDeferredTransientBTIdentification();

    void setServletRequestForDeferredTransientBTIdentification(ServletRequest servletRequestForDeferredTransientBTIdentification);

    boolean isDoNotPropagate();

    void setDoNotPropagate(boolean doNotPropagate);

    CrossAppBreadCrumb getCrossAppBreadCrumb();

    void setCrossAppBreadCrumb(CrossAppBreadCrumb crossAppBreadCrumb);

    // Thread-pool data comes in two parts, the IThreadPoolResource running on the thread and a
    // long waiting time, each with its own setter and getter.
    void setThreadPoolResourceRunningOnThread(IThreadPoolResource owner);

    void setTimeWaitingForThreadPool(long waitingTime);

    long getTimeWaitingForThreadPool();

    IThreadPoolResource getThreadPoolResourceRunningOnThread();

    IObjectPool getPayloadPool();

    long fetchBusinessTransactionId();

    // stashCurrentBTContext and popCurrentBTContext take no arguments, so any saved context lives
    // inside the implementation between the two calls.
    void stashCurrentBTContext();

    void popCurrentBTContext();

    // Log injection is recorded per LogInjectionFailureMonitor.LogFrameworks value, so one
    // framework's flag can differ from another's. The delayed flag below is a single value for all
    // frameworks.
    void setLogInjected(LogInjectionFailureMonitor.LogFrameworks logFramework, boolean b);

    boolean isLogInjected(LogInjectionFailureMonitor.LogFrameworks logFramework);
    
    boolean isLogInjectionDelayed();
    
    void setLogInjectionDelayed(boolean delayed);
}
