/*
 * Holds the mutable state that the transaction monitor keeps for one unit of monitored work. That
 * state includes the current and last-ended transaction contexts, the request context, correlation
 * headers, a stack of service endpoints, deferred identification data for transient and live-mode
 * BTs, and a lazily acquired analytics collector. Four entry marker flags are mirrored into a
 * static map keyed by thread id, so a BTContext built later on the same thread starts with those
 * flags already set. reset() clears most per-transaction state and moves the current transaction
 * into the ended slot. stashCurrentBTContext and popCurrentBTContext must be called in that order,
 * and they save only one level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectorProvider;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsCollectorFactory;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogInjectionFailureMonitor;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RequestLogContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.pool.AlwaysNewObjectPool;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.agent.util.pool.SimpleObjectPool;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.ArrayStack;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Most setters only assign a field; the logic lives in the reset family, the marker-map methods,
 * the correlation-header linking and the stash/pop pair.
 */
public class BTContext implements IBTContext {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BTContext");
	// entry marker flags per thread id, so a new BTContext on the same thread picks them up
	private static final ADConcurrentHashMap<Long, IntWrapper> markerMap = new ADConcurrentHashMap(50);

	/**
	 * Written through setRequiresCustomRootNodeInCallGraph and read through
	 * isRequiresAsyncRootNodeInCallGraph; reset() clears it together with both anchor names.
	 */
	private boolean requiresAsyncRootNodeInCallGraph;

	private String classNameAnchorForCustomRootNodeInCallGraph;
	private String methodNameAnchorForCustomRootNodeInCallGraph;

	private ServletRequest servletRequestForDeferredTransientBTIdentification;

	/**
	 * Neither this field nor timeWaitingForThreadPool is touched by reset(), so both keep their
	 * values until they are set again.
	 */
	private IThreadPoolResource threadPoolResource;
	private long timeWaitingForThreadPool;

	/**
	 * Each mask is a distinct power of two, so all four flags fit in one int; for example, JMS
	 * plus HttpError gives 2 | 8 = 10.
	 */
	private static final int JBossMask = 1;
	private static final int JMSMask = 2;
	private static final int SpringIntegrationMask = 4;
	private static final int HttpErrorMask = 8;

	private static final String ENABLE_POOL = "appdynamics.agent.enablesop";
	/**
	 * Read once at class load and used only by the no-arg constructor; Boolean.parseBoolean yields
	 * true only for "true" in any letter case, so an absent or malformed property means false.
	 */
	private static boolean poolEnabled = Boolean.parseBoolean(SystemUtils.getProperty(ENABLE_POOL, "false"));

	/**
	 * Mutable bit set stored in markerMap; every BTContext created on the same thread reads the
	 * same instance.
	 */
	private static class IntWrapper {

		private int value;

		public IntWrapper(int i) {
			value = i;
		}

		/**
		 * True only when every bit of mask is set; with the single-bit masks used here, that means
		 * the one flag.
		 */
		public boolean getFlag(int mask) {
			return (value & mask) == mask;
		}

		/**
		 * Returns the updated value so the caller can tell when no flags remain; with value 3,
		 * clearing mask 2 leaves 1, and then clearing mask 1 leaves 0.
		 */
		public int setValue(int mask, boolean b) {
			if (b) {
				value |= mask;

			} else {
				value &= (~mask);
			}
			return value;

		}
	}

	/**
	 * One slot per LogFrameworks constant, indexed by ordinal, so the array length always matches
	 * the enum; reset() sets every slot back to false.
	 */
	private final boolean[] logInjected = new boolean[LogInjectionFailureMonitor.LogFrameworks.values().length];

	public BTContext() {
		this(poolEnabled);
	}

	/**
	 * Inherits the four entry markers from this thread's markerMap entry; with no entry, all four
	 * start false.
	 */
	public BTContext(boolean enabledObjectPool) {
		IntWrapper holder = markerMap.get(Long.valueOf(ThreadUtil
				.getThreadId(Thread.currentThread())));
		if (holder == null) {
			inJBossWSEntry = false;
			inJMSEntryPackage = false;
			inSpringIntegrationMessageChannelReceiveEnclosingEntry = false;
			inHttpErrorContext = false;
		} else {
			inJMSEntryPackage = holder.getFlag(JMSMask);
			inJBossWSEntry = holder.getFlag(JBossMask);

			inSpringIntegrationMessageChannelReceiveEnclosingEntry = holder.getFlag(SpringIntegrationMask);
			inHttpErrorContext = holder.getFlag(HttpErrorMask);
		}

		// Both header fields start as EMPTY rather than null, because setCorrelationHeaders,
		// removeRequestContext and linkCorrelationHeaderToCRC call getSingularityHeader on the
		// current value without a null check.
		correlationHeaders = CorrelationHeaders.EMPTY;
		stashCorrelationHeaders = CorrelationHeaders.EMPTY;
		if (logger.isTraceEnabled()) {
			logger.trace("In Constructor ThreadId " + ThreadUtil.getThreadId(Thread.currentThread())
					+ " inJMSEntryPackage = " + inJMSEntryPackage);
		}

		// The pool kind is fixed for the life of this context, since payloadPool is final and is
		// assigned only here.
		if (enabledObjectPool) {
			payloadPool = new SimpleObjectPool(logger);
		} else {
			payloadPool = new AlwaysNewObjectPool(logger);
		}
	}

	/**
	 * Like the other field initializers below, this one runs before the constructor body even
	 * though it appears after it in the file.
	 */
	private final RequestLogContext loggerContext = new RequestLogContext();

	private IEndUserDataContext eumContext = new EUMContext();

	private final IObjectPool payloadPool;

	/**
	 * setCTC, removeTransaction and reset each report to ThreadInterceptorStateChangeNotifier
	 * whether the thread now has a transaction.
	 */
	private ICurrentTransactionContext ctc = null;

	/**
	 * Assigned only in reset, which moves ctc here before clearing it, so the finished transaction
	 * stays readable after reset.
	 */
	private ICurrentTransactionContext endedCtc = null;

	private ICurrentRequestContext crc = null;

	private boolean disableDetection = false;

	private CorrelationHeaders correlationHeaders;

	private ITransactionContinuationInfo continuationInfo;

	private TraceContext traceContext;

	private boolean inJMSEntryPackage;
	private boolean inJBossWSEntry;

	private boolean inSpringIntegrationMessageChannelReceiveEnclosingEntry;
	private boolean inHttpErrorContext;

	private boolean subordinateCallCreatesTransaction;

	private boolean doNotPropagate = false;

	/**
	 * Id of the request context that the current correlation headers belong to, with 0 meaning
	 * unlinked; setCorrelationHeaders and reset both set it back to 0.
	 */
	private int correlationHeaderLinkedToCRCWithId;

	/**
	 * Created lazily by pushServiceEndPoint and null while no endpoint has been pushed.
	 */
	private ArrayStack serviceEndPointADDs;

	private IAnalyticsCollector analyticsCollector = null;

	private boolean insideTransientBT;
	private String transientBTName;
	private List<String> initialNamesForTransientBTs;
	private List<IMatchPointRule> servletMatchRulesForTransientBT;
	private boolean servletRequestCallMustNameTransientBT;

	private boolean insideLiveModeBT;
	private String liveModeBTName;
	private List<String> initialNamesForLiveModeBTs;
	private List<IMatchPointRule> servletMatchRulesForLiveModeBT;
	private boolean servletRequestCallMustNameLiveModeBT;
	private ServletRequest servletRequestForDeferredLiveModeBTIdentification;

	/**
	 * Keeps the first non-null value it receives; see setCrossAppBreadCrumb.
	 */
	private CrossAppBreadCrumb crossAppBreadCrumb;

	/**
	 * Nesting counter rather than a flag, so that nested suppressed regions end only when the
	 * outermost one decrements.
	 */
	private int suppressionNesting = 0;
	private boolean inVertxMessageReply;

	/**
	 * Holds one saved transaction and its headers; a second stash before a pop overwrites the
	 * first.
	 */
	private ICurrentTransactionContext stashedCtc;
	private CorrelationHeaders stashCorrelationHeaders;

	private boolean logInjectionDelayed = false;


	public void incrementSuppressionNesting() {
		suppressionNesting++;
	}

	public void decrementSuppressionNesting() {
		suppressionNesting--;
	}

	/**
	 * After two increments and one decrement the count is 1, so capture is still suppressed.
	 */
	public boolean isCaptureSuppressed() {
		return suppressionNesting > 0;
	}

	public void enableDownstreamTransactionDetection() {
		disableDetection = false;
	}

	public void disableDownstreamTransactionDetection() {
		disableDetection = true;
	}

	public boolean isDownstreamTransactionDetectionDisabled() {
		return disableDetection;
	}

	/**
	 * When ctc is null, the debug stack summary records which code path cleared the transaction.
	 */
	public void setCTC(ICurrentTransactionContext ctc) {
		this.ctc = ctc;
		ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(this.ctc != null);
		if ((logger.isDebugEnabled()) && (this.ctc == null)) {
			logger.debug("Debug stacktrace during CTC set to null.");
			logger.debug(ThreadUtil.getUnfilteredADStackSummary(ThreadUtil.getStackTrace(Thread.currentThread())));
		}
	}

	public ICurrentTransactionContext getCurrentTransaction() {
		return ctc;
	}

	public ICurrentTransactionContext getEndedTransaction() {
		return endedCtc;
	}

	/**
	 * Unlike reset, this does not move ctc into endedCtc and leaves the request context and
	 * correlation headers in place.
	 */
	public void removeTransaction() {
		ctc = null;
		subordinateCallCreatesTransaction = false;

		ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);
	}

	public void setCRC(ICurrentRequestContext crc) {
		// The unlink runs before the assignment because clearLinkedCorrelationHeader compares
		// against the outgoing crc's id; setting the same crc again changes nothing.
		if (this.crc != crc) {
			clearLinkedCorrelationHeader();

			this.crc = crc;
		}
	}

	public ICurrentRequestContext getCurrentRequestContext() {
		return crc;
	}

	public void removeRequestContext() {
		// Headers are dropped only when they are linked to this crc; otherwise they are kept, and
		// a present header is only logged at debug level.
		if ((!clearLinkedCorrelationHeader()) && (crc != null)
				&& (correlationHeaders.getSingularityHeader() != null) && (logger.isDebugEnabled())) {
			logger.debug("Attempted to clear correlation, but crc: " + crc + " not linked: " + correlationHeaders);
		}

		crc = null;
	}

	/**
	 * Returns true only when the headers were reset because they belonged to the current crc.
	 */
	private boolean clearLinkedCorrelationHeader() {
		if ((crc != null) && (crc.getId() == correlationHeaderLinkedToCRCWithId)) {
			correlationHeaders = CorrelationHeaders.EMPTY;
			return true;
		}
		return false;
	}

	public IEndUserDataContext getEUMContext() {
		return eumContext;
	}

	public void setEUMContext(IEndUserDataContext eumContext) {
		this.eumContext = eumContext;
	}

	/**
	 * type.cast throws ClassCastException if the pool hands back an object of another class.
	 */
	public <T extends IMatchPointPayload> T getCachedPayloadInstance(Class<T> type) {
		return type.cast(payloadPool.getPooledObject(type));
	}

	public void releasePayload(IMatchPointPayload payload) {
		payloadPool.releasePooledObject(payload);
	}

	public IObjectPool getPayloadPool() {
		return payloadPool;
	}

	/*
	 * reset call without args defaults to clearCrc = true
	 */
	public void reset() {
		// The no-arg form clears both the request context and the whole service endpoint stack.
		boolean bDoClearCRC = true;
		boolean bDoClearSEP = true;
		reset(bDoClearCRC, bDoClearSEP);
	}

	/**
	 * Keeps the request context when clearCRC is false and keeps a non-empty service endpoint
	 * stack.
	 */
	public void reset(boolean clearCRC) {
		boolean bClearSEP = false;
		reset(clearCRC, bClearSEP);
	}

	public void reset(boolean clearCRC, boolean clearSEP) {
		if (clearCRC) {
			crc = null;
		}

		// Copying ctc into endedCtc must come before ctc is nulled, or the ended transaction would
		// be lost.
		endedCtc = ctc;
		ctc = null;
		disableDetection = false;
		inHttpErrorContext = false;
		correlationHeaders = CorrelationHeaders.EMPTY;
		continuationInfo = null;
		traceContext = null;

		loggerContext.reset();
		// Only these fields change; the thread's markerMap entry keeps its bits, so a later
		// BTContext on this thread still starts with them set. The JMS and Spring Integration
		// markers are not reset here.
		inJBossWSEntry = false;
		subordinateCallCreatesTransaction = false;
		correlationHeaderLinkedToCRCWithId = 0;

		// With clearSEP false, a stack that still holds endpoints survives the reset, and an empty
		// one is dropped so it reads as null again.
		if (serviceEndPointADDs != null) {
			if (clearSEP) {
				serviceEndPointADDs = null;
			} else if (serviceEndPointADDs.size() == 0) {
				serviceEndPointADDs = null;
			}
		}

		// Returns the collector to the factory and nulls the field, so the next
		// getAnalyticsCollector call acquires a new one.
		cleanupAnalyticsCollector();

		// The notifier is told there is no transaction even when clearCRC is false.
		ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);

		// These calls clear the identification state but leave transientBTName and liveModeBTName
		// as they were.
		endTransientBT();
		endLiveModeBT();
		requiresAsyncRootNodeInCallGraph = false;
		classNameAnchorForCustomRootNodeInCallGraph = null;
		methodNameAnchorForCustomRootNodeInCallGraph = null;

		Arrays.fill(logInjected, false);
		logInjectionDelayed = false;
	}

	public CorrelationHeaders getCorrelationHeaders() {
		return correlationHeaders;
	}

	public void setCorrelationHeaders(CorrelationHeaders correlationHeaders) {
		if ((this.correlationHeaders.getSingularityHeader() != null) && (logger.isDebugEnabled())) {
			logger.debug("Correlation header has been set twice.");
		}

		// A null argument is stored as EMPTY, so the field is never null, and any earlier link to
		// a request context is dropped.
		this.correlationHeaders = (correlationHeaders == null ? CorrelationHeaders.EMPTY : correlationHeaders);
		correlationHeaderLinkedToCRCWithId = 0;
	}

	public ITransactionContinuationInfo getInProcessCorrelationInfo() {
		return continuationInfo;
	}

	public void setInProcessCorrelationInfo(ITransactionContinuationInfo info) {
		continuationInfo = info;
	}

	public TraceContext getTraceContext() {
		return traceContext;
	}

	public void setTraceContext(TraceContext traceContext) {
		this.traceContext = traceContext;
	}

	public RequestLogContext getLoggerContext() {
		return loggerContext;
	}

	public boolean isInJMSEntryMarker() {
		return inJMSEntryPackage;
	}

	public void setJMSEntryMarker(boolean value) {
		// The map and the field are written together, so this context and later contexts on the
		// same thread agree.
		setMarkerMap(JMSMask, value);
		inJMSEntryPackage = value;
		if (logger.isTraceEnabled()) {
			logger.trace("In Setter ThreadId "

			+ ThreadUtil.getThreadId(Thread.currentThread()) + " inJMSEntryPackage = "

			+ inJMSEntryPackage);

		}
	}

	public boolean isInJBossWSEntryMarker() {
		return inJBossWSEntry;
	}

	public void setJBossWSEntryMarker(boolean value) {
		setMarkerMap(JBossMask, value);
		inJBossWSEntry = value;
	}

	public boolean isInHttpErrorContext() {
		return inHttpErrorContext;
	}

	public void setInHttpErrorContext(boolean value) {
		setMarkerMap(HttpErrorMask, value);
		inHttpErrorContext = value;
	}

	public boolean isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() {
		return inSpringIntegrationMessageChannelReceiveEnclosingEntry;
	}

	public void setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(boolean value) {
		setMarkerMap(SpringIntegrationMask, value);
		inSpringIntegrationMessageChannelReceiveEnclosingEntry = value;
	}

	/**
	 * With no entry, clearing a flag does nothing and setting one creates the entry. For example,
	 * setting JMS then HttpError stores 10, clearing JMS leaves 8, and clearing HttpError leaves
	 * 0, which removes the entry.
	 */
	public void setMarkerMap(int mask, boolean value) {
		IntWrapper wrap = markerMap.get(Long.valueOf(ThreadUtil.getThreadId(Thread
				.currentThread())));
		if (wrap == null) {
			if (!value) {
				return;
			}
			markerMap.put(Long.valueOf(ThreadUtil.getThreadId(Thread.currentThread())),
					new IntWrapper(mask));
		} else {
			int maskValue = wrap.setValue(mask, value);
			if (maskValue == 0) {
				markerMap.remove(Long.valueOf(ThreadUtil.getThreadId(Thread.currentThread())));
			}
		}
	}

	public boolean isSubordinateCallCreatesTransaction() {
		return subordinateCallCreatesTransaction;
	}

	public void setSubordinateCallCreatesTransaction(boolean subCreatesTransaction) {
		subordinateCallCreatesTransaction = subCreatesTransaction;
	}

	public void linkCorrelationHeaderToCRC() {
		// Linking is recorded only when both a request context and a singularity header exist;
		// otherwise any earlier link id stays as it was.
		if ((crc != null) && (correlationHeaders.getSingularityHeader() != null)) {
			correlationHeaderLinkedToCRCWithId = crc.getId();
		}
	}

	/**
	 * Returns null only when no stack has been created; an existing stack is popped directly.
	 */
	public ServiceEndPointADD popServiceEndPoint() {
		if (null != serviceEndPointADDs) {
			ServiceEndPointADD sepADD = (ServiceEndPointADD) serviceEndPointADDs.pop();
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Popping Service Endpoint %s", new Object[] { sepADD.toString() }));
			}
			return sepADD;
		} else {
			return null;
		}
	}

	/**
	 * Returns null both when there is no stack and when the stack is empty, and never removes
	 * anything.
	 */
	public ServiceEndPointADD peekServiceEndPoint() {
		if (null != this.serviceEndPointADDs && !this.serviceEndPointADDs.isEmpty()) {
			return (ServiceEndPointADD) this.serviceEndPointADDs.peek();
		}
		return null;
	}

	/**
	 * The stack is created on first push, so callers never need to allocate it.
	 */
	public void pushServiceEndPoint(ServiceEndPointADD serviceEndPointADD) {
		if (null == serviceEndPointADDs) {
			serviceEndPointADDs = new ArrayStack();
		}
		serviceEndPointADDs.push(serviceEndPointADD);

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Pushing Service Endpoint: %s", new Object[] { serviceEndPointADD.toString() }));
		}
	}

	public int getServiceEndPointStackSize() {
		if (null != serviceEndPointADDs) {
			return serviceEndPointADDs.size();
		}
		return 0;
	}

	/**
	 * Returns the live stack, or null, so changes made by the caller affect this context.
	 */
	public ArrayStack getServiceEndPoints() {
		return serviceEndPointADDs;
	}

	/**
	 * Each call asks the provider again; the result is not cached on this context.
	 */
	public IAnalyticsAutoDataCollector getAnalyticsAutoDataCollector() {
		return AnalyticsAutoDataCollectorProvider.getProviderInstance().acquireAutoDataCollector();
	}

	/**
	 * Acquires lazily, once per context, until cleanup or releaseAnalyticsCollectorToCaller clears
	 * the field.
	 */
	public IAnalyticsCollector getAnalyticsCollector() {
		if (analyticsCollector == null) {
			analyticsCollector = AnalyticsCollectorFactory.getInstance().acquireAnalyticsCollector();
		}
		return analyticsCollector;
	}

	public void setAnalyticsCollector(IAnalyticsCollector analyticsCollector) {
		// A null argument is ignored; otherwise the new collector is stored and the previous one,
		// which may be null, is released to the factory.
		IAnalyticsCollector collectorToRemove = this.analyticsCollector;
		if (analyticsCollector != null) {
			this.analyticsCollector = analyticsCollector;
			AnalyticsCollectorFactory.getInstance().releaseAnalyticsCollector(collectorToRemove);
		}
	}

	public void anteMortemCleanup() {
		cleanupAnalyticsCollector();
	}

	private void cleanupAnalyticsCollector() {
		AnalyticsCollectorFactory.getInstance().releaseAnalyticsCollector(analyticsCollector);
		analyticsCollector = null;
	}

	/**
	 * Drops the reference without releasing it, so the caller now owns the collector and reset
	 * will not release it.
	 */
	public void releaseAnalyticsCollectorToCaller() {
		analyticsCollector = null;
	}

	public boolean isInsideTransientBT() {
		return insideTransientBT;
	}

	public void setInsideTransientBT(boolean insideTransientBT) {
		this.insideTransientBT = insideTransientBT;
	}

	public String getTransientBTName() {
		return transientBTName;
	}

	public void setTransientBTName(String transientBTName) {
		this.transientBTName = transientBTName;
	}

	public boolean isRequiresAsyncRootNodeInCallGraph() {
		return requiresAsyncRootNodeInCallGraph;
	}

	public void setRequiresCustomRootNodeInCallGraph(boolean requiresAsyncRootNodeInCallGraph) {
		this.requiresAsyncRootNodeInCallGraph = requiresAsyncRootNodeInCallGraph;
	}

	public String getClassNameAnchorForCustomRootNodeInCallGraph() {
		return classNameAnchorForCustomRootNodeInCallGraph;
	}

	public void setClassNameAnchorForCustomRootNodeInCallGraph(String className) {
		classNameAnchorForCustomRootNodeInCallGraph = className;
	}

	public String getMethodNameAnchorForCustomRootNodeInCallGraph() {
		return methodNameAnchorForCustomRootNodeInCallGraph;
	}

	public void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodName) {
		methodNameAnchorForCustomRootNodeInCallGraph = methodName;
	}

	/**
	 * True once at least one initial name has been added and before endTransientBT or a clear call
	 * removes them.
	 */
	public boolean isSetupForTransientBTIdentification() {
		return (null != initialNamesForTransientBTs) && (initialNamesForTransientBTs.size() > 0);
	}

	public ServletRequest getServletRequestForDeferredTransientBTIdentification() {
		return servletRequestForDeferredTransientBTIdentification;
	}

	public void setServletRequestForDeferredTransientBTIdentification(ServletRequest servletRequest) {
		servletRequestForDeferredTransientBTIdentification = servletRequest;
	}

	public void addInitialNameForDeferredTransientBTIdentification(String initialNameForTransientBT) {
		if (null == initialNamesForTransientBTs) {
			initialNamesForTransientBTs = new ArrayList();
		}
		initialNamesForTransientBTs.add(initialNameForTransientBT);
	}

	public List<String> getInitialNamesForDeferredTransientBTIdentification() {

		return initialNamesForTransientBTs;
	}

	public void clearInitialNamesForDeferredTransientBTIdentification() {

		initialNamesForTransientBTs = null;
	}

	public List<IMatchPointRule> getServletMatchRulesForTransientBT() {
		return servletMatchRulesForTransientBT;
	}

	public void addServletMatchRuleForTransientBT(IMatchPointRule servletRuleForTransientBT) {
		if (null == servletMatchRulesForTransientBT) {
			servletMatchRulesForTransientBT = new ArrayList<IMatchPointRule>();
		}

		servletMatchRulesForTransientBT.add(servletRuleForTransientBT);
	}

	public void clearServletMatchRulesForTransientBT() {
		servletMatchRulesForTransientBT = null;
	}

	public boolean isServletRequestCallMustNameTransientBT() {
		return servletRequestCallMustNameTransientBT;
	}

	public void setServletRequestCallMustNameTransientBT(boolean servletRequestCallMustNameTransientBT) {
		this.servletRequestCallMustNameTransientBT = servletRequestCallMustNameTransientBT;
	}

	/**
	 * Repeated calls append to the rule and name lists but overwrite the wait flag and request, so
	 * the most recent request wins.
	 */
	public void deferTransactionIdentificationForTransientBT(ServletMatchRule matchPointRule, String initialName,
			boolean waitForServletParams, ServletRequest servletRequest) {
		addServletMatchRuleForTransientBT(matchPointRule);
		addInitialNameForDeferredTransientBTIdentification(initialName);

		setServletRequestCallMustNameTransientBT(waitForServletParams);
		setServletRequestForDeferredTransientBTIdentification(servletRequest);
	}

	/**
	 * Clears everything deferTransactionIdentificationForTransientBT set, plus the inside flag;
	 * transientBTName is kept.
	 */
	public void endTransientBT() {
		setInsideTransientBT(false);

		setServletRequestCallMustNameTransientBT(false);
		clearServletMatchRulesForTransientBT();

		clearInitialNamesForDeferredTransientBTIdentification();

		setServletRequestForDeferredTransientBTIdentification(null);
	}

	public boolean isInsideLiveModeBT() {
		return insideLiveModeBT;
	}

	public void setInsideLiveModeBT(boolean insideLiveModeBT) {
		this.insideLiveModeBT = insideLiveModeBT;
	}

	public String getLiveModeBTName() {
		return liveModeBTName;
	}

	public void setLiveModeBTName(String liveModeBTName) {
		this.liveModeBTName = liveModeBTName;
	}

	public ServletRequest getServletRequestForDeferredLiveModeBTIdentification() {
		return servletRequestForDeferredLiveModeBTIdentification;
	}

	public void setServletRequestForDeferredLiveModeBTIdentification(ServletRequest servletRequestForDeferredLiveModeBTIdentification) {
		this.servletRequestForDeferredLiveModeBTIdentification = servletRequestForDeferredLiveModeBTIdentification;
	}

	/**
	 * True once at least one initial name has been added and before endLiveModeBT or a clear call
	 * removes them.
	 */
	public boolean isSetupForLiveModeBTIdentification() {
		return (null != initialNamesForLiveModeBTs) && (initialNamesForLiveModeBTs.size() > 0);
	}

	public void addInitialNameForDeferredLiveModeBTIdentification(String initialNameForLiveModeBTs) {
		if (null == initialNamesForLiveModeBTs) {
			initialNamesForLiveModeBTs = new ArrayList();
		}
		initialNamesForLiveModeBTs.add(initialNameForLiveModeBTs);
	}

	public List<String> getInitialNamesForDeferredLiveModeBTIdentification() {
		return initialNamesForLiveModeBTs;
	}

	public void clearInitialNamesForDeferredLiveModeBTIdentification() {
		initialNamesForLiveModeBTs = null;
	}

	public List<IMatchPointRule> getServletMatchRulesForLiveModeBT() {
		return servletMatchRulesForLiveModeBT;
	}

	public void addServletMatchRuleForLiveModeBT(IMatchPointRule servletMatchRuleForLiveModeBT) {
		if (null == servletMatchRulesForLiveModeBT) {
			servletMatchRulesForLiveModeBT = new ArrayList();
		}
		servletMatchRulesForLiveModeBT.add(servletMatchRuleForLiveModeBT);
	}

	public void clearServletMatchRulesForLiveModeBT() {
		servletMatchRulesForLiveModeBT = null;
	}

	public boolean isServletRequestCallMustNameLiveModeBT() {
		return servletRequestCallMustNameLiveModeBT;
	}

	public void setServletRequestCallMustNameLiveModeBT(boolean servletRequestCallMustNameLiveModeBT) {
		this.servletRequestCallMustNameLiveModeBT = servletRequestCallMustNameLiveModeBT;
	}

	/**
	 * Repeated calls append to the rule and name lists but overwrite the wait flag and request, so
	 * the most recent request wins.
	 */
	public void deferTransactionIdentificationForLiveModeBT(ServletMatchRule matchPointRule, String initialName,
			boolean waitForServletParams, ServletRequest servletRequest) {
		addServletMatchRuleForLiveModeBT(matchPointRule);
		addInitialNameForDeferredLiveModeBTIdentification(initialName);

		setServletRequestCallMustNameLiveModeBT(waitForServletParams);
		setServletRequestForDeferredLiveModeBTIdentification(servletRequest);
	}

	/**
	 * Clears everything deferTransactionIdentificationForLiveModeBT set, plus the inside flag;
	 * liveModeBTName is kept.
	 */
	public void endLiveModeBT() {
		setInsideLiveModeBT(false);

		setServletRequestCallMustNameLiveModeBT(false);
		clearServletMatchRulesForLiveModeBT();

		clearInitialNamesForDeferredLiveModeBTIdentification();

		setServletRequestForDeferredLiveModeBTIdentification(null);
	}

	public boolean isDoNotPropagate() {
		return doNotPropagate;
	}

	public void setDoNotPropagate(boolean doNotPropogate) {
		this.doNotPropagate = doNotPropogate;
	}

	public CrossAppBreadCrumb getCrossAppBreadCrumb() {
		return crossAppBreadCrumb;
	}

	public void setCrossAppBreadCrumb(CrossAppBreadCrumb crossAppBreadCrumb) {
		// The first non-null breadcrumb is kept and later non-null values are ignored; passing
		// null clears it so a new one can be stored.
		if ((this.crossAppBreadCrumb == null) || (crossAppBreadCrumb == null)) {
			this.crossAppBreadCrumb = crossAppBreadCrumb;
		}
	}

	public void setThreadPoolResourceRunningOnThread(IThreadPoolResource threadPoolResource) {
		this.threadPoolResource = threadPoolResource;
	}

	public IThreadPoolResource getThreadPoolResourceRunningOnThread() {
		return threadPoolResource;
	}

	public void setTimeWaitingForThreadPool(long timeWaitingForThreadPool) {
		this.timeWaitingForThreadPool = timeWaitingForThreadPool;
	}

	public long getTimeWaitingForThreadPool() {
		return timeWaitingForThreadPool;
	}

	public long fetchBusinessTransactionId() {
		return getBusinessTransactionId(ctc);
	}

	private static long getBusinessTransactionId(ICurrentTransactionContext ctc) {
		// -1 means no id. If the transaction's own id is -1, the original context's id is used;
		// for example, ids -1 and 42 give 42.
		long btId = -1L;
		if (ctc == null) {
			return btId;
		}

		if (ctc.getTransaction() != null) {
			btId = ctc.getTransaction().getId();
		}

		if ((btId == -1L) && (ctc.getOriginalCTC() != null)) {
			// This line assumes that an original context, when present, always has a transaction.
			btId = ctc.getOriginalCTC().getTransaction().getId();
		}

		return btId;
	}

	/**
	 * Requires a current transaction. Afterwards this context looks transaction-free, with EMPTY
	 * headers, until popCurrentBTContext restores it.
	 */
	public void stashCurrentBTContext() {
		if (ctc == null) {
			throw new IllegalStateException("ctc is null when stashed");
		}
		stashedCtc = ctc;
		stashCorrelationHeaders = correlationHeaders;
		ctc = null;
		correlationHeaders = CorrelationHeaders.EMPTY;
	}

	/**
	 * Requires that no transaction is current. Without an earlier stash this sets ctc to null and
	 * the headers to EMPTY, because the stash fields start out that way.
	 */
	public void popCurrentBTContext() {
		if (ctc != null) {
			throw new IllegalStateException("ctc is not null when pop " + ctc);
		}
		ctc = stashedCtc;
		correlationHeaders = stashCorrelationHeaders;
		stashedCtc = null;
		stashCorrelationHeaders = CorrelationHeaders.EMPTY;
	}

	public void setLogInjected(LogInjectionFailureMonitor.LogFrameworks logFramework, boolean isLogInjected) {
		// Indexed by ordinal, so each framework has its own flag and reset clears all of them.
		logInjected[logFramework.ordinal()] = isLogInjected;
	}

	public boolean isLogInjected(LogInjectionFailureMonitor.LogFrameworks logFramework) {
		return logInjected[logFramework.ordinal()];
	}

	public boolean isLogInjectionDelayed() {
		return logInjectionDelayed;
	}

	public void setLogInjectionDelayed(boolean logInjectionDelayed) {
		// reset() sets this back to false along with the per-framework flags.
		this.logInjectionDelayed = logInjectionDelayed;
	}
}
