/*
 * Classifies Spring Integration entry points as POJO business transactions. It matches them with
 * its own POJORuntimeMatcher and gets each transaction name from SpringIntegrationHelper, which
 * reads the match-point payload. Every resolved transaction is paired with the built-in entry
 * point definition from SpringIntegrationRuleApplier. Whether discovery runs depends on a flag
 * read from the global transaction monitor, not on the config holder that is passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import java.util.Collections;

public class SpringIntegrationTransactionAcceptor extends ATransactionAcceptor {
    /**
     * This logger is also handed to SpringIntegrationHelper.discoverBTName, so naming problems are
     * logged under this category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationTransactionAcceptor");
    /**
     * Each acceptor instance holds one matcher and always returns it from
     * getEntryPointRuleMatcher.
     */
    private final IMatchPointRuleMatcher ruleMatcher = new POJORuntimeMatcher();

    public SpringIntegrationTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    /**
     * Lets tests pass in agent properties, a service endpoint detector and a scheduler manager
     * instead of the base class defaults.
     */
    @VisibleForTesting
    public SpringIntegrationTransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties, IServiceEndpointDetector sepDelegate, IAgentSchedulerManager agentSchedulerManager) {
        super(transactionMonitor, agentProperties, sepDelegate, agentSchedulerManager);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected String getTransactionEntryPointType() {
        // Uses the enum constant's name, so this always matches the type returned by
        // getBusinessTransactionType.
        return BusinessTransactionType.POJO.name();
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return this.ruleMatcher;
    }

    /**
     * The name comes only from the payload. The cast requires a BasicMatchPointPayload; any other
     * payload type throws ClassCastException. The result starts with an empty name set, which is
     * then replaced by a one-element set holding the discovered name.
     */
    @Override
    protected ResolvedTransaction identifyCustomBusinessTransaction(IMatchPointPayload matchPointPayload, int transformationId, ITransactionMonitor txMonitor, IConfigHolder entryPointDelegate) {
        ResolvedTransaction resolvedTransaction = new ResolvedTransaction(AgentCollectionHelper.emptySet());
        String txName = SpringIntegrationHelper.discoverBTName(((BasicMatchPointPayload)matchPointPayload), logger);
        resolvedTransaction.setMatchingNames(Collections.singleton(txName));
        // Every Spring Integration transaction is tied to the same built-in entry point
        // definition, whatever its name.
        resolvedTransaction.setMatchedCustomMatchPointDefinition(SpringIntegrationRuleApplier.getOOTBEntryPointDef());
        return resolvedTransaction;
    }

    /**
     * The configHolder argument is not read; the flag comes from the static transaction monitor,
     * so it applies to every acceptor instance at once.
     */
    @Override
    protected boolean isDiscoveryEnabled(IConfigHolder configHolder) {
        return TransactionMonitoringService.getTransactionMonitor().isSpringIntegrationEntryPointDetectionEnabled();
    }

}
