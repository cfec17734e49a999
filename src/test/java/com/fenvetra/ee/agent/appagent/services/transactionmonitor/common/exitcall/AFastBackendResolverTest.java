package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.AgentExitInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * An exit call is named by its resolver, queued as a new backend, and once the controller has
 * registered and then resolved that backend the next call carries the backend id and the
 * component id; a call whose backend has no component yet tells the receiving tier not to
 * detect a transaction.
 */
public class AFastBackendResolverTest
{
    private ExitCallRegistry registry;
    private HostPortResolver resolver;

    @Before
    public void setUp()
    {
        // All four collaborators are null; these tests use only the registration queue and the
        // agent exit info.
        registry = new ExitCallRegistry(null, null, null, null);
        resolver = new HostPortResolver(registry);
    }

    @Test
    public void newBackendIsQueuedForRegistration()
    {
        TestExitCall call = new TestExitCall();
        // Target is the invoked object, so the identifying properties are HOST=db.local and
        // PORT=5432.
        resolver.identifyBackendHost(new Target("db.local", 5432), "Client", "execute", new Object[0], null, null, null, call);

        ExitCallInfo info = call.getExitCallInfo();
        assertNotNull(info);
        assertEquals("db.local:5432", info.getDisplayName());
        assertEquals("db.local", info.getIdentifyingProperties().get("HOST"));
        assertTrue(registry.hasBackendsToRegister());
        assertEquals(1, registry.getBackendsToRegister().size());
        // A backend id is given only once the controller has registered the backend.
        assertNull("backend not registered yet", call.getBackendCallID());
    }

    @Test
    public void registeredBackendGivesBackendIdThenResolutionGivesComponent()
    {
        TestExitCall first = new TestExitCall();
        resolver.identifyBackendHost(new Target("db.local", 5432), "Client", "execute", new Object[0], null, null, null, first);
        ExitCallInfo info = first.getExitCallInfo();

        // registration round: the controller gives the backend id 77, not yet resolved
        registry.onBackendRegistered(info, 77L, null, false);
        // Registration takes the backend off the queue.
        assertFalse(registry.hasBackendsToRegister());

        TestExitCall second = new TestExitCall();
        resolver.identifyBackendHost(new Target("db.local", 5432), "Client", "execute", new Object[0], null, null, null, second);
        // The same host and port find the registered backend, so the call carries id 77 and
        // nothing is queued again.
        assertEquals("77", second.getBackendCallID());
        // reported as registered, to the backend's unresolved component
        assertEquals("{[UNRESOLVED][77]}", second.getComponentID());
        assertFalse(second.getExitComponent().isResolved());

        // resolution: backend 77 is served by component 12
        AgentExitInfo exitInfo = new AgentExitInfo();
        // The tracker maps backend 77 to component 12; it takes effect for calls identified after
        // setAgentExitInfo.
        exitInfo.getExitIdVsExitTracker().put(new ADLong(77L), new ExitTracker(new ADLong(12L), false));
        registry.setAgentExitInfo(exitInfo);

        TestExitCall third = new TestExitCall();
        resolver.identifyBackendHost(new Target("db.local", 5432), "Client", "execute", new Object[0], null, null, null, third);
        assertEquals("77", third.getBackendCallID());
        assertEquals("12", third.getComponentID());
        assertTrue(third.getExitComponent().isResolved());
    }

    @Test
    public void callToABackendWithoutComponentStopsDownstreamDetection()
    {
        // A SERVLET transaction with id 3 named "/orders", run in a local segment.
        ICurrentTransactionContext context = new LocalSegmentContext(new AgentBusinessTransaction(3L, "SERVLET", "/orders"), null);
        TestExitCall call = new TestExitCall();
        resolver.identifyBackendHost(new Target("db.local", 5432), "Client", "execute", new Object[0], null, null, null, call);
        // the exit interceptor disables the propagation of a call that has no component
        call.setDisablePropogation(call.getComponentID() == null);
        // The backend was never registered, so the call has no component and gets the disabling
        // header.
        assertEquals(CorrelationHeader.DISABLING_HEADER, TransactionCorrelator.getCorrelationHeader(context, call));
    }

    @Test
    public void otherPortIsAnotherBackend()
    {
        TestExitCall a = new TestExitCall();
        resolver.identifyBackendHost(new Target("db.local", 5432), "Client", "execute", new Object[0], null, null, null, a);
        // Only the 5432 backend is registered, with id 5 and component "3", which also takes it
        // off the queue.
        registry.onBackendRegistered(a.getExitCallInfo(), 5L, "3", false);

        TestExitCall b = new TestExitCall();
        resolver.identifyBackendHost(new Target("db.local", 5433), "Client", "execute", new Object[0], null, null, null, b);
        // PORT is an identifying property, so 5433 is a new backend: it has no id and is the
        // single entry queued.
        assertNull(b.getBackendCallID());
        assertEquals(1, registry.getBackendsToRegister().size());
    }

    @Test
    public void callWithoutIdentityHasNoBackend()
    {
        TestExitCall call = new TestExitCall();
        // A null invoked object yields no identifying properties, so no exit call info is made and
        // nothing is queued.
        resolver.identifyBackendHost(null, "Client", "execute", new Object[0], null, null, null, call);
        assertNull(call.getExitCallInfo());
        assertFalse(registry.hasBackendsToRegister());
    }

    static final class Target
    {
        final String host;
        final int port;

        Target(String host, int port)
        {
            this.host = host;
            this.port = port;
        }
    }

    static final class TestExitCall extends CurrentExitCall
    {
        TestExitCall()
        {
            // JDBC, matching the resolver's exit point type.
            super(null, TransactionExitPointType.JDBC, "JDBC", System.currentTimeMillis(), System.nanoTime(), false);
        }
    }

    static final class HostPortResolver extends AFastBackendResolver
    {
        private final ExitCallRegistry registry;

        HostPortResolver(ExitCallRegistry registry)
        {
            this.registry = registry;
        }

        @Override
        protected TransactionExitPointType getExitPointType()
        {
            return TransactionExitPointType.JDBC;
        }

        @Override
        protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                    Object[] paramValues, Throwable thrownException,
                                                                    Object returnValue, CurrentExitCall exitCall)
        {
            if (!(invokedObject instanceof Target))
            {
                return null;
            }
            Target t = (Target) invokedObject;
            // Insertion order keeps HOST before PORT when the properties are iterated.
            Map<String, String> props = new LinkedHashMap<String, String>();
            props.put("HOST", t.host);
            props.put("PORT", String.valueOf(t.port));
            return props;
        }

        @Override
        public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
        {
            // Target does not override toString, so each instance gives its own key; every call
            // here uses a new Target.
            return invokedObject == null ? null : invokedObject.toString();
        }

        @Override
        public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                      Object invokedObject)
        {
            // No identity option resolves to a runtime value.
            return null;
        }

        @Override
        protected ExitCallRegistry getExitCallRegistry()
        {
            return registry;
        }
    }
}
