/*
 * Declares the calls that accept a detected request as a business transaction and give it a name.
 * Payload-based calls take the match-point payload, a detection-mapping time and an IConfigHolder.
 * A continuing transaction comes in either as correlation headers with a trace context or as an
 * ITransactionContinuationInfo. Service end points, transient BTs and pending BTInfo checks each
 * have their own calls, and getOrCreateTransaction looks up or creates an AgentBusinessTransaction
 * by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

public interface ITransactionAcceptor
{
    /**
     * Both accept calls return a boolean and share the same parameter list; the second one is for
     * pending transactions.
     */
    boolean acceptAndIdentifyTransaction(IMatchPointPayload payload, int timeOfDetectionMapping, IConfigHolder config);

    boolean acceptAndIdentifyPendingTransaction(IMatchPointPayload pt, int timeOfDetectionMapping, IConfigHolder config);

    /**
     * The two overloads carry a continuation in different forms: raw headers plus a trace context,
     * or an already built continuation object.
     */
    boolean processContinuingTransaction(CorrelationHeaders correlationHeaders, TraceContext traceContext);

    public boolean processContinuingTransaction(ITransactionContinuationInfo itransactionContinuationInfo);


    /**
     * createIfDoesNotExist decides whether a missing name leads to a new transaction, and the
     * four-argument overload adds the automated-trigger choice.
     */
    AgentBusinessTransaction getOrCreateTransaction(String name, DiscoveryNamingConfig namingConfig, boolean createIfDoesNotExist);

    /**
     * @param fireAutomatedTriggerOnServerSide whether to fire automated triggers against the newly created transaction
     */
    AgentBusinessTransaction getOrCreateTransaction(String name, DiscoveryNamingConfig spec, boolean createIfDoesNotExist, boolean fireAutomatedTriggerOnServerSide);

    /**
     * @param ctc - may be null if turbo mode is active
     */
    ServiceEndPointADD acceptAndIdentifyServiceEndPoint(IBTContext bTContext, ICurrentTransactionContext ctc, Object handler, String entrypointClass, String entrypointMethod, Object[] methodParams, int key, ITransactionMonitor cachedTransactionMonitor, IEntryPointDelegate requestResolver, IMatchPointPayload payload);

    /**
     * Returns null if transient BT failed, otherwise returns the name of the BT.
     *
     * @return name of transient BT or null.
     */
    String acceptAndIdentifyTransientBT(IMatchPointPayload payload, int entryPointType, IConfigHolder cachedConfigHolder, boolean stopTurboFlow);

    /**
     * validatePendingBt and filterPendingBt both take a pending BTInfo and return nothing, so
     * their effect shows only in the state they change.
     */
    void validatePendingBt(BTInfo pendingBTInfo);

    void filterPendingBt(BTInfo pendingBTInfo);

    /**
     * The liveMode flag lets the same naming call serve live-mode BTs as well as ordinary ones.
     */
    String getNameFromConfiguredNamingScheme(IMatchPointPayload entrypointInfo, DiscoveryNamingConfig namingScheme, IEntryPointDelegate delegate, boolean liveMode);

    IServiceEndpointDetector getServiceEndpointDelegate();
}
