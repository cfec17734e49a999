/*
 * A configuration state that sends one poll to the controller per transition and reports whether
 * the machine is still known. Subclasses build the request and parse the response. This class
 * notifies listeners, keeps the channel's consecutive failure count and picks the outcome. Only
 * MACHINE_NOT_FOUND touches the context: it sets the stop flag, which the refresh task acts on at
 * its next run by cancelling the schedule.
 */
package com.fenvetra.ee.agent.configuration.channel;

import com.fenvetra.ee.config.IConfigurationListener;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.AgentPollingConfigurationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

public abstract class PollingForUpdate extends AConfigurationState {
  private final ILogger logger;

  /**
   * A failed send on the fifth consecutive try, and on each later try until a success resets the
   * count, yields FAILED_AND_WAITING instead of FAILED.
   */
  public static final int MAX_FAILURE_COUNT = 5;

  /**
   * All three fragments must appear in a read error's message for the machine to count as not
   * found.
   */
  private static final String INVALID_MACHINE = "Invalid machine";
  private static final String ASSOCIATED_DELETED = "Application/Tier/Node that this machine agent was associated with may have been deleted";
  private static final String ATTEMPT_REREGISTER = "The machine agent should attempt to re-register itself";

  protected PollingForUpdate(IConfigurationChannel ch, ILogger log) {
    super(ch);
    logger = log;
  }

  /**
   * Polls once and stops polling if the machine is no longer known.
   *
   * @param context
   */
  public void nextTransition(IConfigurationContext context) {
    ConfigRequestOutcome outcome = pollForConfigUpdate();

    switch (outcome) {
      case MACHINE_NOT_FOUND:
        // The current state is left unchanged; only the flag is set.
        context.stopPolling();
        break;
      case FAILED:
      case FAILED_AND_WAITING:
      // The context is not touched for these outcomes.
      case SUCCEEDED:
        //Don't do anything
        break;
    }
  }

  /**
   * Polls for updates.
   *
   * @return the outcome of the configuration request.
   */
  private ConfigRequestOutcome pollForConfigUpdate() {
    logger.debug("Polling for config update");
    // Construct a request to the controller
    IConfigurationChannel channel = getChannel();
    String controllerHost = channel.getControllerHost();
    int controllerPort = channel.getControllerPort();
    String machineId = channel.getMachineId();
    String agentId = channel.getAgentId();
    AgentPollingConfigurationRequest request = getConfigurationRequest(controllerHost, controllerPort, machineId, agentId, logger);
    // Listeners get the request before it is sent, so they see it even when the send fails.
    for (IConfigurationListener configurationListener : getChannel().getConfigListeners()) {
      configurationListener.setLastUpdatedConfiguration(request);
    }
    IHttpExecutionResponse response = request.sendRequest();
    // Only a response with no exception and an OK status gets here, and the count is reset before
    // parsing, so a later read error still clears it.
    if (!response.isExceptionHappened() && !response.isStatusNotOk()) {
      // all is well - reset consecutive failure count.
      getChannel().resetConsecutiveFailureCount();
      AgentPollingConfigurationRequest configResponse;
      try {
        configResponse = getConfigurationResponse(response);
      } catch (ResponseReadException e) {
        logger.error("Error reading response from Controller", e);
        String errorMessage = e.getMessage();
        // A null message or a partial match is treated as an ordinary read failure.
        if (errorMessage != null
            && errorMessage.contains(INVALID_MACHINE)
            && errorMessage.contains(ASSOCIATED_DELETED)
            && errorMessage.contains(ATTEMPT_REREGISTER)) {
          logger.info("No Machine found associated with this Machine Id '" + request.getMachineId() + "', corresponding future task will be cancelled");
          return ConfigRequestOutcome.MACHINE_NOT_FOUND;
        }
        return ConfigRequestOutcome.FAILED;
      }
      // Listeners are told about a change only after the response parsed without error.
      for (IConfigurationListener listener : getChannel().getConfigListeners()) {
        listener.configurationChanged(configResponse);
      }
      return ConfigRequestOutcome.SUCCEEDED;
    } else {
      logger.warn("Invalid response for configuration request from controller/could not connect. Msg: " + response.getExceptionMessage());
      getChannel().incrementConsecutiveFailureCount();
      // For example, after four failures the fifth raises the count to 5 and returns
      // FAILED_AND_WAITING; a sixth returns it again.
      if (getChannel().getConsecutiveFailureCount() >= MAX_FAILURE_COUNT) {
        logger.warn("System configuration request failed " + MAX_FAILURE_COUNT + " times consecutively.");
        return ConfigRequestOutcome.FAILED_AND_WAITING;
      }
    }
    // Reached only from the failure branch while the count is below the limit.
    return ConfigRequestOutcome.FAILED;
  }

  /**
   * Get the configuration response from the controller.
   *
   * @throws ResponseReadException
   */
  protected abstract AgentPollingConfigurationRequest getConfigurationResponse(IHttpExecutionResponse response)
      throws ResponseReadException;

  /**
   * Get the configuration request to be sent.
   */
  protected abstract AgentPollingConfigurationRequest getConfigurationRequest(String controllerHost, int controllerPort, String machineId, String agentId, ILogger logger);
}
