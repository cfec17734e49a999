/*
 * Decides, at each instrumented entry point, whether the current request continues an upstream
 * business transaction or starts a new one, and registers the result with the transaction monitor.
 * Subclasses supply the business transaction type, the entry point type string and the rule
 * matcher. The shared flow tries continuation first: a correlation header, then in-process
 * continuation info, then the subclass hook. It then applies global exclude rules, custom match
 * rules and naming-scheme discovery, and ends in getOrCreateTransaction, which consults the
 * registry, exclusion, the limit and lockdown. Header continuation parses a caller chain of
 * component links and sends foreign-account requests to federation handling and other-application
 * requests to cross-app breadcrumbs. A static synchronized set of controller GUIDs, shared by all
 * instances, keeps the foreign-GUID warning event from repeating.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.BTNameUtils;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ATransactionAcceptor implements ITransactionAcceptor {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.ATransactionAcceptor");
	/**
	 * Rate-limited wrapper around the main logger, used only for the malformed caller-chain
	 * warning in readCallerChain so a stream of bad headers cannot flood the log.
	 */
	private static final IADLogger infrequentLogger = ADLoggerFactory
			.getRateLimitLogger(logger, 3, 300000L);
	
	/**
	 * Static and synchronized, so every acceptor instance and thread shares it. It holds upstream
	 * controller GUIDs that have already produced a warning event; entries are only added, never
	 * removed.
	 */
	private static final Collection<String> setOfForeignAcctGUIDs = CollectionHelper.createSynchronizedHashSet(new HashSet<String>());
	
    private final AgentProperties agentProperties;
    /**
     * Decides from a parsed correlation header whether correlation must be turned off for this
     * request; taken from the injector when one exists, otherwise the inline fallback in the
     * constructor.
     */
    private final DisableHeaderInt headerReader;
	/**
	 * Not final because the constructor replaces a null argument with the service-wide monitor.
	 */
	private ITransactionMonitor transactionMonitor;
	private final IAgentSchedulerManager agentSchedulerManager;
	/**
	 * Both this and metadataRegistrationDelegate stay null when no transaction registry can be
	 * found at construction; the federation and cross-app re-resolution paths read them.
	 */
	private ExitCallRegistry exitCallRegistry;
	private FederationMetadataRegistrationDelegate metadataRegistrationDelegate;
	/**
	 * Null when no injector existed at construction, in which case isOpentelemetryTracingEnabled
	 * reports false.
	 */
	private AppdOpenTelemetryConfiguration otelConfiguration;
	/**
	 * Either passed in or, when null, taken from the injector; acceptAndIdentifyServiceEndPoint
	 * calls it directly.
	 */
	private IServiceEndpointDetector serviceEndpointDelegate;
	

	/**
	 * Each shorter constructor fills the missing pieces with defaults (the AgentProperties
	 * singleton, a null endpoint detector, the AgentSchedulerManager singleton) and ends in the
	 * four-argument constructor.
	 */
	public ATransactionAcceptor(ITransactionMonitor transactionMonitor) {
		this(transactionMonitor, AgentProperties.getInstance());
	}
	public ATransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties) {
		this(transactionMonitor, agentProperties, (IServiceEndpointDetector)null);
	}

	public ATransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties, IAgentSchedulerManager agentSchedulerManager) {
		
		this(transactionMonitor, agentProperties, null, agentSchedulerManager);
	}
	
	public ATransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties, IServiceEndpointDetector sepDelegate) {
		this(transactionMonitor, agentProperties, sepDelegate, AgentSchedulerManager.getInstance());
	}

	/**
	 * Resolution order matters: the monitor is settled first because the exit-call registry and
	 * metadata delegate are read through it, and injector-supplied collaborators only fill gaps
	 * the caller left null.
	 */
	public ATransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties, IServiceEndpointDetector sepDelegate, IAgentSchedulerManager agentSchedulerManager) {
		this.agentSchedulerManager = agentSchedulerManager;
		this.transactionMonitor = transactionMonitor;
		this.agentProperties = agentProperties;
		this.serviceEndpointDelegate = sepDelegate;
		
        // A null monitor argument falls back to the one owned by TransactionMonitoringService;
        // that may itself be null, which skips the registry lookup below.
        if(this.transactionMonitor == null) {
            this.transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        }
        
        if(this.transactionMonitor != null) {
	        IBusinessTransactionRegistry btr = this.transactionMonitor.getTransactionRegistry();
	        // The monitor's own registry wins; the injector's registry is only a fallback when the
	        // monitor has none.
	        if(btr == null && LifeCycleManager.getInjector() != null) {
	        	btr = LifeCycleManager.getInjector().getBusinessTransactionRegistry();
	        }
	        if(btr != null) {
	        	this.exitCallRegistry = btr.getExitCallRegistry();
	        	this.metadataRegistrationDelegate = btr.getMetadataRegistrationDelegate();
	        }
        }

        // With an injector, the header reader and OpenTelemetry config always come from it, but
        // the endpoint detector only replaces a null argument.
        if(LifeCycleManager.getInjector() != null) {
        	this.headerReader = LifeCycleManager.getInjector().getDisablingHeaderReader();
				if(this.serviceEndpointDelegate == null) {
					this.serviceEndpointDelegate = LifeCycleManager.getInjector().getServiceEndpointDelegate();
				}
			this.otelConfiguration = LifeCycleManager.getInjector().getAppdOpenTelemetryConfiguration();
        }
        else {
            // Fallback reader used without an injector: it parses the header's "notxdetect" entry
            // as a boolean with default false, so a missing or unparseable entry keeps correlation
            // on.
            this.headerReader = new DisableHeaderInt() {
                @Override
                public boolean shouldDisableCorrelation(CorrelationHeader corHeader) {
                    return StringOperations.safeParseBoolean(corHeader.getHeader("notxdetect"),false);
                }
            };
        }


	}

	/**
	 * Fixed business transaction type of the concrete acceptor; passed to the registry and monitor
	 * whenever a transaction, overflow or disable is reported.
	 */
	protected abstract BusinessTransactionType getBusinessTransactionType();


	/**
	 * Entry point type string used as the registry key part, exclusion key and log label for
	 * transactions created by this acceptor.
	 */
	protected abstract String getTransactionEntryPointType();
	
	
	@Override
	public IServiceEndpointDetector getServiceEndpointDelegate() {
		return serviceEndpointDelegate;
	}
	
	@Override
	public ServiceEndPointADD acceptAndIdentifyServiceEndPoint(IBTContext btContext, ICurrentTransactionContext transactionContext, Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId, ITransactionMonitor transactionMonitor,
			IEntryPointDelegate entryPointDelegate, IMatchPointPayload payloadForServiceEndpoint) {
		// Hands this acceptor and its rule matcher to the detector so service endpoint detection
		// applies the same custom match rules as business transaction identification.
		return serviceEndpointDelegate.identifyEntryServiceEndPoint(btContext, transactionContext, invokedObject, className, methodName, paramValues, transformationId, transactionMonitor, entryPointDelegate, this, getEntryPointRuleMatcher(),payloadForServiceEndpoint);
	}

	/**
	 * Resolves a transient business transaction name for this match point.
	 * Returns null if a correlation header is present, the payload is excluded,
	 * or no name could be resolved.
	 */
	@Override
	public String acceptAndIdentifyTransientBT(IMatchPointPayload matchPointPayload, int transformationId,
			IConfigHolder configHolder, boolean isLiveMode) {
		
		//get transaction context		
		IBTContext btContext = this.transactionMonitor.getBTContext();
		
		// A singularity header means the request continues an upstream transaction, so no
		// transient name is assigned.
		CorrelationHeaders correlationHeader = btContext.getCorrelationHeaders();
        if (correlationHeader.getSingularityHeader() != null) {
        	
        	//business transaction should not be transient
            return null;
        }
        
        // Exclude rules are checked here only when the service asks for early checking; otherwise
        // discoverTransactionName checks them later on the discovery path.
        if (TransactionMonitoringService.checkBTexcludeRulesEarly()  && this.isExcludedFromDiscovery(matchPointPayload,configHolder.getTransactionConfig())) {
             return null;
        }
		
		// Same custom-rule resolution as for real transactions but with the transient flag set; a
		// null result means nothing can be named.
		ResolvedTransaction resolvedTransaction = identifyTransientBusinessTransaction(matchPointPayload, transformationId, transactionMonitor, configHolder);

		if (null != resolvedTransaction) {
			return getMatchedTransientTransactionName(resolvedTransaction, matchPointPayload, configHolder, isLiveMode, btContext);
		}

		return null;
	}
		
	/**
	 * Identifies the transaction for this match point, reporting discovered
	 * transactions as pending.
	 */
	@Override
	public boolean acceptAndIdentifyPendingTransaction(
			IMatchPointPayload matchPointPayLoad, int transformationId, IConfigHolder entryPointDelegate) 
	{
		// Pending mode only changes how a newly discovered transaction is reported to the
		// registry; lookup and matching are the same as in acceptAndIdentifyTransaction.
		return _acceptAndIdentifyTransaction(matchPointPayLoad,
				transformationId, entryPointDelegate, true);
	}
	
	
	@Override
	public boolean acceptAndIdentifyTransaction(
			IMatchPointPayload matchPointPayLoad, int transformationId, IConfigHolder entryPointDelegate) {
		return _acceptAndIdentifyTransaction(matchPointPayLoad,
				transformationId, entryPointDelegate, false);
	}

	/**
	 * Returns true when a continuing or newly identified transaction is now being monitored on
	 * this thread, false when nothing was identified or detection is disabled.
	 */
	private boolean _acceptAndIdentifyTransaction(
			IMatchPointPayload matchPointPayLoad, int transformationId,
			IConfigHolder entryPointDelegate, boolean isPendingBT) 
	{
		logger.debugParams("Looking for transaction [{}] in {}", getTransactionEntryPointType(),matchPointPayLoad);

		if (matchPointPayLoad == null) {
			return false;
		}
		
		// Tri-state result: TRUE means a continuing transaction was already registered, FALSE
		// means detection is disabled for the request, and null means fall through to normal
		// identification.
		Boolean isContinuingOrDisabled = isContinuingTransactionOrIsDisabled(matchPointPayLoad);
		if (isContinuingOrDisabled != null) {
			return isContinuingOrDisabled;
		}
		
        // Early exclusion stops identification before custom rules run; when early checking is
        // off, exclusion is instead applied inside the discovery path only, so custom rules can
        // still name an excluded payload.
        if (TransactionMonitoringService.checkBTexcludeRulesEarly()  && this.isExcludedFromDiscovery(matchPointPayLoad,entryPointDelegate.getTransactionConfig())) {
            return false;
        }


		ResolvedTransaction resolvedTransaction = identifyCustomBusinessTransaction(matchPointPayLoad, transformationId, transactionMonitor, entryPointDelegate);

		// Custom matches yield one transaction per matched rule or name; with no custom match,
		// discovery yields at most one.
		List<AgentBusinessTransaction> identifiedTransactions = getMatchedNamesOrDiscoverTransaction(resolvedTransaction, matchPointPayLoad,entryPointDelegate, isPendingBT);

		if (identifiedTransactions != null && !identifiedTransactions.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Identified Transaction/s ["+CollectionHelper.collectionToString(identifiedTransactions)+"]");
			}

			// all around sanity check before we go any further
			if (!isAgentRegisteredAndEnabledWhileDownstreamEnabled()) {
				transactionMonitor.disableDownstreamTransactionDetection();
				return false;
			}
			// Only the first identified transaction is put under monitoring, but the whole list is
			// still passed to the background check below.
			transactionMonitor
					.addTransactionToMonitor(identifiedTransactions.get(0));
			ICurrentTransactionContext ctc = this.transactionMonitor
					.getCurrentTransaction();

			if (ctc == null) {
				return false;
			}
			// These steps need the context that addTransactionToMonitor just created, so they must
			// come after the null check.
			stashRequestUri(matchPointPayLoad, ctc);
			setCtcWithW3cTraceContext(ctc);
			setCtcIfBackgroundTransaction(identifiedTransactions, ctc);
			return true;
		}
		return false;
	}

	private void stashRequestUri(IMatchPointPayload matchPointPayLoad,
			ICurrentTransactionContext ctc) {
		// Only servlet payloads on local segment contexts store the request URL and URI; every
		// other combination is silently skipped.
		if (ctc instanceof LocalSegmentContext
				&& matchPointPayLoad instanceof ServletRequest) {
			ServletRequest request = (ServletRequest) matchPointPayLoad;
			
			String url = request.getUrl();
			String uri = request.getUri();
			logger.traceParams("Stashing url={} and uri={}", url, uri);
			
			((LocalSegmentContext) ctc).txn().storeRequestUri(url, uri);
		}
	}

	/**
	 * True only when downstream detection has not been turned off on this thread and the agent is
	 * both registered and enabled.
	 */
	private boolean isAgentRegisteredAndEnabledWhileDownstreamEnabled() {
		return !transactionMonitor.isDownstreamTransactionDetectionDisabled()
				&& transactionMonitor.getConfigChannel()
						.isRegisteredAndAgentEnabled();
	}


	/**
	 * Any identified transaction that is background, either by the monitor's id lookup or by rule,
	 * marks the context; for example with [A normal, B background] the context running A is still
	 * flagged background.
	 */
	private void setCtcIfBackgroundTransaction(
		List<AgentBusinessTransaction> identifiedTransactions,
		ICurrentTransactionContext ctc) {
		for (AgentBusinessTransaction tx : identifiedTransactions) {
		    if(transactionMonitor.isBackgroundTransaction(tx.getId()) || AgentBusinessTransactionUtil.isMarkedBackgroundByRule(tx)) {
				ctc.setBackgroundTask(true);
			}
		}
	}

	/**
	 * Copies the W3C trace context from the BT context when both exist, so a missing BT context or
	 * trace context leaves the current value unchanged.
	 */
	private void setCtcWithW3cTraceContext(ICurrentTransactionContext ctc) {
		IBTContext btContext = transactionMonitor.getBTContext();
		if (btContext != null) {
			TraceContext traceContext = btContext.getTraceContext();
			if (traceContext != null) {
				ctc.setTraceContext(traceContext);
			}
		}
	}


	/**
	 * Returns null whenever correlation is disabled in the monitor, so callers go straight to
	 * normal identification without looking at headers.
	 */
	private Boolean isContinuingTransactionOrIsDisabled(
			IMatchPointPayload matchPointPayLoad) {
		if(transactionMonitor.isTransactionCorrelationEnabled()) {
			boolean continuing = checkForContinuingTransactionInternal(matchPointPayLoad);
			if(continuing) { 
				logger.debugParams("Found a continuing transaction [{}]", getTransactionEntryPointType());
				return true;
			}
			
			// Checked only after no continuation was found: a request context that disabled
			// identification makes the caller stop with false.
			ICurrentRequestContext crc = transactionMonitor.getCurrentRequestContext();
			if(crc != null && crc.isTransactionIdentificationDisabled()) {
				logger.debug("In acceptAndIdentifyTransaction: transaction detection disabled, returning false");
				return false;
			}
		}
		return null;
	}

	/**
	 * With earlyExcludeFromCustom true the global exclude rules are applied before custom rules,
	 * returning null on a match; otherwise only the custom rules are evaluated.
	 */
	protected ResolvedTransaction resolveTransactionFromCustomMatch(
			IMatchPointPayload matchPointPayLoad, int transformationId,
			ITransactionMonitor transactionMonitor,
			IConfigHolder entryPointDelegate, boolean earlyExcludeFromCustom) {
		
		if (earlyExcludeFromCustom && this.isExcludedFromDiscovery(matchPointPayLoad, entryPointDelegate.getTransactionConfig())) {
			return null;		 
		}
	

		//resolve only custom rules
		ResolvedTransaction resolvedTransaction = identifyCustomBusinessTransaction(matchPointPayLoad,
								transformationId, transactionMonitor,
								entryPointDelegate);
		
		return resolvedTransaction;
	
	}
	
	/**
	 * Matcher used for both custom match rules and global exclude rules of this entry point type.
	 */
	protected abstract IMatchPointRuleMatcher getEntryPointRuleMatcher();

	
	/**
	 * Checks whether the current request continues an upstream transaction, either
	 * through a correlation header, in-process correlation info, or the
	 * subclass-specific check.
	 * 
	 * @param payload
	 * @return true if a continuing transaction was found and registered.
	 */
	private boolean checkForContinuingTransactionInternal(IMatchPointPayload payload) {
		// Precedence is fixed: the header wins over in-process continuation info, which wins over
		// the subclass hook, so only one source is ever processed per call.
		if(logger.isTraceEnabled()) {
			logger.trace("checking for continuing transaction: " + EnumHelper.getName(this.getBusinessTransactionType(), this.getBusinessTransactionType()));
		}
		
		IBTContext btContext = this.transactionMonitor.getBTContext();
        CorrelationHeaders correlationHeader = btContext.getCorrelationHeaders();
        
        TraceContext traceContext = btContext.getTraceContext();
        
        if (correlationHeader.getSingularityHeader() != null) {
            return processContinuingTransaction(correlationHeader,traceContext) ;
        } else {
			ITransactionContinuationInfo correlationInfo = btContext.getInProcessCorrelationInfo();
			if (correlationInfo != null) {
				//assume already parsed and being propagated in thread local
				return processContinuingTransaction(correlationInfo);
			} else {
				return checkForContinuingTransaction(payload, btContext);
			}
		}
	}
	
	public boolean isOpentelemetryTracingEnabled() {
		// False when no OpenTelemetry configuration was injected.
		return otelConfiguration != null? otelConfiguration.isTracingEnabled() : false;
	}
	
	/**
	 * Default hook finds no continuation; subclasses override it to recognise continuation from
	 * the payload itself, and it is reached only when no header or in-process info exists.
	 */
	protected boolean checkForContinuingTransaction(IMatchPointPayload payload,
			IBTContext btContext) {
		return false;
	}


	/**
	 * Checks the global discovery exclude rules against the payload.
	 * 
	 * @param matchPointPayload
	 * @param matchPointConfig
	 * @return true if an exclude rule matched.
	 */
	protected boolean isExcludedFromDiscovery(
			IMatchPointPayload matchPointPayload, TransactionMatchPointConfig matchPointConfig) {
		
		// A missing discovery config or a null exclude list means nothing is excluded.
		MatchPointDiscoveryConfig discoveryConfig = matchPointConfig.getDiscoveryConfig();
		
		if (discoveryConfig == null) {
			return false;
		}
		
		//check global exclusion rules
		if (discoveryConfig.getExcludes() != null) {
			for (ExcludeRule exclude : discoveryConfig.getExcludes()) {
				boolean isExcludeRule = true;
				// The exclude flag tells the matcher this is an exclude rule; the first rule whose
				// match type counts as a match ends the loop with true.
				TransactionMatchType matchType = this.getEntryPointRuleMatcher().matchPayLoad(matchPointPayload, exclude.getMatchPointRule(),exclude.getName(),isExcludeRule);
				
				if(TransactionMatchTypeHelper.matchRule(matchType)) {
	        		logger.debugParams("Matched Global Exclude: {}",exclude.getName());
					return true;
				}
			}
		}
		
		return false;
	}

	protected ResolvedTransaction identifyCustomBusinessTransaction(
			IMatchPointPayload matchPointPayload, int transformationId, ITransactionMonitor transactionMonitor, IConfigHolder entryPointDelegate)
	{
		// Non-transient, non-endpoint resolution over the configured custom definitions; the
		// config's enabled flag is passed through so the resolver can take it into account.
		boolean isTransient = false;
		boolean isServiceEndpoint = false;
		
		return TransactionResolver.resolveCustomTransaction(entryPointDelegate.getTransactionConfig().getCustomMatchPointDefinitionsAsArrayList(),matchPointPayload, getEntryPointRuleMatcher(),transformationId,transactionMonitor, isTransient, isServiceEndpoint,entryPointDelegate.getTransactionConfig().isEnabled());
	}

	
	protected ResolvedTransaction identifyTransientBusinessTransaction( IMatchPointPayload matchPointPayload, int transformationId, ITransactionMonitor transactionMonitor,	IConfigHolder entryPointDelegate) 
	{
		boolean isTransient = true;
		boolean isServiceEndpoint = false;
		
		return TransactionResolver.resolveCustomTransaction(entryPointDelegate.getTransactionConfig().getCustomMatchPointDefinitionsAsArrayList(),matchPointPayload, getEntryPointRuleMatcher(),transformationId,transactionMonitor,isTransient,isServiceEndpoint,entryPointDelegate.getTransactionConfig().isEnabled());
	}


	 private String getMatchedTransientTransactionName(
	 		ResolvedTransaction resolvedTransaction, IMatchPointPayload matchPointPayload,
			IConfigHolder configHolder, boolean isLiveMode, IBTContext btContext
	) 
	 {

		// Three cases follow: null means no custom rule matched, empty means only plain names
		// matched, non-empty means the first rule supplies the name.
		Set<CustomMatchPointDefinition> customMatchingTransactions = resolvedTransaction.getMatchingCustomRules();

		//if no custom transaction match, try discovery
		if (customMatchingTransactions == null) {
			// Live mode and transient mode each have their own deferred-identification flag; when
			// the one in effect is set, discovery is skipped and null is returned.
			boolean isTxDetectionDeferred = isLiveMode? btContext.isSetupForLiveModeBTIdentification() : btContext.isSetupForTransientBTIdentification();
			if (!isTxDetectionDeferred && isDiscoveryEnabled(configHolder)) {
				
				// Passing the early-check flag as earlyExcludeFromCustom means exclude rules are
				// rechecked here only when they were not checked at the start of
				// acceptAndIdentifyTransientBT.
				return discoverTransactionName(matchPointPayload, configHolder,
						TransactionMonitoringService.checkBTexcludeRulesEarly());
			}
			return null;
		}
		
		
		//an empty set of custom rules means only the matching names apply
		if(customMatchingTransactions.isEmpty()) {
			Set<String> matchingNames = resolvedTransaction.getMatchingNames();
			if(matchingNames != null && !matchingNames.isEmpty()) {
				// Only one name is returned; with several matching names the choice follows the
				// set's iteration order.
				return matchingNames.iterator().next();
			}
			return null;
		}
		
		CustomMatchPointDefinition matchPointDefinition = customMatchingTransactions.iterator().next();
		String name = matchPointDefinition.getBusinessTransactionName();
		
		// A custom rule's name is still dropped when the monitor excludes that name for the rule's
		// entry point type.
		if(!this.transactionMonitor.excludeBT(name, matchPointDefinition.getEntryPointTypeString())) {
			return name;
		}
		
		return null;
		
		
	}


	/**
	 * 
	 * @param resolvedTransaction
	 * @param matchPointPayload
	 * @param entryPointDelegate
	 * @param isPendingBT whether discovered transactions are reported as pending
	 * @return the identified transactions, or null if none
	 */
	private List<AgentBusinessTransaction> getMatchedNamesOrDiscoverTransaction(
			ResolvedTransaction resolvedTransaction, IMatchPointPayload matchPointPayload,
			IConfigHolder entryPointDelegate, boolean isPendingBT) 
	{
		// Returns null rather than an empty list when nothing is found; callers test for both.
		AgentBusinessTransaction agentBT = null;
		List<AgentBusinessTransaction> matchingTransactions = null;
		
		//if no custom transaction match, get a discovered name
		if (resolvedTransaction.getMatchingCustomRules() == null) {
			
			//skip discovery if the CRC is already set up for deferred identification
			ICurrentRequestContext crc = this.transactionMonitor.getCurrentRequestContext();
			// Discovery is skipped when the request context is already set up for identification,
			// leaving the result null.
			if(crc == null || !crc.isSetupForIdentification()) {
				// check if agent discovered transactions are enabled for this EP
				if (!isDiscoveryEnabled(entryPointDelegate)) {
					logger.traceParams(
							"{}: Only Custom Transactions are being monitored",
							getTransactionEntryPointType());
				} else {
					logger.trace("No Custom Transaction resolved, Getting name from enabled Global Naming Scheme");
	
					agentBT = discoverTransaction(matchPointPayload,
							entryPointDelegate, isPendingBT);
	
					if (agentBT != null) {
						if(matchingTransactions == null) {
							matchingTransactions = new ArrayList<AgentBusinessTransaction>();
						}
						
						matchingTransactions.add(agentBT);
					}
				}
			}

		} else {
    		// Every matched custom rule and every matching name is looked up or created, so one
    		// request can yield several transactions; a null naming config marks each as custom in
    		// getOrCreateTransaction.
    		for(CustomMatchPointDefinition def: resolvedTransaction.getMatchingCustomRules()) {
				logger.debugParams(" Matched Custom Transaction Name [{}]",
						def.getBusinessTransactionName());
	
	    		// The lockdown override comes from the resolved transaction as a whole, so it
	    		// applies equally to every rule and name.
	    		boolean isBtOverride = resolvedTransaction.isBtLockdownOverriden();
	    		agentBT =  getOrCreateTransaction(def.getBusinessTransactionName(), null, isPendingBT, isBtOverride);
	    		
	    		if(agentBT != null) {
	    			if(matchingTransactions == null) {
	    				matchingTransactions = new ArrayList<AgentBusinessTransaction>();
	    			}
	    			matchingTransactions.add(agentBT);
	    		}
			}

    		if(resolvedTransaction.getMatchingNames() != null) {
    			for(String defName: resolvedTransaction.getMatchingNames()) {
					logger.debugParams(" Matched Custom Transaction Name [{}]", defName);
			
			    	boolean isBtOverride = resolvedTransaction.isBtLockdownOverriden();
			    		agentBT =  getOrCreateTransaction(defName, null, isPendingBT, isBtOverride);
			    		
			    	if(agentBT != null) {
			    		if(matchingTransactions == null) {
			    			matchingTransactions = new ArrayList<AgentBusinessTransaction>();
			    		}
			    		matchingTransactions.add(agentBT);
		    		}
    			}
    		}
		}
		
		// Post-processing: any transaction that has no custom rule of its own inherits the matched
		// definition, except that a definition local to this agent clears the transaction's match
		// rule instead.
		if(matchingTransactions != null) {
			//if BT is not custom and the resolved transaction has a match point definition
			//then set the match point definition as the control rule for the BT
			for(AgentBusinessTransaction tx: matchingTransactions) {
				if(tx.getCustomMatchPointRule() == null && resolvedTransaction.getMatchedCustomMatchPointDefinition() != null) {
					CustomMatchPointDefinition def = resolvedTransaction.getMatchedCustomMatchPointDefinition();
					
					if(def.isLocalToAgent()) {
						tx.getMatchCriteria().setMatchRule(null);
						logger.debugParams("Setting match point rule null for transaction {}", tx);
						continue;
					}
					
					tx.setCustomMatchPointRule(def);
	
					if(logger.isDebugEnabled()) { 
						IMatchPointRule matchPointRule = def.getMatchPointRule();
						String matchingRuleId = matchPointRule == null? null : matchPointRule.getRuleId(); 
						if(matchingRuleId != null) {
							logger.debugParams("Setting rule id {} for Transaction {}",matchingRuleId , tx);
						}
					}
				}
	
			}
		}
		
		return matchingTransactions;
	}

	/**
	 * A missing discovery config counts as discovery disabled.
	 */
	protected boolean isDiscoveryEnabled(IConfigHolder configHolder) {
		MatchPointDiscoveryConfig discoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();
		
		return discoveryConfig == null? false : discoveryConfig.isEnabled();
		
	}


	public ITransactionMonitor getTransactionMonitor() {
		return transactionMonitor;
	}

	/**
	 * Discovered transactions carry the discovery naming config, which getOrCreateTransaction uses
	 * to treat them as non-custom; a null name or null discovery config yields null.
	 */
	protected AgentBusinessTransaction discoverTransaction(
			IMatchPointPayload matchPointPayload,
			IConfigHolder entryPointDelegate, boolean isPendingBT) 
	{
		boolean excludeBtEarly = TransactionMonitoringService.checkBTexcludeRulesEarly();
		
		String discoveredName = this.discoverTransactionName(matchPointPayload,entryPointDelegate,excludeBtEarly);
		
		MatchPointDiscoveryConfig config = entryPointDelegate.getTransactionConfig().getDiscoveryConfig();
		
		AgentBusinessTransaction agentBT = null;
		if(null != discoveredName && config != null) {
			agentBT = getOrCreateTransaction(discoveredName,config.getNamingConfig(),isPendingBT);
		}
		return agentBT;
		
	}

	/**
	 * earlyExcludeFromCustom true means exclusion was already checked by the caller, so it is not
	 * repeated; false means exclude rules are applied here first.
	 */
	protected String discoverTransactionName(IMatchPointPayload matchPointPayload,
			IConfigHolder configHolder, boolean earlyExcludeFromCustom) {
	
		if(!earlyExcludeFromCustom && this.isExcludedFromDiscovery(matchPointPayload,configHolder.getTransactionConfig())) {
			return null;
		}
		
		if(isDiscoveryEnabled(configHolder)) {
			String discoveredName = getNameFromConfiguredNamingScheme(matchPointPayload,configHolder);
			// The scheme's raw name is trimmed with the same rule getOrCreateTransaction applies,
			// so registry lookups use one form.
			discoveredName = BTNameUtils.trimBusinessTransactionName(discoveredName);
			return discoveredName;
		}
		return null;
	}
	
	protected String getNameFromConfiguredNamingScheme(
			IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
		MatchPointDiscoveryConfig matchPointDiscoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();
		
		if ( matchPointDiscoveryConfig == null ) {
			return null;
		}
		
		// The stored naming scheme is cast to INamingScheme; a null scheme or config yields null.
		INamingScheme namingScheme = (INamingScheme) matchPointDiscoveryConfig.getNamingScheme();
		
		if(namingScheme==null) {
			return null;
		}
		
		return namingScheme.getName(matchPointPayload, matchPointDiscoveryConfig.getNamingSchemeProperties());
	}

	@Override
	public String getNameFromConfiguredNamingScheme(
			IMatchPointPayload matchPointPayload,
			DiscoveryNamingConfig discoveryConfig,
			IEntryPointDelegate entryPointDelegate,
			boolean btExcludeEarly) {
		
		// The scheme is parsed from its type through the delegate's parser, unlike the protected
		// overload that uses the already-built scheme from the config.
		INamingSchemeParser namingSchemeParser = entryPointDelegate.getNamingSchemeParser();
		
		INamingScheme namingScheme = namingSchemeParser.parseNamingScheme(discoveryConfig.getNamingSchemeType());
		
		Map<String, String> namingSchemeProperties = null;
		
		if(namingScheme!=null) {
			if(discoveryConfig.getProperties()!=null) {
				namingSchemeProperties = NameValuePair.convertNameValuePairsToMap(discoveryConfig.getProperties());
			}
			
			// The scheme always receives a map: an empty one when the config carries no
			// properties.
			if(namingSchemeProperties == null) {
				namingSchemeProperties = new HashMap<String, String>();
			}
			
			
			String name= null;

			
			name=namingScheme.getName(matchPointPayload, namingSchemeProperties);
			
			return name;
		}
		
		return null;
	}

	@Override
	public AgentBusinessTransaction getOrCreateTransaction(String name,
			DiscoveryNamingConfig namingConfig, boolean isPendingBT) {		
		// Convenience form that never overrides BT lockdown.
		return getOrCreateTransaction(name, namingConfig, isPendingBT, false);
	}

	/**
	 * Order of checks: existing registration first (so known transactions survive limits and
	 * lockdown), then exclusion, then limit or lockdown, then custom reporting, then a second
	 * lockdown check, then pending or normal discovery reporting.
	 */
	@Override
	public AgentBusinessTransaction getOrCreateTransaction(String name,
			DiscoveryNamingConfig namingConfig, boolean isPendingBT, boolean isOverridingBtLockdown) {

		// Trimming happens before lookup so the registered key and the lookup key match.
		String btname = BTNameUtils.trimBusinessTransactionName(name);
	
		String transactionType = this.getTransactionEntryPointType();
		
		IBusinessTransactionRegistry btRegistry = transactionMonitor.getTransactionRegistry();

		// if the transaction already exists simply return it. This will be best case for existing transactions
		AgentBusinessTransaction agentBT = btRegistry.getRegisteredTransaction(btname, transactionType, namingConfig);
		if(agentBT != null) {
			return agentBT;
		}
		
		// should we disable the transaction
		if (transactionMonitor.excludeBT(btname, transactionType)){
			logger.debugParams("excluding business transaction [{}] for type[{}}]", btname, transactionType);
			return null;
		}
		
		// A null naming config marks a custom transaction; discovered ones always arrive with the
		// discovery config.
		boolean isCustomBT = namingConfig == null;
		
		
		// check if limit reached
		boolean limitReached = btRegistry.isTransactionLimitReached();
		
		IBTLogger btLogger = transactionMonitor.getBtLogger();
		
		// The override only skips the lockdown half of this test; a reached limit always
		// overflows, whatever the override.
		if (limitReached || (transactionMonitor.isBTLockdownInEffect() && !isOverridingBtLockdown)) {
			// log overflow transaction
			return caseForLimitReachOrLockdownInEffect(isPendingBT, btname,
					limitReached, btRegistry, btLogger, transactionType,
					isCustomBT);
		}
		
		// custom BTs are reported without a further lockdown check
		if(isCustomBT) {
			agentBT = btRegistry.reportCustomTransaction(btname,
					transactionType, this.getBusinessTransactionType(),TransactionMonitoringService.getComponentID());
			btLogger.logBtIdentified(btname, transactionType,isCustomBT);
			return agentBT;
		}

		// Reached only by discovered BTs that passed the first test through the override: with
		// lockdown on, override true and a non-null naming config, the first check is skipped but
		// this one overflows, so the override helps custom BTs only.
		if (transactionMonitor.isBTLockdownInEffect()) {
			// log overflow transaction
			return caseForLimitReachOrLockdownInEffect(isPendingBT, btname,
					limitReached, btRegistry, btLogger, transactionType,
					isCustomBT);
		}

		// Pending discovery is reported separately from normal discovery; the registry later
		// validates or filters pending entries.
		if (isPendingBT) {
			agentBT = btRegistry.reportPendingDiscoveredTransaction(btname,namingConfig, transactionType, this.getBusinessTransactionType(),TransactionMonitoringService.getComponentID());
			btLogger.logBtIdentified(btname, transactionType,isCustomBT);
			return agentBT;
		}

		agentBT = btRegistry.reportDiscoveredTransaction(btname, namingConfig, transactionType, this.getBusinessTransactionType(), TransactionMonitoringService.getComponentID());
		btLogger.logBtIdentified(btname, transactionType,isCustomBT);
		return agentBT;
	}

	private AgentBusinessTransaction caseForLimitReachOrLockdownInEffect(
			boolean isPendingBT, String btname, boolean limitReached,
			IBusinessTransactionRegistry btRegistry, IBTLogger btLogger,
			String transactionType, boolean isCustomBT) {
		// Both the limit and lockdown cases share this path; limitReached only changes the log
		// text and the dropped-BT record.
		AgentBusinessTransaction agentBT;
		logLimitReachOrLockdownInEffect(btname, limitReached, btRegistry);
		
		btLogger.logDroppedBT(btname, transactionType, isCustomBT, limitReached);
		agentBT = btRegistry.reportOverflowBT(btname, isPendingBT, this.getBusinessTransactionType());
		// make sure we dont instrument anything else on this thread
		if (agentBT == null) {
			transactionMonitor.disableDownstreamTransactionDetection();
		}
		return agentBT;
	}

	private static void logLimitReachOrLockdownInEffect(String btname,
			boolean limitReached, IBusinessTransactionRegistry btRegistry) {
		// Nothing is logged unless debug is on, so the registry's limit is not read otherwise.
		if (logger.isDebugEnabled()) {
			logger.debug("Dropping Transaction ["+btname+"]");
			if (limitReached) {
				logger.debug("Maximum Transaction limit of ["+btRegistry.getTransactionLimit()+"] reached,  no more transactions will be identified.");
			} else {
				logger.debug("BT Lockdown is in effect no more transactions will be identified.");
			}
		}
	}

	@Override
	public boolean processContinuingTransaction(ITransactionContinuationInfo correlationInfo) {
		final boolean CONTINUING_TRANSACTION = true;
		final boolean NOT_A_CONTINUING_TRANSACTION = false;

		// Null info means no continuation; the checks after it run in order, and the first failing
		// one ends the call with false.
		if (correlationInfo == null) {
			return NOT_A_CONTINUING_TRANSACTION;
		}
		logger.debugParams("Correlation header info read guid [{}] correlationInfo [{}]",
				correlationInfo.getRequestGuid(), correlationInfo);
	
		if(transactionCorrelationIsDisabledInCRC()) return NOT_A_CONTINUING_TRANSACTION;
		if(downstreamTxDetectionIsDisabled(correlationInfo)) return NOT_A_CONTINUING_TRANSACTION;


		// The upstream BT id becomes the only registered id; unregistered names, types and match
		// criteria are passed empty below because in-process info has none.
		List<String> registeredIDs = new ArrayList<String>(1);
		registeredIDs.add(String.valueOf(correlationInfo.getBtID()));
		
		// check the callerchain length.
		// checking here so we can stop further processing of the transaction
		if (isCallerChainTooLong(correlationInfo.getCallerChain())) {
			logger.debugParams("Stopping correlation here. Component chaining exceeds metric length limit {}", CollectionHelper.collectionToString(correlationInfo.getCallerChain()));
			return NOT_A_CONTINUING_TRANSACTION;
		}
		
		// all around sanity check before we go any further
		if (transactionMonitor.isDownstreamTransactionDetectionDisabled() || !transactionMonitor.getConfigChannel().isRegisteredAndAgentEnabled()) {
			transactionMonitor.disableDownstreamTransactionDetection();
			return NOT_A_CONTINUING_TRANSACTION;
		}
		
		ICurrentTransactionContext context;
		// Identification contexts become child segments of the existing transaction and are
		// attached to the new context; other info types start a continuing transaction from the BT
		// id and caller chain.
		if(correlationInfo instanceof TransactionIdentificationContext) {
			TransactionIdentificationContext tic = (TransactionIdentificationContext) correlationInfo;
			context = transactionMonitor.addChildSegmentToMonitor(tic);
			if(context == null) {
				return NOT_A_CONTINUING_TRANSACTION;
			}
			context.setTransactionIdentificationContext(tic);
		} else {
			context = transactionMonitor
					.addContinuingTransactionToMonitor(
							AgentCollectionHelper.<String> emptyList(),
							AgentCollectionHelper.<String> emptyList(),
							AgentCollectionHelper.<String> emptyList(),
							AgentCollectionHelper.<String> emptyList(),
							AgentCollectionHelper.<String> emptyList(),
							registeredIDs, getBusinessTransactionType(),
							correlationInfo.getCallerChain());
			if (context == null) {
				return NOT_A_CONTINUING_TRANSACTION;
			}
		}

		boolean snapshotEnabled = correlationInfo.isSnapshotEnabled();

		context.setRequestGuid(correlationInfo.getRequestGuid());
        
		// carry over the async and ETE latency timestamps from the upstream context
		TransactionIdentificationContext upstreamTic = correlationInfo instanceof TransactionIdentificationContext ? (TransactionIdentificationContext) correlationInfo : null;
		TransactionIdentificationContext currentTic = context.getTransactionIdentificationContext();
	
		if(currentTic != null && upstreamTic != null) {
			AsyncTimestamp asyncTimestamp = upstreamTic.getAsyncTimestamp();
			if(asyncTimestamp != null) {
				currentTic.setAsyncTimestamp(asyncTimestamp);
			}
			
			ETELatencyTimestamp eteLatencyTimestamp = upstreamTic.getETELatencyTimestamp();
			if(eteLatencyTimestamp != null) {
				currentTic.setETELatencyTimestamp(eteLatencyTimestamp);
			}			
		}

		// Sequence string, skew-adjusted start, snapshot and dev-mode flags, segment counter and
		// trace context are all taken from the upstream info before the context is published.
		context.setCorrelatedSequenceString(correlationInfo.generateChildSegmentSnapshotSequenceString());        

		context.setSkewAdjustedBeginTimestamp(correlationInfo.getSkewAdjustedOriginTimeStamp());
		
		context.setSnapshotEnabled(correlationInfo.isSnapshotEnabled());
		
		context.setDevModeEnabled(correlationInfo.isDevModeEnabled());
		
		context.setInProcessSegmentsCounter(correlationInfo.getAsyncSegmentCounter());

		context.setTraceContext(correlationInfo.getTraceContext());

		// Registered as in-flight last, once every field is set.
		transactionMonitor.addToInflightTransactions(context);

		if (logger.isDebugEnabled())
		{
			logger.debug("Continuing transaction Caller Chain read -"+ComponentLinkHelper.convertToString(correlationInfo.getCallerChain()));
			logger.debug("Request GUID read ["+correlationInfo.getRequestGuid()+"]");
			logger.debug("Snapshot enabled for continuing transaction ["+snapshotEnabled+"]");
		}

		return CONTINUING_TRANSACTION;
	}

	private boolean downstreamTxDetectionIsDisabled(
			ITransactionContinuationInfo correlationInfo) {
		// Disabling for the current request, not just returning false, makes later entry points on
		// the same request skip identification too.
		if(correlationInfo.isDisableDownStreamTxDetection()){
			logger.debug("Not correlating transaction, disabled from the originating tier, setting request context");
			transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(), getBusinessTransactionType());
		    return true;
		}		
		return false;
	}


    /**
     * Empty values give the default; otherwise Boolean.parseBoolean decides, so "TRUE" gives true
     * and "yes" gives false rather than the default.
     */
    private static boolean safeParseBooleanHeader(String headerName, String value, boolean defaultBool, IADLogger logger) {
        
        if (StringOperations.isEmpty(value)) {
                return defaultBool;
        }
        
        try {
            return Boolean.parseBoolean(value);
            
        } catch (Exception e) {
            logger.warn("Bad non-boolean value for " + headerName + " header = " + value);
            return defaultBool;
        }
    }
	
	@Override
	public boolean processContinuingTransaction(CorrelationHeaders correlationHeaders, TraceContext traceContext) {
		final boolean CONTINUING_TRANSACTION = true;
		final boolean NOT_A_CONTINUING_TRANSACTION = false;
        String singularityHeader = correlationHeaders.getSingularityHeader();
        logger.debugParams("Processing continuing header read [{}] for Acceptor: {}",singularityHeader,EnumHelper.getName(this.getBusinessTransactionType(), this.getBusinessTransactionType()));
        
        // Called with the header already known to be present, but an empty value still ends
        // correlation.
        if (StringOperations.isEmpty(singularityHeader)) {
            return NOT_A_CONTINUING_TRANSACTION;
        }

        IConfigurationChannel configChannel = transactionMonitor.getConfigChannel();
        
    	if(transactionCorrelationIsDisabledInCRC()) return NOT_A_CONTINUING_TRANSACTION;

    	// The raw header string is parsed once; every field below is read from this object by key.
    	CorrelationHeader corHeader = new CorrelationHeader(singularityHeader);
		if(correlationShouldBeDisabled(corHeader)) return NOT_A_CONTINUING_TRANSACTION;
			
        //Now, deal with federated or cross-account or synchronous cross-app correlation stuff.
        //if the upstream transaction is not from this account, stop correlation.
        //Instead, handle possible federation scenario ...
        String upstreamAcctGuid = corHeader.getHeader("acctguid");
        String upstreamAppId = corHeader.getHeader("appId");
        String localAppId = transactionMonitor.getConfigChannel().getApplicationID();
        
        String registeredIDHeader = corHeader.getHeader("btid");
        // The btid entry may list several comma-separated ids; all are passed as registered ids.
        List<String> registeredIDs = parseHeader(registeredIDHeader);

        // fill the caller chain from the header
        List<ComponentLink> componentLinks = readCallerChain(corHeader);
        boolean linkReplaced = false;
		// With backend response decoration on, a last link pointing to another numeric component
		// is rewritten to point here; the result is stored on the context as the
		// component-id-corrected flag.
		if (this.transactionMonitor.isBackendResponseDecorationEnabled()) {
			linkReplaced = replaceLastLoadBalancedLink(componentLinks);
		}
        
        boolean doNotResolve = StringOperations.safeParseBoolean(corHeader.getHeader("donotresolve"),false);
        
        // A non-empty upstream account GUID different from ours is never continued; federation
        // handling may still record breadcrumbs or force backend re-resolution.
        if (StringOperations.isNotEmpty(upstreamAcctGuid) && ! StringOperations.eqOrNull(upstreamAcctGuid, configChannel.getAccountGUID())) {
            handleFederationScenarios(corHeader, componentLinks, doNotResolve);
            return NOT_A_CONTINUING_TRANSACTION;
        }
        
        // A missing appId is logged as an error but processing goes on; the cross-app checks then
        // compare against null.
        if (StringOperations.isEmpty(upstreamAppId)) {
        	logger.error("App Id in correlation header is not set, header '" + singularityHeader + "'");
        }
        
        // Same-application headers whose last link targets another application stop here, after
        // optional backend re-resolution.
        if (isWrongCrossAppSent(componentLinks, corHeader, doNotResolve, localAppId, upstreamAppId)) {
        	return NOT_A_CONTINUING_TRANSACTION;
        }
        
        // Any differing application id ends correlation, whether or not cross-app correlation
        // support is on; the helper only decides what is recorded first.
        boolean isCrossApp = handleCrossApp(configChannel, corHeader, upstreamAcctGuid, upstreamAppId, localAppId, componentLinks, doNotResolve);
        if (isCrossApp) {
        	return NOT_A_CONTINUING_TRANSACTION;
        }
        
        String transactionNameHeader = corHeader.getHeader("btname");

        // bttypestr is preferred; the older bttype entry is read only when it is empty.
        String entryPointTypeHeader = corHeader.getHeader("bttypestr");
        if (StringOperations.isEmpty(entryPointTypeHeader)) {
        	// fall back to the older header
        	entryPointTypeHeader = corHeader.getHeader("bttype");
        }

        String btOriginatingComponentHeader = corHeader.getHeader("btcomp");
        String btMatchCriteriaTypeHeader    = corHeader.getHeader("mctype");
        String btMatchCriteriaValueHeader   = corHeader.getHeader("mcvalue");

        String originNodeId = corHeader.getHeader("nodeid");

        // These lists are read position by position by addContinuingTransactionToMonitor, so a
        // name, its entry type, component and match criteria share one index.
        List<String> unregisteredNames                  = parseHeader(transactionNameHeader);
        List<String> entryPointTypes                    = parseHeader(entryPointTypeHeader );
        List<String> compList                           = parseHeader(btOriginatingComponentHeader);
        List<String> matchCriteriaTypeList              = parseHeader(btMatchCriteriaTypeHeader);
        List<String> matchCriteriaValueList             = parseHeader(btMatchCriteriaValueHeader);

        String inProcThreadAddId = corHeader.getHeader("tcip");
        // A non-empty tcip entry marks in-process correlation, which allows an empty caller chain
        // and skips backend self-resolution.
        boolean inProcess = !StringOperations.isEmpty(inProcThreadAddId);
        
        if (isCorrelationHeaderNotWellFormed(singularityHeader, componentLinks,
				inProcess)) {
        	return NOT_A_CONTINUING_TRANSACTION;
		}

        // Correlation stops when the monitor decides this node will be moved to a new tier based
        // on the chain and the origin node id.
        if (transactionMonitor.willReassignSelfServiceNodeToNewTier(componentLinks, originNodeId)) {
        	return NOT_A_CONTINUING_TRANSACTION;
		}
        
        if (!doNotResolve && !inProcess) {
            // Now try to resolve unresolved stuff
			transactionMonitor.handleBackendSelfResolution(componentLinks);
        }
        
		// When decoration is off and the header names an unresolved exit the monitor wants
		// re-resolved, the request is disabled so the wrong tier does not continue the
		// transaction.
		if (forcedBackednReResolution(corHeader, componentLinks)) {
			logger.debugParams("Stopping correlation here. Exit id does not correspond to the correct component {}", CollectionHelper.collectionToString(componentLinks));
			transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(), this.getBusinessTransactionType());
			
			return NOT_A_CONTINUING_TRANSACTION;
		}

		
		// check the callerchain length.
		// checking here so we can stop further processing of the transaction
		if (isCallerChainTooLong(componentLinks)) {
			logger.debugParams("Stopping correlation here. Component chaining exceeds metric length limit {}", CollectionHelper.collectionToString(componentLinks));
			return NOT_A_CONTINUING_TRANSACTION;
		}

		if (inProcess) {
			updateCallerChainWithInProcessThreadChain(componentLinks,
					inProcThreadAddId);
		}
		
		// all around sanity check before we go any further
		if (transactionMonitor.isDownstreamTransactionDetectionDisabled() || !transactionMonitor.getConfigChannel().isRegisteredAndAgentEnabled()) {
			transactionMonitor.disableDownstreamTransactionDetection();
			return NOT_A_CONTINUING_TRANSACTION;
		}
		
		ICurrentTransactionContext context = transactionMonitor
				.addContinuingTransactionToMonitor(
						unregisteredNames,
						entryPointTypes, compList,
						matchCriteriaTypeList, matchCriteriaValueList,
						registeredIDs, getBusinessTransactionType(),
						componentLinks
				);
		
		// A null context from the monitor means the continuation was refused; nothing else is set
		// or registered.
		if (context == null) {
			return NOT_A_CONTINUING_TRANSACTION;
		}
		
		context.setDoNotResolve(doNotResolve);
		context.setComponentIdCorrected(linkReplaced);


        String async2 = corHeader.getHeader("async");
        // The async flag is set only when the header carries it; an absent entry leaves the
        // context's default.
        if (async2 != null) {
        	context.setIsAsync2ContinuingTransaction(StringOperations.safeParseBoolean(async2, false));
        }
        
		String requestGUID = corHeader.getHeader("guid");
		
		
		String snapEnableHeader = corHeader.getHeader("snapenable");
		boolean snapshotEnabled = safeParseBooleanHeader("snapenable", snapEnableHeader, false, logger);
		
		String devModeEnableHeader = corHeader.getHeader("devmodeenabled");
		boolean devModeEnabled = safeParseBooleanHeader("devmodeenabled", devModeEnableHeader, false, logger);
		
		String skewAdjustedBeginTimeStamp = corHeader.getHeader("ts");
		
		
		// A missing ts entry leaves the context's begin timestamp as it is.
		if(skewAdjustedBeginTimeStamp != null) {
			context.setSkewAdjustedBeginTimestamp(skewAdjustedBeginTimeStamp);
		}
		
		context.setRequestGuid(requestGUID);
		
		String snapshotSequenceIdentifier = corHeader.getHeader("exitguid");
		// The upstream exit GUID becomes the snapshot sequence string, and the raw header is kept
		// on the context as received.
		context.setCorrelatedSequenceString(snapshotSequenceIdentifier);
		
		
		context.setCorrelationHeader(singularityHeader);
		
		context.setTraceContext(traceContext);
		
		
		// The transaction id manager registration by request GUID is used only by the older async
		// correlation scheme.
		if(!useNewAsyncCorrelation()) {		
			TransactionMonitoringService.getTransactionIdManager().registerTransaction(context,requestGUID);
		}
		
		logger.debugParams("Origin timestamp header {}",corHeader.getHeader("ts"));
		if (logger.isDebugEnabled()) {
			logger.debug("Found Continuing transaction ["+transactionNameHeader+"-"+registeredIDHeader+"]");
			logger.debug("Continuing transaction Caller Chain read -"+ComponentLinkHelper.convertToString(componentLinks));
			logger.debug("Request GUID read ["+requestGUID+"]");
			logger.debug("Snapshot enabled for continuing transaction ["+snapshotEnabled+"]");
		}
		// Snapshot and dev-mode flags are only ever set to true here; a false header never clears
		// a value already on the context.
		if (snapshotEnabled) {
			context.setSnapshotEnabled(true);
		}
        
		if(devModeEnabled){
			context.setDevModeEnabled(true);
		}

		// Published as in-flight only after every field is set, mirroring the in-process variant.
		transactionMonitor.addToInflightTransactions(context);
		
        return CONTINUING_TRANSACTION;
	}

	// A header without component links is only valid for in-process correlation.
	private boolean isCorrelationHeaderNotWellFormed(
			String singularityHeader, List<ComponentLink> componentLinks, boolean inProcess) {
		// For example a header with no cidfrom or cidto entries and no tcip produces an empty
		// chain, so detection is disabled for the whole request.
		if (componentLinks.isEmpty() && !inProcess) {
			logger.info("\nCorrelation header not well formed, disabling transaction detection on current thread ["+ singularityHeader+"]\n");
		
			transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(), getBusinessTransactionType());
		
			return true;
		}
		return false;
	}




	private boolean handleCrossApp(IConfigurationChannel configChannel, CorrelationHeader corHeader,
			String upstreamAcctGuid, String upstreamAppId, String localAppId, List<ComponentLink> componentLinks,
			boolean doNotResolve) {
		// A null local application id never counts as cross-app; any other mismatch with the
		// upstream id returns true below, even when support is off and nothing is recorded.
		if (localAppId != null && ! StringOperations.eqOrNull(upstreamAppId, localAppId)) {
			logger.debugParams("Cross-App detected. Local App '{}', Remote App '{}'", localAppId, upstreamAppId);
			if (upstreamAcctGuid != null && TransactionMonitoringService.isSupportCrossAppCorrelation()) {
				// The breadcrumb and re-resolution both use the last link, the hop that reached
				// this tier.
				if (!componentLinks.isEmpty()) {
					ComponentLink lastLink = componentLinks.get(componentLinks.size()-1);
					
					String cidTo = lastLink.getToComponentID();
					String applidTo = null;
					// A target id beginning with "A" carries the application id after that prefix,
					// and the component id is then treated as unknown.
					if (cidTo.startsWith("A")) {
						applidTo = cidTo.substring("A".length());
						cidTo = null;
					}

					reportDownstreamCACCall(CrossAppBreadCrumb.CrossAppCorrelationType.INTER_ACCOUNT, upstreamAcctGuid,
							upstreamAppId, null, lastLink, corHeader,
							transactionMonitor, configChannel, doNotResolve);
					
					forcedBackendReResolutionForApplicationIfNeeded(lastLink, corHeader, doNotResolve, cidTo, applidTo, localAppId);				
				}
				// Flags are copied onto the breadcrumb only if one exists, which
				// reportDownstreamCACCall may have just created or an earlier call left in place.
				IBTContext btContext = transactionMonitor.getBTContext();
				CrossAppBreadCrumb crumb = btContext.getCrossAppBreadCrumb();
				if (crumb != null) {
					setCrossAppFlags(corHeader, upstreamAppId, crumb);
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Re-resolution is attempted only for synchronous calls: message-based and custom async
	 * messaging exits, or a header that says donotresolve, are left alone.
	 */
	private void forcedBackendReResolutionForApplicationIfNeeded(
			ComponentLink lastLink, CorrelationHeader corHeader,
			boolean doNotResolve, String cidTo, String applidTo, String localAppId) {
		TransactionExitPointType lastExitType = lastLink.getExitPointType();
		boolean shouldNotResolve = isMessageBased(lastExitType) || AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType());
		if(!doNotResolve && !shouldNotResolve) {
			String unresolvedExitId = corHeader.getHeader("unresolvedexitid");
			// Needs an unresolved exit id plus either a target still marked unresolved or a target
			// application other than ours.
			if (unresolvedExitId != null &&
				(StringOperations.safeContains(cidTo, "{[UNRESOLVED][") ||
				  !StringOperations.eqOrNull(applidTo, localAppId))) {
				ADLong adlUnresolvedExitId = new ADLong(Long.parseLong(unresolvedExitId));
				// May have already reported this incorrect header
				if (!this.exitCallRegistry.isAlreadyPendingSelfBackendResolution(adlUnresolvedExitId)) {
					if (this.exitCallRegistry.isOkayToResolveBackend(adlUnresolvedExitId)) {
						logger.info(String.format("Resolving cross-app correlation header.  cidTo = %s.  applidTo = %s. " +
								"localAppId = %s. unresolvedExitId = %s.", cidTo, applidTo, localAppId, adlUnresolvedExitId));
						this.exitCallRegistry.reportSelfAsBackendTargetForced(adlUnresolvedExitId.get());
						this.exitCallRegistry.markExitResolveAttempt(adlUnresolvedExitId);						
					}
				}
			}
			
		}		
	}

	/**
	 * If the correlation header was not for the correct tier.
	 * 
	 */
	private boolean forcedBackednReResolution(CorrelationHeader corHeader,
			List<ComponentLink> componentLinks) {
        // Re-resolution is only forced when backend response decoration is off; with it on, the
        // last link was already rewritten instead.
        if(!this.transactionMonitor.isBackendResponseDecorationEnabled() && isUnResolvedExitId(corHeader)) {
        	return true;
        }
		return false;
	}

	private boolean correlationShouldBeDisabled(CorrelationHeader corHeader) {
		// A true answer also disables detection for the whole current request, so later entry
		// points skip it.
		boolean disableTxDetectHeaderParsed = this.headerReader.shouldDisableCorrelation(corHeader);
        if (disableTxDetectHeaderParsed) {
             logger.debug("Not correlating transaction, disabled from the originating tier, setting request context");
             transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(), getBusinessTransactionType());
             return true;
        }
		return false;
	}
	
	private boolean transactionCorrelationIsDisabledInCRC() {
		// The request context is fetched twice; a null context counts as not disabled.
		if(this.transactionMonitor.getCurrentRequestContext() != null &&
				this.transactionMonitor.getCurrentRequestContext().isTransactionIdentificationDisabled()){
             logger.debug("Transaction, disabled from the originating tier set in request context");
             return true;                                    
		}
		return false;
	}
	
	/**
	 * Handle Federated correlation scenario
	 * @param corHeader
	 * @param componentLinks
	 * @param doNotResolve 
	 */
	private void handleFederationScenarios(CorrelationHeader corHeader,
			List<ComponentLink> componentLinks, boolean doNotResolve) {
        
        IConfigurationChannel configChannel = transactionMonitor.getConfigChannel();
        String upstreamAcctGuid = corHeader.getHeader("acctguid");
        String configAcctGUID = configChannel.getAccountGUID();
        String upstreamAppId = corHeader.getHeader("appId");
        String upstreamCtrlGuid = corHeader.getHeader("ctrlguid");
        
        // see if the upstream caller is a federation friend whose external entities are all registered
        boolean isFederatedFriend = false;
        RegisteredMetadata externalComponentMetadata = null;
        RegisteredMetadata externalApplicationMetadata = null;
        RegisteredMetadata externalAccountMetadata = null;
        // Each lookup schedules registration when the metadata is missing, so an early request is
        // refused while a later one, after registration completes, can pass.
        if (transactionMonitor.isFederationFriend(upstreamAcctGuid)) {
        	FederationMetadataRegistry registry = this.metadataRegistrationDelegate.getMetadataRegistry();
        	
        	List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
        	// With no cidfrom entries the component metadata stays null, so the caller cannot
        	// count as a friend.
        	String fromComponent = "";
        	if (!fromComponentIDs.isEmpty()) {
	        	fromComponent = fromComponentIDs.get(fromComponentIDs.size()-1);

	        	UnregisteredMetadataKey externalComponentMetadataKey;
				externalComponentMetadataKey = new UnregisteredMetadataKey(upstreamAcctGuid, fromComponent, EntityType.FEDERATED_COMPONENT);
				externalComponentMetadata = registry.getRegisteredMetadataOrScheduleForRegistrationIfNotFound(externalComponentMetadataKey);
        	}
        	UnregisteredMetadataKey externalApplicationMetadataKey = new UnregisteredMetadataKey(upstreamAcctGuid, upstreamAppId, EntityType.FEDERATED_APPLICATION);
        	UnregisteredMetadataKey externalAccountMetadataKey = new UnregisteredMetadataKey(upstreamAcctGuid, upstreamAcctGuid, EntityType.FEDERATED_ACCOUNT);
        	
        	externalAccountMetadata = registry.getRegisteredMetadataOrScheduleForRegistrationIfNotFound(externalAccountMetadataKey);
			externalApplicationMetadata = registry.getRegisteredMetadataOrScheduleForRegistrationIfNotFound(externalApplicationMetadataKey);
			
			isFederatedFriend = externalComponentMetadata != null && externalApplicationMetadata != null && externalAccountMetadata != null;
			

            if (!isFederatedFriend && logger.isDebugEnabled()) {
            	logger.debug("Discovered federated upstream transaction - Ignoring it untill all external  entites are discovered - "
            			+  " Federated Account Id: " + upstreamAcctGuid
            			+  " Federated Application Id: " + upstreamAppId
            			+  " mapped Id: " + ( externalApplicationMetadata == null? "NULL" : Long.toString(externalApplicationMetadata.getRegisteredId()))
            			+  " Federated Component Id: " + fromComponent
            			+  " mapped Id: " + ( externalComponentMetadata == null? "NULL" : Long.toString(externalComponentMetadata.getRegisteredId()))
            			);
			}
		}
        
		// For non-friends correlation just stops; a warning event goes out only for a controller
		// GUID not yet in the shared set.
		if (!isFederatedFriend) {            			
        	boolean sendEvent = !setOfForeignAcctGUIDs.contains(upstreamCtrlGuid);
        	if (sendEvent) {
        		sendIncorrectAccountGUIDEvent(upstreamCtrlGuid, 
                        String.format("Not correlating transaction, account ids do not match. Local account Id %s  Remote account Id %s", configChannel.getAccountGUID(), upstreamAcctGuid));
                logger.debugParams("Not correlating tx, controller ids mismatch. Local {}  Remote {}", configChannel.getControllerGUID(), upstreamCtrlGuid);
            }
			logger.traceParams("Not correlating tx, account ids mismatch. Local: {}  Remote: {}", configAcctGUID, upstreamAcctGuid);			
            return;
        }
       
       
        String localAppId = transactionMonitor.getConfigChannel().getApplicationID();        
       
        if (isFederatedFriend) {
			// Local identity for federated targets is "accountGUID:applicationID"; a target id
			// starting with "Ex" carries such a pair after the prefix.
			String localAppAccountIdPair = configAcctGUID + ":" + localAppId;
			if (!componentLinks.isEmpty()) {
				ComponentLink lastLink = componentLinks.get(componentLinks.size()-1);
				
				String cidTo = lastLink.getToComponentID();
				String appAccountIdPairTo = null;
				if (cidTo.startsWith("Ex")) {
					appAccountIdPairTo = cidTo.substring("Ex".length());
					cidTo = null;	
				}
				
				
				TransactionExitPointType lastExitType = lastLink.getExitPointType();
				boolean shouldNotResolve = isMessageBased(lastExitType) ||
									       AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType());
				// When a synchronous call reached this tier through the wrong or unresolved
				// target, this tier reports itself as the federated backend and returns without
				// recording a breadcrumb.
				if (!doNotResolve && !shouldNotResolve) {
		            String unresolvedExitId = corHeader.getHeader("unresolvedexitid");
					if (unresolvedExitId != null && (StringOperations.safeContains(cidTo, "{[UNRESOLVED][") ||
							  !StringOperations.eqOrNull(appAccountIdPairTo, localAppAccountIdPair))) {
						ADLong unresolvedExitIdAdLong = new ADLong(Long.parseLong(unresolvedExitId));
						if (!this.exitCallRegistry.isAlreadyPendingSelfFederatedBackendResolution(unresolvedExitIdAdLong, upstreamAcctGuid, upstreamAppId)) {
							logger.info(String.format("Resolving Federated cross-app correlation header.  cidTo = %s.  applidTo = %s. " +
									"localAppId = %s. unresolvedExitId = %s.", cidTo, appAccountIdPairTo, localAppAccountIdPair, unresolvedExitIdAdLong));
							this.exitCallRegistry.reportSelfAsFederatedBackendTargetForced(unresolvedExitIdAdLong.get(), upstreamAcctGuid, upstreamAppId);
						}
						return;
					}
				}

				// Federated breadcrumbs use the locally registered ids of the remote application
				// and component, not the raw ids from the header.
				reportDownstreamCACCall(CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED, upstreamAcctGuid, 
						Long.toString(externalApplicationMetadata.getRegisteredId()), Long.toString(externalComponentMetadata.getRegisteredId()), lastLink, corHeader,
						transactionMonitor, configChannel, doNotResolve);
			}
			
			IBTContext btContext = transactionMonitor.getBTContext();
			CrossAppBreadCrumb crumb = btContext.getCrossAppBreadCrumb();
			if (crumb != null) {
				setCrossAppFlags(corHeader, upstreamAppId, crumb);
			}
		}
	}


	private void setCrossAppFlags(CorrelationHeader corHeader, String upstreamAppId,
			CrossAppBreadCrumb crumb) {
		// parentGUID points from downstream BT to upstream request
		String reqGUID = corHeader.getHeader("guid");
		if (reqGUID != null) {
			crumb.setParentTranGUID(reqGUID);
			logger.debugParams("Using GUID {} as parent for new BT which originated from app {}", reqGUID, upstreamAppId);
		}
		String exitGUID = corHeader.getHeader("exitguid");
		if (exitGUID != null) {
			crumb.setParentExitGUID(exitGUID);
			logger.debugParams("Using Exit GUID {} or new BT which originated from app {}", exitGUID, upstreamAppId);
		}
		String snapEnableHeader = corHeader.getHeader("snapenable");
		boolean crossAppSnapshot = safeParseBooleanHeader("snapenable", snapEnableHeader, false, logger);
		crumb.setSnapshotEnabledForCrossAppBT(crossAppSnapshot);
		if (crossAppSnapshot) {
			logger.debug("Snapshot will be collected for the next BT on this thread");
		}
	}

	/**
	 * Exit types whose calls are treated as messaging, which suppresses backend re-resolution and
	 * adds a link to this component in readCallerChain.
	 */
	private static boolean isMessageBased(TransactionExitPointType lastExitType) {
		return lastExitType == TransactionExitPointType.JMS 
				|| lastExitType == TransactionExitPointType.DOTNETMessaging 
				|| lastExitType == TransactionExitPointType.RABBITMQ
				|| lastExitType == TransactionExitPointType.MSMQ;
	}

	/**
	 * Replaces the last component link with one pointing to this component when
	 * its target component id differs from ours.
	 * @param componentLinks
	 * @return true if the link was replaced
	 */
	private boolean replaceLastLoadBalancedLink(
			List<ComponentLink> componentLinks) {
		int size = componentLinks.size();
		if(size == 0){
			return false;
		}
        ComponentLink lastLink = componentLinks.get(size-1);
        
        //maintain linkage if last link captured a thread fork
    	if(lastLink.isCapturingThreadFork()) {
    		return false;
    	}
    	
        long toId = StringOperations.safeParseLong(lastLink.getToComponentID());
        long myComponentId = transactionMonitor.getConfigChannel().getComponentID();
        
        if(toId != -1 && toId != myComponentId) {
        	ComponentLink newLink = new ComponentLink(lastLink.getFromComponentID(), lastLink.getLatestThreadAddId(), ""+myComponentId, lastLink.getExitPointType(),lastLink.getExitPointSubType());
        	//create new link and replace the last one
        	CollectionHelper.removeAt(componentLinks, size-1);
        	componentLinks.add(newLink);
        	logger.debugParams("Swapping out last component link with toComponentId [{}] to one with current component ID [{}]", toId, myComponentId);
        	
        	return true;
        }
        
        return false;
        

	}


	private void sendIncorrectAccountGUIDEvent(String acctGUIDReceived, String message) {
		// The GUID is recorded before sending, so the event goes out once per GUID even if sending
		// fails.
		CollectionHelper.addToCollection(setOfForeignAcctGUIDs, acctGUIDReceived);
		sendWarnEvent(message);
	}

	private void sendWarnEvent(String message) {
		// WARN-severity agent event with no entity, sent through the static agent event channel.
		AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT,null, message);
        eventData.setSubType("Foreign GUID received");
		AgentEventChannel.sendAgentEvent(eventData);
	}

	private boolean isUnResolvedExitId(CorrelationHeader corHeader) {
	
		String unResolvedExitIdHeader = corHeader.getHeader("unresolvedexitid");
		String doNotResolveHeader =  corHeader.getHeader("donotresolve");
		boolean doNotResolve = StringOperations.safeParseBoolean(doNotResolveHeader, false);
		// Only a non-empty unresolved exit id with donotresolve absent or false is considered; the
		// monitor then decides whether to force re-resolution.
		if(!StringOperations.isEmpty(unResolvedExitIdHeader) && !doNotResolve){
			//incorrect routing, and correlation was not disabled in last tier.
			long unresolvedBackendId = StringOperations.safeParseLong(unResolvedExitIdHeader);
			boolean didForceReResolution = transactionMonitor.shouldForceBackendReResolution(unresolvedBackendId);
			return didForceReResolution;
		}
		return false;
	}
	
    /**
     * Adds this tier's thread to the chain: an empty chain gets a first link from this component,
     * a last link that captured a fork only has its thread id replaced, and otherwise a new link
     * is appended.
     */
    private void updateCallerChainWithInProcessThreadChain(
			List<ComponentLink> callerComponentList, String threadAddId) {

    	if(!StringOperations.isEmpty(threadAddId)) {
    		
			List<ComponentLink> callerChain = callerComponentList;
        	
        	
        	if(callerChain.isEmpty()) {
        		String toComponent = null;
        		TransactionExitPointType exitPointType = null;
				callerChain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(),threadAddId, toComponent, exitPointType));
        	} else {
        		ComponentLink lastCL = callerChain.get(callerChain.size()-1);
        		
        		//replace only the latest thread id if the last link captured a thread fork
        		if(lastCL.isCapturingThreadFork()) {
        			lastCL.setLatestThreadAddId(threadAddId);
        		} else {
            		String toComponent = null;
					TransactionExitPointType exitPointType = null;
        			//add new ComponentLink if last is an Exit point Chain
       				callerChain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(),threadAddId, toComponent, exitPointType));
        			
        		}
        	}
    	}
    	
    }


	protected boolean isCallerChainTooLong(
			List<ComponentLink> componentLinks) {
		return TransactionCorrelator.isCallerChainTooLong(componentLinks);
	}

	protected List<ComponentLink> readCallerChain(CorrelationHeader corHeader) {
		// cidfrom, cidto, etypeorder and esubtype are parallel comma-separated lists read by
		// index.
		List<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>();
		
        List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
        List<String> exitTypes = parseHeader(corHeader.getHeader("etypeorder"));
        List<String> exitSubtypes = parseHeader(corHeader.getHeader("esubtype"));
        List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
        Map<Integer, String> exitCallPositionVsLatestThreadAddId = null;

        boolean newAsyncCorrelation = useNewAsyncCorrelation();
        
        // The tcop thread map is parsed only under new async correlation or on .NET; its keys are
        // one-based positions, so link i reads entry i+1.
        if(newAsyncCorrelation || agentProperties.isDotNet()) {
	        exitCallPositionVsLatestThreadAddId = parseThreadChain(corHeader.getHeader("tcop"));
        }
        
        // Unequal from and to counts make the header unusable; the empty chain returned then fails
        // the well-formed check unless the header is in-process.
        if (fromComponentIDs.size() != toComponentIDs.size()) {
            infrequentLogger.warn("Malformed header from : " + StringOperations.toStrArray(fromComponentIDs) + ", to : " + StringOperations.toStrArray(toComponentIDs));
            return componentLinks;
        }

        // For example cidfrom "1,2", cidto "2,3" and etypeorder "HTTP,JMS" give links 1→2 and 2→3;
        // the last type is message based, so a link 3→this component is added below.
        for (int i = 0 ; i < fromComponentIDs.size() ; i++) {
            String exitTypeString = exitTypes.get(i);
            TransactionExitPointType exitType = EnumHelper.getEnum(TransactionExitPointType.class, exitTypeString);
            String fromComponentID = fromComponentIDs.get(i);
            String toComponentID = toComponentIDs.get(i);
            String exitPointSubtype = getSubTypeIdx(exitSubtypes,i,exitTypeString);
            ComponentLink cl = new ComponentLink(fromComponentID, toComponentID, exitType,exitPointSubtype);
            if((agentProperties.isDotNet() || newAsyncCorrelation) && exitCallPositionVsLatestThreadAddId != null) {
            	cl.setLatestThreadAddId(exitCallPositionVsLatestThreadAddId.get(i+1));
            }
            componentLinks.add(cl);
        }

        boolean doNotResolve = StringOperations.safeParseBoolean(corHeader.getHeader("donotresolve"),false);
        
        // With no exit types there is no last hop to classify, so no extra link is added.
        if(exitTypes.isEmpty()) return componentLinks;
        
        String lastExitTypeString = exitTypes.get(exitTypes.size()-1);
        TransactionExitPointType lastExitType = EnumHelper.getEnum(TransactionExitPointType.class, lastExitTypeString);
        
        String lastExitSubTypeString = getSubTypeIdx(exitSubtypes,exitSubtypes.size()-1,lastExitTypeString);
 
        boolean shouldNotResolve = isMessageBased(lastExitType) || AsyncMessagingType.isCustomAsyncMessagingService(lastExitSubTypeString);
		
        
		//for unresolved or message based calls add a link from the last component to this one
		if (doNotResolve || shouldNotResolve) {
        	
        	String lastComponentId =  toComponentIDs.get(toComponentIDs.size()-1);
        	
        	ComponentLink componentLink = new ComponentLink(lastComponentId, this.getComponentIDString(), lastExitType, lastExitSubTypeString);
        	
			componentLinks.add(componentLink);
        }
        
		return componentLinks;
	}
	
	/**
	 * An empty subtype list makes each link's subtype fall back to its exit type string.
	 */
	private String getSubTypeIdx(List<String> subtypes,int idx,String defaultIfEmpty) {
		if(subtypes.isEmpty()) return defaultIfEmpty;
		
		return subtypes.get(idx);
	}


    protected String getComponentIDString() {
		return TransactionMonitoringService.getComponentIDString();
	}

	/**
	 * Whether the new async correlation header parsing is used.
	 * @return
	 */
    public boolean useNewAsyncCorrelation() {
    	return TransactionMonitoringService.useNewAsyncCorrelation;
    }

    /**
     * All header list entries go through this comma splitter, so an entry holding several values
     * yields them in order.
     */
    protected static List<String> parseHeader(String header) {
        return StringOperations.parseCommaSeparatedString(header);
    }
    
    private Map<Integer, String> parseThreadChain(String header) {
		return ThreadChainParserUtil.parseThreadChain(header);
	}

	/**
	 * Both pending-BT calls simply forward to the monitor's registry.
	 */
	@Override
	public void validatePendingBt(BTInfo btInfo) {
		this.transactionMonitor.getTransactionRegistry().validatePendingBt(btInfo);
	}
	
	@Override
	public void filterPendingBt(BTInfo btInfo) {
		this.transactionMonitor.getTransactionRegistry().filterPendingBt(btInfo);
	}

	protected static String getLastToComponent(
			CorrelationHeader corHeader) {

        // Null when the cidto entry is absent or empty.
        List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
        if (!toComponentIDs.isEmpty()) {
	        return toComponentIDs.get(toComponentIDs.size()-1);
        } else {
        	return null;
        }
	}

	public static void reportDownstreamCACCall( 
			CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType, String remoteAccountGuid, 
			String remoteAppId, String remoteComponentId, ComponentLink lastLink, CorrelationHeader corHeader,
			ITransactionMonitor transactionMonitor, IConfigurationChannel configChannel, boolean doNotResolve) {
		// Only the first cross-app hop seen in this BT context is recorded; an existing breadcrumb
		// ends the call.
		IBTContext btContext = transactionMonitor.getBTContext();
		if (btContext.getCrossAppBreadCrumb() != null) {
			// already looped once, we've reported the first one
			return;
		}
		
		String lastToCID = getLastToComponent(corHeader);
		if (lastToCID != null) {
			TransactionExitPointType lastExitType = lastLink.getExitPointType();
			// Async when donotresolve is set and the last target is still an unresolved marker, or
			// when the last exit is JMS, .NET messaging, RabbitMQ or a custom async messaging
			// service.
			boolean isAsync = doNotResolve && lastToCID.startsWith("{[UNRESOLVED][") && lastToCID.endsWith("]}") ||
					           lastExitType == TransactionExitPointType.JMS ||
					           lastExitType == TransactionExitPointType.DOTNETMessaging ||
					           lastExitType == TransactionExitPointType.RABBITMQ ||
						AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType());
			
			List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
			
			if (!fromComponentIDs.isEmpty()) {
				// federated calls use the remote component; otherwise the first component for async, the last for sync
				String fromComponent = CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED.equals(crossAppCorrelationType) ?
						remoteComponentId : 
						isAsync ? 
								fromComponentIDs.get(0) :
								fromComponentIDs.get(fromComponentIDs.size() - 1);

				String btid = corHeader.getHeader("btid");
				
				// A missing btid or one equal to "0" produces only a warning and no breadcrumb.
				if (btid != null && !btid.equals("0")) {
					CrossAppBreadCrumb.CallType callType = isAsync ? CrossAppBreadCrumb.CallType.ASYNC : CrossAppBreadCrumb.CallType.SYNC;
					
					String backendID = null;
					// The backend id is the unresolved marker itself when the last target still
					// carries it, otherwise the header's unresolvedexitid.
					if (lastToCID.startsWith("{[UNRESOLVED][") && lastToCID.endsWith("]}")) {
						backendID = lastToCID;
					} else {
						backendID = corHeader.getHeader("unresolvedexitid");
					}
					CrossAppBreadCrumb crossAppBreadCrumb = new CrossAppBreadCrumb(crossAppCorrelationType, remoteAccountGuid, remoteAppId, 
							backendID, lastExitType, lastLink.getExitPointSubType(),
							fromComponent, btid, configChannel.getComponentIDString(),
							callType);
					btContext.setCrossAppBreadCrumb(crossAppBreadCrumb);
					logger.debugParams("Created and saved CrossAppBreadCrumb {}", crossAppBreadCrumb);
				} else {
					// a missing or zero btid means no cross-app calls are reported
					logger.warn("Cannot create cross-app metrics.  Received correlation header with missing or zero BT id");
				}
			}
		}
	}
	
	
	private boolean isWrongCrossAppSent(List<ComponentLink> componentLinks,
			CorrelationHeader corHeader, boolean doNotResolve, String localAppId, String upstreamAppId) {
        // Applies only when both application ids match and the local one is set; any other case
        // returns false.
        if (localAppId != null && StringOperations.eqOrNull(localAppId, upstreamAppId)) {
        	// A cross-app correlation header seen within the same app is suppressed.
        	if (!componentLinks.isEmpty()) {
        		ComponentLink lastLink = componentLinks.get(componentLinks.size()-1);
        		
        		String cidTo = lastLink.getToComponentID();
        		// A target beginning with "A" names an application: if it is ours only a debug
        		// line is logged, otherwise re-resolution may be forced; both cases stop
        		// correlation by returning true.
        		if (cidTo.startsWith("A")) {
        			cidTo = cidTo.substring("A".length());
        			if (StringOperations.eqOrNull(cidTo, localAppId)) {
        				logger.debugParams("wrong correlation, cross-app correlation header seen within the same app {}", corHeader);
        			} else {
        				forcedBackendReResolutionForApplicationIfNeeded(lastLink, corHeader, doNotResolve, null, cidTo, localAppId);        				
        				logger.debugParams("Not correlating tx, wrong cross-app header sent. Local AppId: {}  Remote AppId: {}. Transaction stopped here", localAppId, cidTo);        				
        			}
        			return true;
        		}
        	}
        }
        return false;
	}

}
