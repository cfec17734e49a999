package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.controller.api.constants.CallType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of a Synapse proxy service (ProxyServiceMessageReceiver.receive(messageContext)):
 * the receiver is shown in snapshots as "Synapse Proxy Service"; the transaction is a POJO
 * transaction of the receiver's method, continued when the server worker read a correlation
 * header from the request (SynapseServerWorkerCorrelationInterceptor).
 */
@Singleton
public class SynapseWebServiceInterceptor extends APOJOEntryPointInterceptor {

    /**
     * Shown in snapshots for the receiver class instead of its class name.
     */
    static final String DISPLAY_NAME = "Synapse Proxy Service";

    @Inject
    public SynapseWebServiceInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    /**
     * Registers the display name once per class: the mapping check keeps an existing mapping for
     * the class from being replaced. Nothing is added without a snapshot service or a class name.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        if (snapshotService != null && className != null && !snapshotService.hasMappingForClassName(className)) {
            snapshotService.addClassMapping(className, CallType.WEB_SERVICE, DISPLAY_NAME);
        }
    }

    @Override
    public String getName() {
        // Name and description are fixed strings, so they stay the same for every instance.
        return "com.fenvetra.SynapseWebServiceInterceptor";
    }

    @Override
    public String getDescription() {
        return "entry.synapse.ProxyService";
    }
}
