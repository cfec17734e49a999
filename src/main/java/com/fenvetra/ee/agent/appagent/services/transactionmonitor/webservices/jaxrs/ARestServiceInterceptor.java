/*
 * Serves as the shared base for REST entry-point interceptors. It fixes the entry point type as
 * WEB_SERVICE, returns the injected JaxRsTransactionAcceptor as the transaction acceptor, and
 * registers a snapshot display name for each intercepted class. Subclasses supply the REST
 * payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.controller.api.constants.CallType;

public abstract class ARestServiceInterceptor extends ATransactionEntryPointInterceptor {

    /**
     * This prefix is joined with a class name, so com.example.Foo is displayed as "Rest Service -
     * com.example.Foo".
     */
    public static final String REST_SERVICE_DESC = "Rest Service - ";
    private final JaxRsTransactionAcceptor transactionAcceptor;

    public ARestServiceInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor) {
        super(args);
        this.transactionAcceptor = jaxRsTransactionAcceptor;
    }

    @Override
    public String getEntryPointType() {
        return "WEB_SERVICE";
    }

    /**
     * Each subclass provides its payload here; this class itself never calls it.
     */
    protected abstract RestPayload getRestPayload();

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The snapshot service is fetched from the static transaction monitor, and the btContext
        // and payload parameters are not used.
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor()
                .getSnapshotService();
        // The mapping is keyed by the raw class name under CallType.WEB_SERVICE.
        snapshotService.addClassMapping(className, CallType.WEB_SERVICE, ARestServiceInterceptor.REST_SERVICE_DESC + className);
    }

    @Override
    public ITransactionAcceptor getTransactionAcceptor() {
        return transactionAcceptor;
    }
}
