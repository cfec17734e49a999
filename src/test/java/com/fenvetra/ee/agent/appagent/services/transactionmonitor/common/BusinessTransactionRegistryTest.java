/*
 * Tests that a business transaction the registry discovers stays in its unregistered set until
 * registerTransactions runs a round through the registration channel, and that the id in the
 * channel's answer then makes it findable by name. setUp wires the registry to dynamic-proxy stubs
 * for its interface collaborators and to FakeController, a channel subclass that answers in
 * memory, and JUnit's @Before gives each test a fresh pair. The fake counts rounds, records the
 * names the last round carried and registers only names given ids through assign. One test checks
 * AgentBusinessTransaction equality and hashing across component ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * A business transaction discovered on this node is kept unregistered until a registration round
 * sends it to the controller; the controller's id then makes it a registered BT that later lookups
 * by name find.
 */
public class BusinessTransactionRegistryTest
{
    /**
     * Passed with every discovery and returned by the stubs' getComponentID, so the registry and
     * its collaborators see the same component.
     */
    private static final long COMPONENT_ID = 7L;
    /**
     * Lookups must use the same entry type string as discovery for getRegisteredTransaction to
     * find the transaction.
     */
    private static final String ENTRY_TYPE = "SERVLET";

    private FakeController controller;
    private BusinessTransactionRegistry registry;

    @Before
    public void setUp()
    {
        IConfigManager configManager = stub(IConfigManager.class);
        IMetricHandler metricHandler = stub(IMetricHandler.class);
        // The handler is built with nulls, so getEventService is overridden to hand back a stub
        // event service.
        EventHandler eventHandler = new EventHandler(null, null)
        {
            @Override
            public IEventGenerationService getEventService()
            {
                return stub(IEventGenerationService.class);
            }
        };
        // The same exit call registry and backend delegate go to both the fake channel and the
        // registry.
        ExitCallRegistry exitCallRegistry = new ExitCallRegistry(null, null, configManager, null);
        BackendRegistrationDelegate backendDelegate = new BackendRegistrationDelegate(exitCallRegistry);
        controller = new FakeController(configManager, metricHandler, backendDelegate);
        // The fake is the registry's channel, so registerTransactions reaches
        // FakeController.registerWithController and no network call is made.
        registry = new BusinessTransactionRegistry(stub(IAgentSchedulerManager.class), configManager, metricHandler,
                stub(IAgentDelegate.class), eventHandler, new BTLogger(), exitCallRegistry, backendDelegate, null, controller,
                new BTOverflowCounter(), new BTThresholdCalculator(), new BTConfigUpdateHandler(),
                new PercentileMethodProperty(configManager));
    }

    @Test
    public void discoveredTransactionIsRegisteredWithTheControllerId()
    {
        AgentBusinessTransaction discovered = registry.reportDiscoveredTransaction("/checkout", null, ENTRY_TYPE,
                BusinessTransactionType.SERVLET, COMPONENT_ID);
        assertNotNull(discovered);
        assertEquals(1, registry.unregisteredTransactionsSize());
        // Before any round the transaction is only unregistered, so a lookup by name finds
        // nothing.
        assertNull(registry.getRegisteredTransaction("/checkout", ENTRY_TYPE, null));

        controller.assign("/checkout", 1001L);
        registry.registerTransactions();

        assertEquals(1, controller.rounds);
        assertEquals(Collections.singletonList("/checkout"), controller.lastSentNames);
        assertEquals(0, registry.unregisteredTransactionsSize());
        AgentBusinessTransaction registered = registry.getRegisteredTransaction("/checkout", ENTRY_TYPE, null);
        // The registered entry is the very object returned at discovery, now carrying the id 1001
        // from the fake's answer.
        assertSame(discovered, registered);
        assertEquals(1001L, registered.getId());
    }

    @Test
    public void transactionTheControllerDoesNotRegisterStaysUnregistered()
    {
        // Only /a gets an id, so the answer leaves /b out and the registry keeps /b waiting.
        registry.reportDiscoveredTransaction("/a", null, ENTRY_TYPE, BusinessTransactionType.SERVLET, COMPONENT_ID);
        registry.reportDiscoveredTransaction("/b", null, ENTRY_TYPE, BusinessTransactionType.SERVLET, COMPONENT_ID);

        controller.assign("/a", 11L);
        registry.registerTransactions();

        assertEquals(11L, registry.getRegisteredTransaction("/a", ENTRY_TYPE, null).getId());
        assertNull(registry.getRegisteredTransaction("/b", ENTRY_TYPE, null));
        assertEquals(1, registry.unregisteredTransactionsSize());

        // the next round sends only what is still unregistered
        controller.assign("/b", 12L);
        registry.registerTransactions();
        assertEquals(Collections.singletonList("/b"), controller.lastSentNames);
        assertEquals(12L, registry.getRegisteredTransaction("/b", ENTRY_TYPE, null).getId());
    }

    @Test
    public void sameNameDiscoveredTwiceIsOneTransaction()
    {
        // Reporting the same name, entry type and component twice returns the first object and
        // adds nothing to the unregistered set.
        AgentBusinessTransaction first = registry.reportDiscoveredTransaction("/same", null, ENTRY_TYPE,
                BusinessTransactionType.SERVLET, COMPONENT_ID);
        AgentBusinessTransaction second = registry.reportDiscoveredTransaction("/same", null, ENTRY_TYPE,
                BusinessTransactionType.SERVLET, COMPONENT_ID);
        assertSame(first, second);
        assertEquals(1, registry.unregisteredTransactionsSize());
    }

    @Test
    public void transactionsEqualAcrossComponentsAreFoundInAHashSet()
    {
        // equality leaves the component out, so the hash must too
        AgentBusinessTransaction here = new AgentBusinessTransaction(COMPONENT_ID, ENTRY_TYPE, "/same");
        // Components 7 and 8 differ, yet the two must be equal and share a hash bucket.
        AgentBusinessTransaction there = new AgentBusinessTransaction(COMPONENT_ID + 1, ENTRY_TYPE, "/same");
        assertEquals(here, there);
        assertTrue(new HashSet<AgentBusinessTransaction>(Collections.singleton(here)).contains(there));
    }

    @Test
    public void noRoundIsSentWhenNothingIsWaiting()
    {
        // With nothing discovered, registerTransactions must not call the channel at all: rounds
        // stays 0 and the sent names keep their initial empty list.
        registry.registerTransactions();
        assertEquals(0, controller.rounds);
        assertTrue(controller.lastSentNames.isEmpty());
    }

    /**
     * Stands in for the controller channel: registers the BT names it was told to, with the given
     * ids, and leaves the others out of the answer.
     */
    static final class FakeController extends BTRegistrationChannel
    {
        /**
         * Names the tests have given ids to; a sent name missing here is left out of the answer.
         */
        private final java.util.Map<String, Long> ids = new java.util.HashMap<String, Long>();
        int rounds;
        /**
         * Starts empty so a test with no round sees an empty list; every round replaces it.
         */
        List<String> lastSentNames = new ArrayList<String>();

        FakeController(IConfigManager configManager, IMetricHandler metricHandler, BackendRegistrationDelegate backendDelegate)
        {
            // Collaborators the fake never uses are passed as null.
            super(configManager, metricHandler, null, backendDelegate, null);
        }

        void assign(String name, long id)
        {
            ids.put(name, id);
        }

        @Override
        BTRegistrationResponseObject registerWithController(List<BusinessTransaction> transactionsToRegister, long[] eumCanEnableArray)
        {
            // Counts the round, records the names in the order sent, and for each name with an
            // assigned id answers with a new transaction copying name, entry type and component
            // plus that id; e.g. /a and /b sent with only /a assigned yields names [/a, /b] and
            // one registered answer with id 11.
            rounds++;
            lastSentNames = new ArrayList<String>();
            final List<BusinessTransaction> registered = new ArrayList<BusinessTransaction>();
            for (BusinessTransaction sent : transactionsToRegister)
            {
                lastSentNames.add(sent.getInternalName());
                Long id = ids.get(sent.getInternalName());
                if (id != null)
                {
                    BusinessTransaction answer = new BusinessTransaction(sent.getInternalName(), sent.getEntryPointTypeString(),
                            sent.getComponentId());
                    answer.setId(id);
                    registered.add(answer);
                }
            }
            // Unregistered and invalid lists are empty, so a name without an id is simply absent
            // from the answer, which the second test shows leaves it in the registry's
            // unregistered set.
            return new BTRegistrationResponseObject(null)
            {
                @Override
                public Collection<BusinessTransaction> getRegisteredTransactions()
                {
                    return registered;
                }

                @Override
                public Collection<BusinessTransaction> getUnregisteredTransactions()
                {
                    return Collections.emptyList();
                }

                @Override
                public Collection<BusinessTransaction> getInvalidTransactions()
                {
                    return Collections.emptyList();
                }
            };
        }
    }

    /**
     * An implementation of the interface that answers every call with a neutral value: another
     * stub for an interface result, zero or false for a primitive, the component id for
     * getComponentID, true for isControllerCommunicationActive, a fresh data holder for
     * createBTPerfDataHolder, and null otherwise.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type)
    {
        // The handler's checks run in order, so the special cases must come before the general
        // return-type branches that would otherwise catch them.
        return (T) Proxy.newProxyInstance(BusinessTransactionRegistryTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        String name = method.getName();
                        Class<?> rt = method.getReturnType();
                        if (name.equals("equals"))
                        {
                            // Identity equality and identity hash let a stub work as a key in
                            // hash-based collections.
                            return proxy == args[0];
                        }
                        if (name.equals("hashCode"))
                        {
                            return System.identityHashCode(proxy);
                        }
                        if (name.equals("toString"))
                        {
                            return "stub " + type.getSimpleName();
                        }
                        // Checked before the long branch, which would otherwise return 0 instead
                        // of 7.
                        if (name.equals("getComponentID") && rt == long.class)
                        {
                            return COMPONENT_ID;
                        }
                        // Checked before the boolean branch, which would otherwise return false.
                        if (name.equals("isControllerCommunicationActive"))
                        {
                            return true;
                        }
                        // The holder is a concrete class, so without this branch it would fall
                        // through to null.
                        if (rt == BTPerformanceDataHolder.class)
                        {
                            return new BTPerformanceDataHolder(COMPONENT_ID, null, null);
                        }
                        if (rt == String.class)
                        {
                            return null;
                        }
                        // Interface results get a further stub, so chained calls keep returning
                        // non-null objects; each call builds a new proxy, so two results are never
                        // equal to each other.
                        if (rt.isInterface())
                        {
                            return stub(rt);
                        }
                        // A proxy must return a boxed value of the exact primitive type: null
                        // would throw NullPointerException and a wrong wrapper ClassCastException.
                        if (rt == boolean.class)
                        {
                            return false;
                        }
                        if (rt == long.class)
                        {
                            return 0L;
                        }
                        if (rt == int.class)
                        {
                            return 0;
                        }
                        if (rt == double.class)
                        {
                            return 0d;
                        }
                        if (rt == float.class)
                        {
                            return 0f;
                        }
                        if (rt == short.class)
                        {
                            return (short) 0;
                        }
                        if (rt == byte.class)
                        {
                            return (byte) 0;
                        }
                        if (rt == char.class)
                        {
                            return (char) 0;
                        }
                        // Reached for void methods and for class-typed results other than the
                        // holder.
                        return null;
                    }
                });
    }
}
