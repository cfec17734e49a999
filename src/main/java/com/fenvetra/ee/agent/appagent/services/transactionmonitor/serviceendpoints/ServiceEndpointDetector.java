package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Finds the service endpoint of an entry point call: exclude rules first (a match means no
 * endpoint), then the endpoint definitions; the endpoint found is registered and its call is put
 * on the thread's stack of running service endpoints until endServiceEndpoint.
 */
@Singleton
public class ServiceEndpointDetector implements IServiceEndpointDetector
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServiceEndpointDetector");

    private final IServiceEndpointRegistry registry;
    private final IServiceEndpointResolver excludeResolver = new ServiceEndpointExcludeRuleResolver();
    private final IServiceEndpointResolver definitionResolver = new ServiceEndpointDefinitionResolver();

    @Inject
    public ServiceEndpointDetector(ServiceEndpointRegistry registry)
    {
        this.registry = registry;
    }

    @Override
    public ServiceEndPointADD identifyEntryServiceEndPoint(IBTContext btContext, ICurrentTransactionContext ctc, Object invokedObject,
                                                           String className, String methodName, Object[] paramValues,
                                                           int transformationId, ITransactionMonitor transactionMonitor,
                                                           IEntryPointDelegate entryPointDelegate, ATransactionAcceptor acceptor,
                                                           IMatchPointRuleMatcher ruleMatcher, IMatchPointPayload payload)
    {
        // With no BT context, no delegate, or the thread's endpoint limit reached, no rule is even
        // looked at.
        if (btContext == null || entryPointDelegate == null || isMaxServiceEndpointPerThreadReached(btContext))
        {
            return null;
        }
        ServiceEndPointConfiguration configuration = entryPointDelegate.getServiceEndPointConfig();
        if (configuration == null || !configuration.isEnabled())
        {
            return null;
        }
        // Exclude rules run before definitions, so an endpoint matching both is excluded. Swapping
        // the two steps would register and push endpoints that should be excluded.
        ServiceEndpoint excluded = excludeResolver.resolveServiceEndpoint(configuration, payload, ruleMatcher, entryPointDelegate,
                acceptor, transactionMonitor, transformationId);
        if (excluded != null)
        {
            logger.debug("Service endpoint excluded: " + excluded);
            return null;
        }
        ServiceEndpoint sep = definitionResolver.resolveServiceEndpoint(configuration, payload, ruleMatcher, entryPointDelegate,
                acceptor, transactionMonitor, transformationId);
        if (sep == null)
        {
            return null;
        }
        // register does not use the transaction monitor, so passing null here loses nothing.
        ServiceEndPointADD add = register(btContext, ctc, null, sep);
        // Only a non-null add is pushed, so each push has its pop in endServiceEndpoint. A failed
        // registration leaves the stack as it was.
        if (add != null)
        {
            btContext.pushServiceEndPoint(add);
        }
        return add;
    }

    @Override
    public boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext)
    {
        // Without a registry the limit never counts as reached.
        return registry != null && registry.isMaxServiceEndpointPerThreadReached(btContext);
    }

    /**
     * Registers the endpoint (or finds its id) and starts a call of it for the transaction; null
     * when the endpoint cannot be registered (limits reached).
     */
    @Override
    public ServiceEndPointADD register(IBTContext btContext, ICurrentTransactionContext ctc, TransactionMonitor transactionMonitor,
                                       ServiceEndpoint sep)
    {
        if (sep == null || registry == null)
        {
            return null;
        }
        Long id = registry.registerServiceEndpoint(sep);
        // Null only when three things hold: no id came back, none was set before, and the per-type
        // limit is reached. An endpoint that already holds an id still gets a call past the limit.
        if (id == null && sep.getAddID() == null && registry.isServiceEndpointPerTypeLimitReached(sep))
        {
            return null;
        }
        // Only an id returned by this registration is recorded on the transaction context.
        if (id != null && ctc != null)
        {
            ctc.addServiceEndPointId(id);
        }
        return new ServiceEndPointADD(sep);
    }

    /**
     * Ends the innermost running service endpoint call of the thread.
     */
    @Override
    public void endServiceEndpoint(boolean error)
    {
        IBTContext btContext = com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService
                .getTransactionMonitor().getBTContext();
        // An empty stack returns before the pop, so an end with no matching start does nothing.
        if (btContext == null || btContext.getServiceEndPointStackSize() == 0)
        {
            return;
        }
        ServiceEndPointADD add = btContext.popServiceEndPoint();
        if (add != null)
        {
            add.end(error);
        }
    }
}
