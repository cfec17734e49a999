/*
 * Base for interceptors that, on a message receive, start a business transaction and also report
 * the receive as an incoming exit call into it. A subclass calls startBTWithTransactionName, which
 * opens the BT through a BTHelperForQueueReceive and, when OpenTelemetry is enabled, attaches an
 * incoming span to the current transaction. Later the subclass calls stopBTAndSendExitMetrics,
 * which reports exit-call metrics, then closes the BT and ends the span. Metrics are reported only
 * when the current transaction holds request metadata of the subclass's datastore type and that
 * metadata's payload is not TRUE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitRequestMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;
import java.util.List;

public abstract class AEntryExitInterceptor extends AFastTransactionExitPointInterceptor {
  private IADLogger logger = ADLoggerFactory.getLogger(AEntryExitInterceptor.class);
  /**
   * Its boolean results decide whether a span is created on start and ended on stop.
   */
  private final BTHelperForQueueReceive btHelper;
  /**
   * Supplies this agent's component ID as the target of the component link built in
   * sendExitMetrics.
   */
  private final IConfigurationChannel configChannel;

  protected AEntryExitInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms, IConfigurationChannel configChannel) {
    super(args);
    // getDatastoreMetadataType runs here, inside the base constructor and before any subclass
    // field is assigned, so implementations must not read their own instance fields.
    btHelper = new BTHelperForQueueReceive(tms, getDatastoreMetadataType());
    this.configChannel = configChannel;
  }

  /**
   * Keys the request data store lookup in sendExitMetrics and is also passed to the BT helper, so
   * both sides agree on which transactions belong to this interceptor.
   */
  protected abstract RequestDataStoreMetadataType getDatastoreMetadataType();
  /**
   * Called only when a non-null correlation object reaches startBTWithTransactionName.
   */
  protected abstract void setSocketEventInCTC(Object socketEventCorrelationObject);

  //Used by sub classes to start a new BT
  protected void startBTWithTransactionName(Object invokedObject, Object[] paramValues, Object returnValue, String spanName, String txName,
      CorrelationHeaders headers, Object socketEventCorrelationObject) {
    // headers must be non-null. A span is created only if the helper actually started a BT, and
    // createSpan also returns early when OpenTelemetry is off.
    if(btHelper.startBTWithTransactionName(txName, headers.getSingularityHeader())) {
      createSpan(invokedObject, paramValues, returnValue, spanName);
    }
    // This runs whether or not a BT was started.
    if(socketEventCorrelationObject != null) {
      setSocketEventInCTC(socketEventCorrelationObject);
    }
  }

  //Used by sub classes to close the open BT
  protected void stopBTAndSendExitMetrics(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    // Metrics are sent first, while the BT is still current, because sendExitMetrics reads the
    // current transaction context.
    sendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
    // Because of the order of the condition, closeCurrentBT always runs, and the span is ended
    // only if a BT was closed and OpenTelemetry is enabled.
    if(btHelper.closeCurrentBT() && isOpenTelemetryEnabled()) {
      endIncomingSpan();
    }
  }

  /**
   * Returns without reporting when there is no current transaction, when the transaction has no
   * metadata of this type, or when the metadata's payload is TRUE.
   */
  private void sendExitMetrics(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    ICurrentTransactionContext ctc = this.txMonitor.getBTContext().getCurrentTransaction();
    if (ctc == null) {
      this.logger.debug("no transaction in progress");
      return;
    }
    // A null result means the current transaction was not started with this interceptor's metadata
    // type.
    RequestDataStoreMetadata md = ctc.getRequestDataStore().getRequestDataStoreMetadata(this.getDatastoreMetadataType());
    if (md == null) {
      this.logger.debug("found a different transaction in progress, not doing anything");
    } else {
      AsyncExitRequestMetadata isCorrelationAvailable = (AsyncExitRequestMetadata) md;
      // Boolean.TRUE.equals treats a null payload like FALSE, so metrics are still reported in
      // that case.
      if (Boolean.TRUE.equals(isCorrelationAvailable.getPayLoad())) {
        this.logger.debug("Since correlation header is available no exit call metrics would be generated");
        return;
      }
      try {
        String tName = ctc.getTransaction().getInternalName();
        // The parameter values come from getParamValuesForExitCall, which by default is a
        // one-element array holding the transaction's internal name.
        CurrentExitCall exitCall = this.createCurrentExitCall(txMonitor.getBTContext(),
            this, invokedObject, className, methodName, this.getParamValuesForExitCall(invokedObject, tName), transformationId);
        this.identifyBackend(exitCall, invokedObject, className, methodName, paramValues, (Throwable) null,
            null, null);
        AgentBusinessTransaction bt = ctc.getTransaction();
        // With a resolved component ID, the receive is recorded as a registered incoming call from
        // that component to this one. Otherwise it is reported only if the context already holds
        // exit-call info.
        if (exitCall.getComponentID() != null) {
          ComponentLink link = new ComponentLink(exitCall.getComponentID(), this.configChannel.getComponentIDString(),
              exitCall.getExitType(), exitCall.getExitSubtype());


          // The caller list holds just this one link.
          List<ComponentLink> callerComponentList = Arrays.asList(link);
          this.txMonitor.getComponentMetricReporter().addToIncomingCallOccurrence(link.getFromComponentID(),
              callerComponentList, link.getExitPointType(), link.getExitPointSubType());
          bt.getPerformanceDataHolder().reportRegisteredIncomingExitCallData(ctc, link.getFromComponentID(),
              this.getExitPointType(), this.getExitPointName(),
              null, true, exitCall.getElapsedTime(), false, exitCall.isTimeElapsedInNanos(), exitCall,
              exitCall.getExitComponent(), exitCall.getHeapAllocationsInExit());
        } else {
          CurrentExitCall cec = ctc.getCurrentExitCall();
          if (cec != null && cec.getExitCallInfo() != null) {
            bt.getPerformanceDataHolder().reportUnregisteredExitCallData(ctc, ctc.getCurrentExitCall().getExitCallInfo(),
                this.getExitPointType(), this.getExitPointName(), ctc.getCallerComponentList(),
                true, exitCall.getElapsedTime(), false, exitCall.isTimeElapsedInNanos(), exitCall,
                exitCall.getExitComponent(), exitCall.getHeapAllocationsInExit());
          }
        }
      } catch (Exception e) {
        this.logger.error("Exception while sending exit call metrics.", e);
      }
    }
  }

  /**
   * Empty override, so an outgoing-span request has no effect in subclasses unless they override
   * it again.
   */
  @Override
  protected void createOutgoingSpan(Object invokedObject, String className, String methodName, Object[] paramValues,
      int transformationId, CurrentExitCall currentExitCall, IBTContext btContext,
      ITransactionContinuationInfo correlationInfo) { }

  protected void createSpan(Object invokedObject, Object[] paramValues, Object returnValue, String spanName) {
    if (!isOpenTelemetryEnabled()) {
      return;
    }
    // Null or empty parameters are replaced by the return value. For example, null params with
    // return value r become {r}, so the propagator and attributes see r as the first argument.
    paramValues = paramValues != null && paramValues.length != 0 ? paramValues : new Object[]{returnValue};
    OtelTraceContextProvider contextProvider = otelSdk.createOtelTraceContextProvider(spanName,
        provideAppdynamicsPropagator(invokedObject, paramValues, returnValue),
        provideAppdynamicsSpanAttributes(invokedObject, paramValues, null),
        true);
    OtelSpan otelSpan = otelSdk.createIncomingSpan(contextProvider);
    IBTContext btContext = txMonitor.getBTContext();
    // Assumes a current transaction exists, which holds when this is called right after the helper
    // started a BT.
    btContext.getCurrentTransaction()
        .getTransactionIdentificationContext()
        .setOtelSpan(otelSpan);
  }

  protected void endIncomingSpan() {
    otelSdk.endConsumerSpan();
  }

  /**
   * Hook for subclasses to supply other exit-call parameters.
   */
  protected String[] getParamValuesForExitCall(Object invokedObject, String tName) {
    return new String[]{tName};
  }

  /**
   * For example, destination "orders" and method "poll" give "orders poll".
   */
  protected String getSpanName(String destination, String methodName) {
    return destination + " " + methodName;
  }
}
