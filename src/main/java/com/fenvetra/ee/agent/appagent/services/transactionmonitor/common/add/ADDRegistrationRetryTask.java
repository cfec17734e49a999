/*
 * Retries ADD registration as one link in a chain of tasks. Each task owns a bounded queue; run()
 * sends the whole queue through ADDRegistrationSender, reads the controller's reply, and moves
 * every ADD with a non-negative id into the shared ADDSuccessfulPool, which ADDRegistrationChannel
 * drains. Unverified ADDs move to the next task set by setNextTask, or, in the last task, stay
 * queued for its next run. If communication is down, sending fails or the reply cannot be read,
 * the queue is left as it was.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single retry task that re-sends queued ADDs for registration. ADDs that
 * register successfully go to the successful pool; the others are handed to
 * the next task in the chain, if there is one.
 * 
 * See {@link ADDRetryCoordinator} for how we use them.
 *
 */
@Singleton
public class ADDRegistrationRetryTask implements IAgentRunnable {

	/**
	 * Capacity passed to the bounded queue of each task.
	 */
	private static final int QUEUE_UPPER_LIMIT = 500;
	private static final IADLogger logger = 
		ADLoggerFactory.getLogger("com.fenvetra.tm.error.ADDRegistrationRetryTask");
	
	private final IConfigurationChannel configChannel;
	private final ADDRegistrationSender sender;
	private final IAgentRestRequestFactory agentRestRequestFactory;
	private final ADDSuccessfulPool successfulPool;

	/**
	 * Used only in log messages to tell the tasks in a chain apart.
	 */
	private final String name;
	private final BoundedConcurrentLinkedQueue<ApplicationDiagnosticData> addToRetry;
	/**
	 * Null for the last task in the chain, whose unverified ADDs stay in its own queue.
	 */
	private ADDRegistrationRetryTask nextTask;

	@Inject
	public ADDRegistrationRetryTask(
		IConfigurationChannel configurationChannel,
		ADDRegistrationSender sender,
		IAgentRestRequestFactory agentRestRequestFactory,
		ADDSuccessfulPool successfulPool) 
	{
		// Injected instances get the name "no-name".
		this("no-name", configurationChannel, sender, agentRestRequestFactory, successfulPool);
	}
	
	public ADDRegistrationRetryTask(String taskName,
		IConfigurationChannel configurationChannel,
		ADDRegistrationSender sender,
		IAgentRestRequestFactory agentRestRequestFactory,
		ADDSuccessfulPool successfulPool) 
	{
		this.name = taskName;
		this.configChannel = configurationChannel;
		this.sender = sender;
		this.agentRestRequestFactory = agentRestRequestFactory;
		this.successfulPool = successfulPool;
		this.addToRetry = new BoundedConcurrentLinkedQueue<ApplicationDiagnosticData>(QUEUE_UPPER_LIMIT);
	}
	
	public void setNextTask(ADDRegistrationRetryTask nextTask) {
		this.nextTask = nextTask;
	}
	
	/**
	 * Used by the previous task in the chain and by callers outside it to add ADDs to this queue.
	 */
	public void queueForRetry(List<ApplicationDiagnosticData> data) {
		this.addToRetry.addAll(data);
	}
	
	public void queueForRetry(ApplicationDiagnosticData data) {
		this.addToRetry.add(data);
	}
	
	@VisibleForTesting
	protected boolean containsData(ApplicationDiagnosticData add) {
		return this.addToRetry.contains(add);
	}
	
	@VisibleForTesting
	protected ADDRegistrationRetryTask getNextTask() {
		return this.nextTask;
	}

	public String getName() {
		return this.name;
	}
	
	@Override
	public void run() {
		this.retry();
	}

	/**
	 * Sends the queued ADDs to the controller and processes its response.
	 * If sending or reading the response fails, the ADDs stay queued.
	 */
	public void retry() {
		// Checked before anything is sent, so nothing leaves the queue while the controller is
		// unreachable.
		if (!this.configChannel.isControllerCommunicationActive()){
			logger.warn("Task: " + this.getName() + " - ADD Registration Retry: Config channel is not initialized");
			return;
		}
		if(this.addToRetry.isEmpty()) {
			return;
		}
		try {
			// Every early return and the catch below leave the queue untouched, so the same ADDs
			// are sent again on the next run.
			ADDRegistrationSender.ADDSenderResponse senderResponse = send(this.addToRetry);
			if (senderResponse == null) {
				// failed, just exit early
				return;
			}
			Map<ApplicationDiagnosticDataType, Map<String, Long>> responseADDMap = getResponse(senderResponse);
			if (responseADDMap == null) {
				// failed, just exit early
				return;
			}
			this.process(this.addToRetry, responseADDMap);
		} catch (ResponseReadException e) {
			logger.warn("Task: " + this.getName() + " - ADD registration retry is failing with Exception.", e);
		}
		// Reached after a caught exception too, but not after the early returns.
		logger.debugParams("Task: {} - just finished running in the ADD Registration Retry chain.", new Object[]{this.getName()});
	}
	
	private ADDRegistrationSender.ADDSenderResponse send(
		Collection<ApplicationDiagnosticData> addToRetry) 
	{
		// Copies the queue into a list so the request holds a fixed set of ADDs.
		List<ApplicationDiagnosticData> addsToSendList = new ArrayList<ApplicationDiagnosticData>(addToRetry);
		logger.debugParams("Task: {} - retry sending ADDs: [{}]", new Object[]{this.getName(), addsToSendList});
		ADDRegistrationSender.ADDSenderResponse senderResponse 
			= this.sender.sendADDRequest(new ChattyLogger(logger), addsToSendList);
		// Null tells retry() to stop without changing the queue.
		if (senderResponse.errorOccurred) {
			logger.warn("Task: " + this.getName() + " - Error has occurred during ADD registration.");
			return null;
		}
		return senderResponse;
	}
	
	private Map<ApplicationDiagnosticDataType, Map<String, Long>> getResponse(ADDRegistrationSender.ADDSenderResponse senderResponse) 
	throws ResponseReadException {
		IBTRegistrationRequest response 
			= agentRestRequestFactory.getBTRegistrationResponse(senderResponse.response, logger);
		if (response == null) {
			logger.warn("Task: " + this.getName() + " - Error in response during ADD registration.");
			return null;
		}
		ADDRegistrationResponse addRegistrationResponse =  
			sender.checkADDRegistrationForError(
				senderResponse.request,
				response, 
				logger);
		// The sender signals a failed registration by returning the sentinel instance.
		if (addRegistrationResponse == ADDRegistrationResponse.NULL_ADD_REGISTRATION_RESPONSE){
			logger.warn("Task: " + this.getName() + " - ADD registration retry failed with Controller.");
			return null;
		}
		return response.getRegisteredApplicationDiagnosticDataMap();
	}
	
	/**
	 * Verifies the ids returned by the controller and handles the original ADDs accordingly.
	 * 
	 * @param originalADDs
	 * @param respondADDMap
	 */
	private void process(
		Collection<ApplicationDiagnosticData> originalADDs,
		Map<ApplicationDiagnosticDataType, Map<String, Long>> respondADDMap) 
	{
		Map<String, Long> verified = this.verifyADDResponse(respondADDMap);
		this.processValidAndQueueToRetryUnverified(originalADDs, verified);
	}

	/**
	 * Builds a key-to-id map keeping only non-null, non-negative ids; unlike the channel, it does
	 * not track the -3 case. Example: {T: {a=5, b=-1}} gives {a=5}, and b is treated as
	 * unverified.
	 */
	private Map<String, Long> verifyADDResponse(Map<ApplicationDiagnosticDataType, Map<String, Long>> respondADDMap) {
		Map<String, Long> verified = new HashMap<String, Long>();
		for (ApplicationDiagnosticDataType type : respondADDMap.keySet()) {
			Map<String, Long> registeredADDs = respondADDMap.get(type);
			if (registeredADDs == null || registeredADDs.isEmpty()) {
				// The controller returned no ids for this whole ADD type
				continue;
			}
			for (String key : registeredADDs.keySet()) {
				Long id = registeredADDs.get(key);
				if (id == null) {
					logger.warn("Task: " + this.getName() 
						+ " - Unexpected null id during ADD registration retry for ADD key ["
						+ key + "]. Please verify controller logs for details on failure");
				} else if (id < 0) {
					logger.debugParams("Task: {} - putting invalid ADD [{}] to the retry queue.", new Object[]{this.getName(), key});
				} else {
					verified.put(key, id);
				}
			}
		}
		return verified;
	}

	/**
	 * Moves the verified ADDs to the successful pool and hands the
	 * unverified ones to the next task, if there is one.
	 * 
	 * @param originalADDs
	 * @param verifiedADDs
	 */
	private void processValidAndQueueToRetryUnverified(
		Collection<ApplicationDiagnosticData> originalADDs,
		Map<String, Long> verifiedADDs) 
	{
		// An ADD whose key is not in the verified map stays in this queue when there is no next
		// task, so this task sends it again next time.
		for (ApplicationDiagnosticData add : originalADDs) {
			String key = add.getKey();
			boolean valid = verifiedADDs.containsKey(key);
			if (valid) {
				logger.info("Task: " + this.getName() 
					+ " - processing valid ADD ["
					+ key + "]"
				);
				// Remove from the working array
				this.addToRetry.remove(add);
				// The id is patched before the ADD enters the pool, because ADDRegistrationChannel
				// reads getId() from what it polls.
				this.patchADDIdIfNeeded(verifiedADDs, add, key);
				// Add to the successful pool
				this.successfulPool.add(add);
				continue;
			}
			
			// re-queue
			if (this.nextTask != null) {
				logger.debugParams("For next task {}, queueing to retry ADD registration for {}", 
					new Object[]{this.nextTask.getName(),
					add.getName()}
				);
				// Removed here before being queued on the next task, so each ADD sits in only one
				// queue of the chain.
				this.addToRetry.remove(add);
				this.nextTask.queueForRetry(add);
			}
		}
	}
	
	private void patchADDIdIfNeeded(Map<String, Long> verifiedADDs,
		ApplicationDiagnosticData add,
		String key) 
	{
		Long id = verifiedADDs.get(key);
		// Only a non-positive id is replaced: an ADD with id 0 and a reply of 42 ends with 42,
		// while one already holding 7 keeps 7.
		if (add.getId() <= 0) {
			add.setId(id);
		}
	}
}
