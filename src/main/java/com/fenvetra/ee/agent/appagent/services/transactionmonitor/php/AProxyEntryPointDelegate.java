package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the entry points of the native agents served by the proxy (PHP, Python, ...). Nothing is
 * instrumented in this JVM: the native agent detects the request and the proxy names the BT with
 * this delegate's configuration and acceptor.
 */
public abstract class AProxyEntryPointDelegate extends AEntryPointDelegate
{
    /**
     * Fixed at construction and handed to every acceptor this delegate creates.
     */
    private final BusinessTransactionType businessTransactionType;

    protected AProxyEntryPointDelegate(BusinessTransactionType businessTransactionType, String entryPointTypeString)
    {
        super(entryPointTypeString);
        this.businessTransactionType = businessTransactionType;
    }

    public BusinessTransactionType getBusinessTransactionType()
    {
        return businessTransactionType;
    }

    @Override
    protected void initTransactionAcceptor()
    {
        // The acceptor gets the BT type and the entry point type string given at construction.
        // This way the proxy names transactions with this delegate's settings.
        txAcceptor.set(new ProxyTransactionAcceptor(businessTransactionType, getEntryPointTypeString()));
    }

    /**
     * The native agent instruments the application, so starting only marks the delegate started.
     */
    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                          ITransactionSnapshotServiceBase snapshotService,
                          TransactionMatchPointConfig transactionMatchPointConfig,
                          ServiceEndPointConfiguration serviceEndPointConfiguration)
    {
    }

    /**
     * The acceptor of a proxy entry point: the shared acceptor logic, for this entry point type.
     */
    static final class ProxyTransactionAcceptor extends ATransactionAcceptor
    {
        private final BusinessTransactionType type;
        private final String entryPointType;
        private final IMatchPointRuleMatcher matcher;

        ProxyTransactionAcceptor(BusinessTransactionType type, String entryPointType)
        {
            // The monitor for the acceptor and the one for its matcher are both looked up from
            // TransactionMonitoringService when the acceptor is built.
            super(TransactionMonitoringService.getTransactionMonitor());
            this.type = type;
            this.entryPointType = entryPointType;
            // the native web entry points use servlet style (URI, host, parameter...) match rules
            this.matcher = new ServletMatcher(TransactionMonitoringService.getTransactionMonitor());
        }

        @Override
        protected BusinessTransactionType getBusinessTransactionType()
        {
            return type;
        }

        @Override
        protected String getTransactionEntryPointType()
        {
            return entryPointType;
        }

        @Override
        protected IMatchPointRuleMatcher getEntryPointRuleMatcher()
        {
            return matcher;
        }
    }
}
