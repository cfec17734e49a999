/*
 * Registers raw metrics with the controller and publishes each timeslice's metric data, while
 * subclasses supply request building, response parsing and failure handling through the abstract
 * hooks. registerMetrics splits large lists into chunks of at most 500 and passes each chunk to
 * doRegisterMetrics. doRegisterMetrics sends one registration request, writes the returned ids
 * onto the metrics and blacklists the names the controller rejects. The blacklist is state shared
 * across calls: listed names are left out of later requests, its size is capped by
 * getMetricBlacklistLimit, and hotDisable empties it. publish builds a data request from the
 * timeslice's registered metrics, sends it, and on failure calls handleMetricSendFailureEvent
 * before throwing.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.IMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A metric subscriber that provides a foundation on which to build
 * specific metric subscribers.
 */
public abstract class AMetricSubscriber implements IMetricSubscriber {

  /**
   * The limit passed when logging metrics that failed registration
   */
  private static final int MAX_BAD_METRIC_LOG_CHARS = 100;

  //The log
  protected ILogger logger;

  /**
   * Maximum number of metrics sent in a single registration request.
   */
  private static final int MAX_REGISTRATION_LOAD = 500;

  protected String controllerHost;
  protected int controllerPort;
  protected IEventGenerationService egs;

  /**
   * Set by flagMetricAsBlacklisted when a name could not be stored because the cap was reached,
   * and cleared only by hotDisable. It is volatile so a write on one thread is seen by others.
   */
  protected volatile boolean blacklistLimitHit = false;
  /**
   * Names of metrics that failed registration; these are skipped in
   * subsequent registration requests until cleared on hot disable.
   */
  protected ADConcurrentSet<String> blacklistedMetrics = new ADConcurrentSet<String>();

  /**
   * Keeps a nonzero registration execution code from being logged again on every call until a zero
   * code resets it. It is only set while debug logging is enabled.
   */
  private boolean loggedOnce = false;

  protected AMetricSubscriber(ILogger logger,
                              int controllerPort,
                              String controllerHost,
                              IEventGenerationService egs) {
    this.logger = logger;
    this.controllerPort = controllerPort;
    this.controllerHost = controllerHost;
    this.egs = egs;
  }

  protected abstract AgentType getAgentType();

  /**
   * Returns the max number of metrics that can be blacklisted.
   * Beyond this limit, blacklisting will no longer occur for
   * new metrics. This is more of safety measure so that
   * a malformed metric name does not cause the memory to be exhausted.
   */
  protected abstract int getMetricBlacklistLimit();

  protected abstract IMetricRegistrationRequest getMetricRegistrationRequest();

  protected abstract IMetricRegistrationRequest getMetricRegistrationResponse(IMetricRegistrationRequest metricRegistrationRequest, String responseBody) throws ResponseReadException;

  protected abstract void handleRegistrationRequestError(List<AgentRawMetricData> unregisteredMetrics, IHttpExecutionResponse httpExecutionResponse) throws MetricRegistrationException;

  protected abstract void handleRegistrationFailed(List<AgentRawMetricData> unregisteredMetrics);

  protected abstract void onMetricRegistrationEndEvent(List<RawMetricIdentifier> metricIDList,
                                                       Map<String, String> registeredMetrics,
                                                       List<AgentRawMetricData> unregisteredMetrics,
                                                       Set<String> invalidMetricNameSet);

  protected abstract IMetricDataRequest getMetricDataRequest();

  protected abstract IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse httpExecutionResponse) throws ResponseReadException;

  protected abstract void handleEmptyMetricDataRequest(IMetricDataRequest metricDataRequest);

  protected abstract void handleMetricSendFailureEvent(MetricsForTimeslice metricsForTimeslice);

  protected abstract void handleMetricDataResponse(MetricsForTimeslice metricsForTimeslice,
                                                   IMetricDataRequest metricDataRequest,
                                                   IMetricDataRequest metricDataResponse);

  protected abstract boolean isShouldMergeDuplicateMetrics();

  /**
   * @inheritDoc
   */
  @Override
  public List<AgentRawMetricData> registerMetrics(List<AgentRawMetricData> unregisteredMetrics,
                                                  IMetricAggregatorFactory aggregatorFactory)
      throws MetricRegistrationException {
    // A null or empty input returns an empty serializable list without contacting the controller.
    if (unregisteredMetrics == null || unregisteredMetrics.isEmpty()) {
      if (logger.isTraceEnabled())
        logger.trace("No metrics to process");
      return CollectionHelper.emptySerializableList();
    }
    // Nothing is sent before the config channel reports itself initialized; the caller gets an
    // empty list.
    if (!isInitialized()) {
      if (logger.isTraceEnabled()) {
        logger.trace("Config channel is not initialized");
      }
      return CollectionHelper.emptySerializableList();
    }

    // Large inputs are sent in pieces, for example 1,200 metrics go as chunks of 500, 500 and 200.
    // The last partial chunk is flushed by the !iterator.hasNext() test. An exception from any
    // chunk propagates, and the results of earlier chunks are not returned.
    if (unregisteredMetrics.size() > MAX_REGISTRATION_LOAD) {
      List<AgentRawMetricData> allSuccessfullyRegisteredMetrics = CollectionHelper.createLinkedList();

      List<AgentRawMetricData> unregisteredChunk = CollectionHelper.createLinkedList();
      int chunkCount = 0;
      for (Iterator<AgentRawMetricData> iterator = unregisteredMetrics.iterator(); iterator.hasNext(); ) {
        AgentRawMetricData metric = iterator.next();
        unregisteredChunk.add(metric);
        chunkCount++;
        if (chunkCount >= MAX_REGISTRATION_LOAD || !iterator.hasNext()) {
          //process the unregistered chunk as it is full
          List<AgentRawMetricData> registeredChunk = doRegisterMetrics(unregisteredChunk, aggregatorFactory);
          // addAll copies the elements before the chunk list is cleared and reused for the next
          // chunk.
          allSuccessfullyRegisteredMetrics.addAll(registeredChunk);
          //reset and move to next chunk
          unregisteredChunk.clear();
          chunkCount = 0;
        }
      }

      return allSuccessfullyRegisteredMetrics;
    } else {
      // Inputs of 500 or fewer go in a single request.
      return doRegisterMetrics(unregisteredMetrics, aggregatorFactory);
    }
  }

  private List<AgentRawMetricData> doRegisterMetrics(List<AgentRawMetricData> unregisteredMetrics,
                                                     IMetricAggregatorFactory aggregatorFactory)
      throws MetricRegistrationException {
    // Starts empty so the connection-limit and nonzero-execution-code paths return no metrics. It
    // is replaced by a new list only once the response carries ids.
    List<AgentRawMetricData> successfullyRegisteredMetrics = CollectionHelper.emptySerializableList();

    if (logger.isDebugEnabled()) {
      logger.debug("Registering metrics with the Controller");
    }

    //Create the request
    IMetricRegistrationRequest request = getMetricRegistrationRequest();
    List<RawMetricIdentifier> metricIDList = new ArrayList<RawMetricIdentifier>();
    for (AgentRawMetricData metric : unregisteredMetrics) {
      // Blacklisted names are left out of the request but stay in unregisteredMetrics, so the
      // loops below still visit them.
      if (blacklistedMetrics.contains(metric.getMetricIdentifier().getName()))
        continue;
      metricIDList.add(metric.getMetricIdentifier().toDTO());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Added for metric registration " + CollectionHelper.collectionToString(metricIDList));
    }

    request.setUnregisteredMetrics(metricIDList, getAgentType());

    //Send request
    IHttpExecutionResponse httpExecutionResponse = request.sendRequest();
    // Failures other than an active connection limit go to handleRegistrationRequestError, which
    // may throw. If it returns instead, processing continues with whatever body the response
    // holds.
    if (httpExecutionResponse.isExceptionHappened() ||
        httpExecutionResponse.isStatusNotOk() ||
        httpExecutionResponse.isConnectionLimitActive()) {

      logger.warn("Problem registering metrics: " + httpExecutionResponse.getExceptionMessage());

      // When the connection limit is active, the call returns an empty list with no exception and
      // without calling the error hook.
      if (httpExecutionResponse.isConnectionLimitActive()) {
        return successfullyRegisteredMetrics;
      } else {
        handleRegistrationRequestError(unregisteredMetrics, httpExecutionResponse);
      }
    }

    //Process response
    String responseBody = httpExecutionResponse.getResponseBody();

    if (logger.isDebugEnabled()) {
      logger.debug("Response body for metric registration " + responseBody);
    }

    // An empty body is only logged here; parsing is still attempted, and any failure is wrapped by
    // the catch below.
    if (StringOperations.isEmpty(responseBody)) {
      logger.warn("Invalid metric registration response from Controller");
    }

    try {
      IMetricRegistrationRequest response = getMetricRegistrationResponse(request, responseBody);
      Map<String, String> registeredMetrics = response.getRegisteredMetrics();

      // A nonzero execution code returns no metrics and blacklists nothing.
      if (response.getExecutionCode() != 0) {
        if (logger.isDebugEnabled()) {
          if (!loggedOnce) {
            loggedOnce = true;
            logger.error("Metric registration error: [" + response.getExecutionOutput() + "]");
          }
        }

        return successfullyRegisteredMetrics;
      } else {
        loggedOnce = false;
      }

      // An empty id map causes every metric in this chunk to be blacklisted, including names
      // skipped from the request, and to be purged from the aggregator factory when one is given.
      // The hook is then called and an exception is thrown.
      if (registeredMetrics == null || registeredMetrics.isEmpty()) {
        //in such cases, the response was '[]' and this can only mean something
        //has gone wrong on the server side

        List<String> unregisteredNames = new ArrayList<String>(unregisteredMetrics.size());
        for (AgentRawMetricData unregisteredMetric : unregisteredMetrics) {
          String name = unregisteredMetric.getMetricIdentifier().getName();
          unregisteredNames.add(name);
          //cache for blacklisting
          flagMetricAsBlacklisted(name);
          //purge
          if (aggregatorFactory != null) {
            aggregatorFactory.purge(unregisteredMetric.getMetricIdentifier());
          }
        }
        handleRegistrationFailed(unregisteredMetrics);

        // This exception is thrown inside the try block, so the catch below wraps it in a second
        // MetricRegistrationException carrying the response body.
        throw new MetricRegistrationException("Invalid metric registration response from controller, empty map returned. Metrics sent for registration \n" +
            CollectionHelper.collectionToString(unregisteredNames) +
            "\nResponse Object :" + responseBody);
      }

      successfullyRegisteredMetrics = CollectionHelper.createLinkedList();
      Set<String> invalidMetricNameSet = new HashSet<String>();

      //invalids
      List<String> invalidMetricNames = response.getInvalidMetrics();
      // Names the controller lists as invalid are blacklisted even if they are not part of this
      // chunk.
      for (String invalidMetricName : invalidMetricNames) {
        flagMetricAsBlacklisted(invalidMetricName);
        invalidMetricNameSet.add(invalidMetricName);
      }

      //valids
      for (AgentRawMetricData metric : unregisteredMetrics) {
        String name = metric.getMetricIdentifier().getName();
        String idOfMetric = registeredMetrics.get(name);
        // If the raw name has no entry, the name with its non-ASCII characters escaped is tried,
        // so such a metric can still match a key stored in escaped form.
        if (Objects.isNull(idOfMetric)) {
          String encodedName = StringEncoder.escapeNonAsciiCharacters(name);
          idOfMetric = registeredMetrics.get(encodedName);
        }
        //each successful metric in this map will have an id assoc. with it
        //if they do not, then they must be invalid
        if (StringOperations.isEmpty(idOfMetric)) {
          // A metric with no id, or an empty id, counts as invalid and is blacklisted.
          invalidMetricNameSet.add(name);
          flagMetricAsBlacklisted(name);
          continue;
        }

        long id = StringOperations.safeParseLong(idOfMetric);
        // A negative parsed id is treated like a missing one.
        if (id < 0) {
          invalidMetricNameSet.add(name);
          flagMetricAsBlacklisted(name);
          continue;
        }

        // The id is set on the caller's metric object in place, and that same object is returned
        // in the result list.
        metric.getMetricIdentifier().setId(id);
        successfullyRegisteredMetrics.add(metric);
      }

      if (!invalidMetricNameSet.isEmpty()) {
        logger.warn("Error in registering following metrics with controller ");
        // Output is bounded by MAX_BAD_METRIC_LOG_CHARS so a long invalid set does not flood the
        // log.
        CollectionUtils.logElements(invalidMetricNameSet, logger, CollectionUtils.LogType.WARN, MAX_BAD_METRIC_LOG_CHARS);
      }

      // The hook receives the identifiers actually sent, the controller's map, the whole input
      // chunk and the invalid names.
      onMetricRegistrationEndEvent(metricIDList, registeredMetrics, unregisteredMetrics, invalidMetricNameSet);

    } catch (Throwable t) {

      // Every Throwable in parsing, id mapping or the subclass hooks, including the exception
      // thrown above, is rethrown as MetricRegistrationException.
      logger.warn("Problem registering metrics with controller : ", t);
      throw new MetricRegistrationException("Error registering metrics with controller. Response:" + responseBody, t);
    }

    return successfullyRegisteredMetrics;
  }

  private void flagMetricAsBlacklisted(String metricName) {
    // Once the set holds the limit, no new name is stored. For example, with a limit of 1000 and
    // 1000 stored names, 1000 + 1 > 1000, so only the event attempt runs and the flag is set. A
    // name already in the set also takes this path when the set is full.
    if (blacklistedMetrics.size() + 1 > getMetricBlacklistLimit()) {
      fireMetricBlacklistCapIfNeeded();
      blacklistLimitHit = true;
    } else {
      blacklistedMetrics.add(metricName);
    }
  }

  private void fireMetricBlacklistCapIfNeeded() {
    EventType type = EventType.AGENT_METRIC_BLACKLIST_REG_LIMIT_REACHED;
    // The event goes out at most once per 15 minutes, using the per-type timestamp that
    // throwCappedInternalEvent records in the internal event generator. Its details hold the
    // current blacklist as a comma-separated string.
    if (egs.getInternalEventGenerator().lastEventTimedOut(type, 15 * 60 * 1000)) {

      String message = "Metric registration blacklist limit reached. Future metrics will not be registered.";
      logger.warn(message);
      Map<String, String> details = new HashMap<String, String>();
      details.put("Blacklisted metrics", StringOperations.convertToCommaSeparateString(blacklistedMetrics.getProperSet()));
      egs.getInternalEventGenerator().throwCappedInternalEvent(type,
          "Metric registration blacklist limit reached. Future metrics will not be registered.",
          details);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void publish(MetricsForTimeslice metricsForTimeslice) throws MetricSendException {
    if (logger.isTraceEnabled()) {
      logger.trace("Sending metric data to controller on host-[" + controllerHost + "] controller port [" + controllerPort + "]");
    }

    IMetricDataRequest metricDataRequest = getMetricDataRequest();
    // The request carries the timeslice start timestamp, which MetricAggregator has already
    // shifted to controller time.
    metricDataRequest.setTimestamp(metricsForTimeslice.getTimesliceStartTimestamp());

    // Handle duplicate metrics by merging them
    if (isShouldMergeDuplicateMetrics()) {
      // Merging modifies the timeslice's metric set before the registered array is read below.
      metricsForTimeslice.getMetrics().fixDuplicateMetrics(logger);
    }
    // Only metrics that already have controller ids are sent; unregistered metrics in the slice
    // are not included.
    AgentRawMetricData[] registeredMetrics = metricsForTimeslice.getMetrics().getRegisteredMetrics();

    for (AgentRawMetricData metric : registeredMetrics) {
      if (logger.isDebugEnabled()) {
        logger.debug("Adding metric to the Queue to publish [" + metric.getMetricIdentifier().getName() + "]");
      }
      metricDataRequest.addMetric(metric.toDTO());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Now publishing " + registeredMetrics.length + " metric data to the controller.");
    }

    IHttpExecutionResponse httpExecutionResponse = metricDataRequest.sendRequest();
    // An active connection limit only enters this branch together with an exception or a bad
    // status. In that case the warning is suppressed, but the failure hook and the exception still
    // happen.
    if (httpExecutionResponse.isExceptionHappened() ||
        httpExecutionResponse.isStatusNotOk()) {
      if (!httpExecutionResponse.isConnectionLimitActive()) {
        logger.warn("Error sending metric data to controller:" + httpExecutionResponse.getExceptionMessage());
      }

      handleMetricSendFailureEvent(metricsForTimeslice);

      throw new MetricSendException(httpExecutionResponse.getExceptionMessage());
    }

    // update metric count for reporting at MetricManager
    report2MetricManager(registeredMetrics.length);

    // Read the response
    IMetricDataRequest response = null;
    // The count was reported before this parse, so a publish whose response cannot be read is
    // still counted.
    try {
      response = getMetricDataResponse(httpExecutionResponse);

      if (logger.isDebugEnabled()) {
        logger.debug("Successfully published " + registeredMetrics.length + " metric data to the controller.");
      }

    } catch (ResponseReadException e) {
      logger.error("Error occurred in getting metric data response from the Controller", e);

      handleMetricSendFailureEvent(metricsForTimeslice);
      throw new MetricSendException(e);
    }

    // The subclass gets the timeslice, the request it sent and the parsed response to act on.
    handleMetricDataResponse(metricsForTimeslice, metricDataRequest, response);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void hotDisable() {
    if (logger.isDebugEnabled()) {
      logger.debug("Hot disable metric subscriber");
    }
    // Clearing the blacklist and the cap flag lets previously rejected names be sent again after
    // the subscriber is re-enabled.
    blacklistedMetrics.clear();
    blacklistLimitHit = false;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void hotEnable() {
    // Only logs; the blacklist stays empty from the preceding hotDisable.
    if (logger.isDebugEnabled()) {
      logger.debug("Hot enable metric subscriber");
    }
  }

  //Marks if the configuration channel is initialized
  @Override
  public abstract boolean isInitialized();

  /**
   * Empty by default. It is called after each publish that gets an OK HTTP response, with the
   * number of registered metrics sent.
   */
  public void report2MetricManager(int metricsCount) {
  }
}
