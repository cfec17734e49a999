package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A snapshot taken because a policy triggered, sampled while the request ran, and turned into the
 * request segment data sent to the controller.
 */
public class SnapshotPolicyToRequestSegmentDataTest
{
    private static ICurrentTransactionContext request(final boolean mustTakeSnapshot)
    {
        return (ICurrentTransactionContext) Proxy.newProxyInstance(ICurrentTransactionContext.class.getClassLoader(),
                new Class<?>[]{ICurrentTransactionContext.class}, new InvocationHandler()
                {
                    public Object invoke(Object p, Method m, Object[] a)
                    {
                        String name = m.getName();
                        if (name.equals("mustTakeSnapshot"))
                        {
                            return mustTakeSnapshot;
                        }
                        if (name.equals("getOrCreateRequestGuid") || name.equals("getRequestGuidOrNull"))
                        {
                            return "request-1";
                        }
                        if (name.equals("getStartTime"))
                        {
                            return 1000L;
                        }
                        Class<?> type = m.getReturnType();
                        if (type == boolean.class)
                        {
                            return Boolean.FALSE;
                        }
                        if (type == long.class)
                        {
                            return 0L;
                        }
                        if (type == int.class)
                        {
                            return 0;
                        }
                        return null;
                    }
                });
    }

    private static StackTraceElement[] stack(String... methods)
    {
        // innermost frame first, as a thread's stack is given
        StackTraceElement[] frames = new StackTraceElement[methods.length];
        for (int i = 0; i < methods.length; i++)
        {
            frames[methods.length - 1 - i] = new StackTraceElement("shop.Checkout", methods[i], "Checkout.java", 10 + i);
        }
        return frames;
    }

    @Test
    public void policySnapshotBecomesRequestSegmentDataWithItsCallGraph()
    {
        ICurrentTransactionContext tx = request(true);
        SnapshotRequestByPartnerPolicy policy = new SnapshotRequestByPartnerPolicy();

        SnapshotTrigger trigger = policy.startSnapshot(tx, 7L);
        assertTrue(trigger.isTriggerSnapshot());

        Snapshot snapshot = new Snapshot(tx, String.valueOf(policy.getName()), trigger.getDetail(), null);
        snapshot.startCallStackSampling(tx, RootNode.ROOT_NODE, null, null, null, null,
                stack("service", "placeOrder"), 1000L, false);
        snapshot.addSample(stack("service", "placeOrder", "charge"));
        snapshot.addToProperty("URI", "/checkout");
        snapshot.finishSnapshot(40);

        CallElement root = snapshot.getCallGraph().getRoot();
        assertEquals("service", root.getMethodName());
        assertEquals("placeOrder", root.getChildren()[0].getMethodName());
        assertEquals("charge", root.getChildren()[0].getChildren()[0].getMethodName());
        assertEquals(40, root.getTimeSpentInMilliSec());

        RequestSegmentData rsd = new RequestSegmentDataProcessor().createRequestSegmentData(snapshot, null);
        assertNotNull(rsd);
        assertEquals("request-1", rsd.getRequestGUID());
        assertSame(SnapshotPolicy.ON_DEMAND, policy.getName());
    }

    @Test
    public void noTriggerWithoutARequestForASnapshot()
    {
        SnapshotTrigger trigger = new SnapshotRequestByPartnerPolicy().startSnapshot(request(false), 7L);

        assertFalse(trigger.isTriggerSnapshot());
        assertSame(SnapshotTrigger.EMPTY_TRIGGER, trigger);
    }

    @Test
    public void abortedSnapshotKeepsNoLaterSamples()
    {
        ICurrentTransactionContext tx = request(true);
        Snapshot snapshot = new Snapshot(tx, "ON_DEMAND", null, null);
        snapshot.forceAbort();

        assertFalse(snapshot.startCallStackSampling(tx, RootNode.ROOT_NODE, null, null, null, null, false));
        assertTrue(snapshot.isAborted());
    }
}
