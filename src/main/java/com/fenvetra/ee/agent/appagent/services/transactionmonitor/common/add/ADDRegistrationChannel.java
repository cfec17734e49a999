/*
 * Registers ADDs with the controller and keeps a blacklist of the ones the controller would not
 * accept. Each call to registerWithController first drains the retry coordinator's successful
 * pool, then, if controller communication is active and the blacklist cap is not hit, drops
 * blacklisted keys, sends the rest through ADDRegistrationSender and reads the reply. ADDs that
 * come back with a non-negative id are returned as verified. The others are blacklisted and handed
 * to ADDRetryCoordinator, whose later successes reach the caller on a following call. The
 * blacklist set and blacklistLimitHit flag are shared state, cleared by hotDisable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannelDebugHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDRegistrationChannel {
	/**
	 * Starting value of addBlacklistLimit; blackListADD never lets the set grow past this many
	 * keys.
	 */
	private static final int DEFAULT_ADD_BLACKLIST_LIMIT = 500;
	
	/**
	 * Keys of ADDs the controller did not verify; filterOutBlacklistToRegister skips these, and a
	 * key leaves the set only when a retry succeeds or on reset.
	 */
	protected ADConcurrentSet<String> blacklistedADDs;
	/**
	 * Static, so one limit is shared by every instance of this class.
	 */
	protected static int addBlacklistLimit = DEFAULT_ADD_BLACKLIST_LIMIT;
	/**
	 * Volatile because it is set and cleared from blackListADD, removeFromBlacklist and reset but
	 * read at the start of registerWithController; while true, no new ADDs are sent.
	 */
	protected volatile boolean blacklistLimitHit = false;
	
	private IConfigurationChannel configChannel;
	private RestRequestFactory restRequestFactory;
	private BTRegistrationChannelDebugHelper btRegistrationChannelDebugHelper;
	private ADDRegistrationSender addRegistrationSender;
	private ADDRetryCoordinator addRetryCoordinator;
	/**
	 * Counts replies in a row that could not be parsed; any parsed reply sets it back to 0.
	 */
	private int numBadResponseWarningsIssued = 0;
	private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

	@Inject
	public ADDRegistrationChannel(IConfigurationChannel configChannel,
		RestRequestFactory restRequestFactory,
		BTRegistrationChannelDebugHelper btRegistrationChannelDebugHelper,
		ADDRegistrationSender addRegistrationSender,
		ADDRetryCoordinator addRetryCoordinator)
	{
		this.configChannel = configChannel;
		this.restRequestFactory = restRequestFactory;
		this.btRegistrationChannelDebugHelper = btRegistrationChannelDebugHelper;
		this.blacklistedADDs = new ADConcurrentSet<String>();
		this.addRegistrationSender = addRegistrationSender;
		this.addRetryCoordinator = addRetryCoordinator;
		// Runs once here, so the coordinator is set up before this class calls getSuccessfulPool
		// or retryADD on it.
		this.addRetryCoordinator.create();
	}
	
	public boolean isInitialized() {
		return this.configChannel.isInitialized();
	}

	public boolean isControllerCommunicationActive() {
		return this.configChannel.isControllerCommunicationActive();
	}
		
	
	/**
	 * Returns a key-to-id map that merges ADDs verified by earlier retries with those verified in
	 * this round, or the shared null response when neither produced anything.
	 */
	public ADDRegistrationResponse registerWithController(List<ApplicationDiagnosticData> addsToRegister, IADLogger logger) {
		ADDRegistrationResponse successfulRetriedADDs = null;
		// Returns successful ids from retries
		ADDSuccessfulPool pool = this.addRetryCoordinator.getSuccessfulPool();
		successfulRetriedADDs 
			= new ADDRegistrationResponse(new HashMap<String, Long>(), null);
		boolean hasSuccessfulRetry = false;
		// The pool is drained on every call, even with nothing new to register, so retry successes
		// are not held back; removing each key from the blacklist can also clear
		// blacklistLimitHit.
		while (!pool.isEmpty()) {
			hasSuccessfulRetry = true;
			ApplicationDiagnosticData success = pool.poll();
			successfulRetriedADDs.getVerifiedRegisteredADDs().put(success.getKey(), success.getId());
			this.removeFromBlacklist(success.getKey());
		}
		
		if (addsToRegister.isEmpty()) {
			if (hasSuccessfulRetry) {
				return successfulRetriedADDs;
			} else {
				return ADDRegistrationResponse.getNullADDRegistrationResponse();
			}
		}
		// Here the new ADDs are neither sent, blacklisted nor queued for retry; only the retry
		// successes drained above are returned.
		if (!this.configChannel.isControllerCommunicationActive()){
			logger.debug("Config channel is not initialized");
			if (hasSuccessfulRetry) {
				return successfulRetriedADDs;
			} else {
				return ADDRegistrationResponse.getNullADDRegistrationResponse();
			}
		} else if(blacklistLimitHit) {
			String message = "ADD blacklist limit reached. No new ADDs will be registered.";
			this.sendEventForBlacklistCapIfNeeded(message);
			logger.debug("ADD blacklist limit reached. No new ADDs will be registered.");
			if (hasSuccessfulRetry) {
				return successfulRetriedADDs;
			} else {
				return ADDRegistrationResponse.getNullADDRegistrationResponse();
			}	
		}
		try {
			// Filtering runs after the cap check; when every ADD is blacklisted the list sent is
			// empty.
			List<ApplicationDiagnosticData> toRegister = this.filterOutBlacklistToRegister(addsToRegister, logger);
			logger.info("Sending " + toRegister.size() + " ADDs to register: "+ CollectionHelper.collectionToString(toRegister));
			ADDRegistrationSender.ADDSenderResponse addSenderResponse = addRegistrationSender.sendADDRequest(logger, toRegister);
			if (addSenderResponse.errorOccurred) {
				logger.warn("Error has occurred during ADD registration.");
				if (hasSuccessfulRetry) {
					return successfulRetriedADDs;
				} else {
					return ADDRegistrationResponse.getNullADDRegistrationResponse();
				}
			}		
	
			ADDRegistrationResponse processed = processADDRegistrationResponse(addsToRegister, logger, addSenderResponse.request, addSenderResponse.response);	
			if(hasSuccessfulRetry){
				// Compared by identity with the shared sentinel: merging into it would change the
				// object every caller receives, so the retry map is returned on its own instead.
				if (processed == ADDRegistrationResponse.NULL_ADD_REGISTRATION_RESPONSE) {
					return successfulRetriedADDs;
				}
				// Retry ids are copied in last, so for a key present in both maps the retry id
				// wins.
				processed.getVerifiedRegisteredADDs().putAll(successfulRetriedADDs.getVerifiedRegisteredADDs());
			}
			return processed;
		} catch (ResponseReadException e) {
			logger.error("Error in processing response from controller", e);
			// Retry successes drained above are still returned on this path.
			if (hasSuccessfulRetry) {
				return successfulRetriedADDs;
			}
			return ADDRegistrationResponse.getNullADDRegistrationResponse();
		}
	}

	private ADDRegistrationResponse processADDRegistrationResponse(
			final List<ApplicationDiagnosticData> addsToRegister,
			IADLogger logger,
			IBTRegistrationRequest request, 
			final IHttpExecutionResponse response) throws ResponseReadException {
		
		IBTRegistrationRequest registrationResponse = getBtRegistrationResponse(new ChattyLogger(logger), response);

		// The debug helper is only called when BT channel listeners are registered.
		if (AgentDebugEventSender.hasBTChannelListeners) {
			this.btRegistrationChannelDebugHelper.handleBTRegistrationResponse(request, registrationResponse, addsToRegister);
		}
		
		if (registrationResponse == null) {
			// Post-increment: counts 0 through 4 pass, so at most five warnings are logged until a
			// parsed reply resets the counter.
			if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS )
				logger.warn("Unable to get BTRegistrationResponse from controller");

			return ADDRegistrationResponse.getNullADDRegistrationResponse();
		}
		
		numBadResponseWarningsIssued = 0;
		
		ADDRegistrationResponse addRegistrationResponse = this.addRegistrationSender.checkADDRegistrationForError(request,
			registrationResponse, logger);
		// The sender signals a failed registration by returning the sentinel instance, so identity
		// comparison is the test.
		if(addRegistrationResponse == ADDRegistrationResponse.NULL_ADD_REGISTRATION_RESPONSE){
			// There was an error condition - no need to process further.
			return addRegistrationResponse;
		}
		
		List<String> controllerLimitedADDKeyList = new ArrayList<String>();
		Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap = registrationResponse.getRegisteredApplicationDiagnosticDataMap();
		// The verified map must be built before blacklisting, because every ADD missing from it is
		// treated as failed.
		Map<String, Long> verifiedRegisteredADDs = verifyApplicationDiagnosticDataIds(addsToRegister, logger, registeredADDMap, controllerLimitedADDKeyList);
		this.blacklistUnverifiedADDIds(addsToRegister, logger, verifiedRegisteredADDs);
		
		return new ADDRegistrationResponse(verifiedRegisteredADDs, controllerLimitedADDKeyList);			
	}

	/**
	 * Flattens the per-type reply into one key-to-id map, keeping only non-null, non-negative ids;
	 * keys with id -3 are also added to controllerLimitedADDKeyList. Example: {T: {a=12, b=-3,
	 * c=null}} gives {a=12} and list [b]. A key appearing under two types keeps the id from the
	 * type visited last.
	 */
	private Map<String, Long> verifyApplicationDiagnosticDataIds(final List<ApplicationDiagnosticData> addsToRegister, IADLogger logger, 
			Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap, List<String> controllerLimitedADDKeyList) {
		Map<String, Long> verifiedRegisteredADDs = new HashMap<String, Long>();
		for (ApplicationDiagnosticDataType type : registeredADDMap.keySet()) {
			Map<String, Long> registeredADDs = registeredADDMap.get(type);
			if (registeredADDs == null || registeredADDs.size() == 0) {
				// The controller returned no ids for this whole ADD type
				logger.error("Controller failed to register ADDs type [" + type + "], ADDs sent for registration " + addsToRegister);
			} else {
				for (String key : registeredADDs.keySet()) {
					Long id = registeredADDs.get(key);
					if (id == null) {
						logger.warn("Error in registering " + EnumHelper.getNameForEnumConstant(type, type) + " ADD [" + key + "]. Please verify controller logs for details on failure");
					} else if (id < 0) {
						// Negative ids are flags from the controller, not real ids
						logger.warn("ADD " + key + " has been flagged for blacklisting. Registration will not be re-attempted until agent reset.");
						if (id == -3) {
							// Controller has limited ADD count
							controllerLimitedADDKeyList.add(key);
						}
					} else {
						verifiedRegisteredADDs.put(key, id);
					}
				}
			}
		}
		return verifiedRegisteredADDs;
	}

	/*
	 *  Blacklists the ADDs whose ids the Controller did not verify and
	 *  hands them to the retry coordinator.
	 */
	private void blacklistUnverifiedADDIds(final List<ApplicationDiagnosticData> adds, IADLogger logger, Map<String, Long> verifiedRegisteredADDs) {
		// Any sent ADD whose key is absent from the verified map counts as failed, whether its id
		// was null, negative or missing from the reply.
		for (ApplicationDiagnosticData add : adds) {
			String key = add.getKey();
			if ( !verifiedRegisteredADDs.containsKey(key) ) {
				// Add to blacklist. The returned id is not a valid id
				logger.warn("ADD " + add.getName() + " failed to register w/ the Controller");
				// Blacklisting runs before the retry hand-off; when the cap is hit the key is not
				// added to the set but is still queued for retry.
				this.blackListADD(key, logger);
				this.addRetryCoordinator.retryADD(add);
			}
		}
	}

	/*
	 * Gets the intersection ADDs yet to register and the ones that are not
	 * blacklisted
	 */
	private List<ApplicationDiagnosticData> filterOutBlacklistToRegister(final List<ApplicationDiagnosticData> adds, IADLogger logger) {
		// Keeps the input order of the ADDs that are not blacklisted.
		List<ApplicationDiagnosticData> toRegister = new ArrayList<ApplicationDiagnosticData>();
		for (ApplicationDiagnosticData add : adds) {
			String aDDName = add.getKey();
			if (this.blacklistedADDs.contains(aDDName) ) {
				logger.debug("ADD " + aDDName + " is blacklisted from ADD registration. Will not re-attempt to register");
			}else{
				toRegister.add(add);
			}
		}		
		return toRegister;
	}	

	/**
	 * Builds a registration request addressed to the controller host, port and machine id taken
	 * from the config channel.
	 */
	protected IBTRegistrationRequest getBtRegistrationRequest(ILogger iLogger) {
		return this.restRequestFactory.agentRestRequestFactory().getBTRegistrationRequest(configChannel.getControllerHost(), 
				configChannel.getControllerPort(), 
				configChannel.getMachineID(), 
				iLogger);
	}

	protected IBTRegistrationRequest getBtRegistrationResponse(ILogger iLogger, IHttpExecutionResponse executionResponse) throws ResponseReadException {
		return this.restRequestFactory.agentRestRequestFactory().getBTRegistrationResponse(executionResponse, iLogger);
	}
		
	/**
	 * The check uses size + 1 so the set stops at the limit: with a limit of 500 and 500 keys
	 * stored, 501 > 500, so the key is dropped, the capped event may fire and blacklistLimitHit is
	 * set.
	 */
	protected void blackListADD(String name, ILogger logger) {
		if (this.blacklistedADDs.size() + 1 > addBlacklistLimit) {
			String message = "ADD registration blacklist limit reached. Future ADDs will not be registered.";
			logger.warn("ADD registration blacklist limit reached. Future ADDs will not be registered.");
			this.sendEventForBlacklistCapIfNeeded(message);
			this.blacklistLimitHit = true;
			return;
		}else{
			this.blacklistedADDs.add(name);
		}
	}

	/**
	 * The flag is cleared whenever the set is below the limit afterwards, even if the name was not
	 * in the set.
	 */
	protected boolean removeFromBlacklist(String name){
		boolean removed = this.blacklistedADDs.remove(name);
		if(this.blacklistedADDs.size() < addBlacklistLimit){
			this.blacklistLimitHit = false;
		}
		return removed;
	}
	
	// Sends at most one event per 15 minutes
	protected void sendEventForBlacklistCapIfNeeded(String message) {
		IEventGenerationService egs = this.configChannel.getConfigurationContext().getLifeCycleManager().getEventHandler().getEventService();
		EventType type = EventType.AGENT_ADD_BLACKLIST_REG_LIMIT_REACHED ;
		// 15 * 60 * 1000 = 900,000 ms is the window passed for this event type; the event details
		// list every key now blacklisted.
		if(egs.getInternalEventGenerator().lastEventTimedOut(type, 15 * 60 * 1000)){
			Map<String, String> details = new HashMap<String, String>();
			details.put("Blacklisted ADDs", StringOperations.convertToCommaSeparateString(this.blacklistedADDs.getProperSet()));
			egs.getInternalEventGenerator().throwCappedInternalEvent(type, message, details);
		}
	}
	
	/**
	 * Clears only the blacklist and its flag; the retry coordinator and the warning counter keep
	 * their state.
	 */
	private void reset() {
		this.blacklistedADDs.clear();
		this.blacklistLimitHit = false;
	}
	
	/////////////////////////////////////////////Service Life Cycle///////////////////////////////////////////////////////////////

	public void hotDisable() {
		this.reset();
	}

	/**
	 * Nothing to restore here, since hotDisable has already emptied the blacklist.
	 */
	public void hotEnable() {}
	
/////////////////////////////////////////////End Service Life Cycle///////////////////////////////////////////////////////////////

}
