package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An error reported against a business transaction goes to the transaction and is queued for the
 * controller with the id of its registered ADD.
 */
public class ErrorRegistryTest
{
    private final List<Object> reportedToTransaction = new ArrayList<Object>();
    private ErrorProcessor processor;
    private ErrorRegistry registry;
    private ICurrentTransactionContext ctc;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final InvocationHandler handler)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Proxied methods with primitive return types must not return null, which would throw
     * NullPointerException on unboxing; booleans get false and integral types get zero.
     */
    private static Object defaultValue(Method method)
    {
        Class<?> type = method.getReturnType();
        if (type == boolean.class)
        {
            return Boolean.FALSE;
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class)
        {
            // A long method needs a Long: an Integer cannot be returned where long is expected.
            return type == long.class ? (Object) 0L : (Object) 0;
        }
        return null;
    }

    @Before
    public void setUp()
    {
        final IConfigurationChannel channel = proxy(IConfigurationChannel.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a)
            {
                // Controller communication is reported as active; everything else returns
                // defaults.
                return m.getName().equals("isControllerCommunicationActive") ? Boolean.TRUE : defaultValue(m);
            }
        });
        IConfigManager configManager = proxy(IConfigManager.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a)
            {
                return m.getName().equals("getIConfigChannel") ? channel : defaultValue(m);
            }
        });
        final IAgentScheduledThreadPoolExecutor scheduler = proxy(IAgentScheduledThreadPoolExecutor.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a)
            {
                return defaultValue(m);
            }
        });
        IAgentSchedulerManager schedulerManager = proxy(IAgentSchedulerManager.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a)
            {
                // Any method whose return type fits the scheduler returns it; the scheduler does
                // nothing, so no scheduled task ever runs.
                return m.getReturnType().isInstance(scheduler) ? scheduler : defaultValue(m);
            }
        });
        ctc = proxy(ICurrentTransactionContext.class, new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a)
            {
                // Records only single-argument reportError calls, to see what reached the
                // transaction.
                if (m.getName().equals("reportError") && a != null && a.length == 1)
                {
                    reportedToTransaction.add(a[0]);
                }
                return defaultValue(m);
            }
        });
        processor = new ErrorProcessor(null, null, null, schedulerManager, null, new StackTraceErrorObjectFactory(),
                new InternalErrorMetricHolder(), new ErrorProcessor.EventCounter(), new ErrorProcessor.UnregisteredErrorRegistry(),
                new ErrorProcessor.RegisteredErrorRegistry(), new ErrorProcessor.PurgedApplicationDiagnosticData());
        registry = new ErrorRegistry(configManager, schedulerManager, processor, null, null, null);
    }

    @After
    public void tearDown()
    {
        // The registration limit is static, so the default is restored to keep it from leaking
        // into other tests.
        ErrorProcessor.setErrorADDRegistrationLimit(ErrorProcessor.DEFAULT_ERROR_ADD_REGISTRATION_LIMIT);
    }

    @Test
    public void errorReportedAgainstBTReachesTheTransactionAndIsQueuedWithItsRegisteredId()
    {
        IErrorObject error = new ThrowableErrorObject(new IllegalStateException("boom"), "app.Foo::failed");
        // The controller key for IllegalStateException is 42, so the reported error should take id
        // 42.
        processor.updateErrorKeyFromControllerToLocalMap(Collections.singletonMap("java.lang.IllegalStateException", 42L));

        assertTrue(registry.report(error, ctc));

        assertEquals(1, reportedToTransaction.size());
        assertSame(error, reportedToTransaction.get(0));
        assertEquals(42L, (long) error.getId());
        assertEquals(1, CollectionHelper.queueSize(processor.getErrorsToProcessQueue()));
    }

    @Test
    public void unregisteredErrorIsQueuedWithoutAnId()
    {
        IErrorObject error = new ThrowableErrorObject(new IllegalArgumentException("bad"), null);

        assertTrue(registry.report(error, ctc));

        // An error with no registered key keeps id -1 but is still queued.
        assertEquals(-1L, (long) error.getId());
        assertEquals(1, CollectionHelper.queueSize(processor.getErrorsToProcessQueue()));
    }

    @Test
    public void overTheRegistrationLimitTheErrorStillMarksTheTransactionButIsNotQueued()
    {
        processor.updateErrorKeyFromControllerToLocalMap(Collections.singletonMap("java.lang.RuntimeException", 7L));
        // With the limit at 1 and one key already registered, a new kind of error cannot be
        // registered.
        ErrorProcessor.setErrorADDRegistrationLimit(1);
        IErrorObject error = new ThrowableErrorObject(new IllegalStateException("late"), null);

        // report returns false, yet the error still reaches the transaction; it is only kept off
        // the queue.
        assertFalse(registry.report(error, ctc));

        assertEquals(1, reportedToTransaction.size());
        assertEquals(0, CollectionHelper.queueSize(processor.getErrorsToProcessQueue()));
    }
}
