package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.List;

/**
 * Base of the entry point interceptors: at the entry method of a request (servlet service, message
 * listener, POJO rule...) it builds the request's match point payload, lets the entry point type's
 * transaction acceptor identify the BT (or continue an upstream one from a correlation header) and
 * starts it on the thread; at the exit of the same call it ends the transaction it started.
 * Nested entry points of a running transaction do nothing.
 *
 * The state handed from begin to end says what this call owns (see getContextOwnershipState):
 * OWNS_REQUEST_CONTEXT, OWNS_TRANSACTION or both.
 */
public abstract class ATransactionEntryPointInterceptor extends AFastTrackedMethodInterceptor implements ITransactionEntryPointInterceptor
{
    /**
     * Bit flags, combined with OR. A value of 3 means this call owns both the request context and
     * the transaction.
     */
    public static final byte OWNS_NOTHING = 0;
    public static final byte OWNS_REQUEST_CONTEXT = 1;
    public static final byte OWNS_TRANSACTION = 2;

    /** The exception this thread's running transaction last reported, until the transaction ends. */
    private static final ThreadLocal<Throwable> reportedException = new ThreadLocal<Throwable>();

    /**
     * Boxed values cached so returning a state from onMethodBeginTracked never allocates. The
     * index is the flag combination, 0 to 3.
     */
    private static final Byte[] OWNERSHIP_STATES = {Byte.valueOf((byte) 0), Byte.valueOf((byte) 1), Byte.valueOf((byte) 2), Byte.valueOf((byte) 3)};

    protected final IADLogger logger = ADLoggerFactory.getLogger(getLoggerName());
    protected final OtelSdk otelSdk;
    protected final TraceContextConfiguration traceContextConfiguration;
    private final TransactionMonitor txMonitor;

    protected ATransactionEntryPointInterceptor()
    {
        // Without an injector, spans go to the no-op SDK and the trace context configuration is
        // null.
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
        ServiceComponent dagger = LifeCycleManager.getInjector();
        this.otelSdk = dagger != null ? dagger.getOpenTelemetryModule().getOtelSdk() : NoopOtelSDK.INSTANCE;
        this.traceContextConfiguration = dagger != null ? dagger.getTraceContextConfiguration() : null;
    }

    /**
     * The trace context configuration comes from the arguments and may be null.
     */
    protected ATransactionEntryPointInterceptor(ATEPConstructorArgs args)
    {
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
        ServiceComponent dagger = LifeCycleManager.getInjector();
        this.otelSdk = dagger != null ? dagger.getOpenTelemetryModule().getOtelSdk() : NoopOtelSDK.INSTANCE;
    }

    /**
     * The (cached) state object for an ownership combination; only the two low bits count.
     */
    public static Byte getContextOwnershipState(byte state)
    {
        // Masking keeps the index in range, for example 7 gives 3 and 4 gives 0 (OWNS_NOTHING).
        return OWNERSHIP_STATES[state & 3];
    }

    static boolean owns(Object state, byte what)
    {
        // A null or non-Byte state owns nothing. A single bit is tested, so a state of 3 owns
        // both.
        return state instanceof Byte && (((Byte) state).byteValue() & what) != 0;
    }

    //region subclass contract
    @Override
    public abstract String getEntryPointType();

    /** Builds the match point payload of the intercepted request, or null when there is none. */
    protected abstract IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, int transformationId);

    /** Completes a payload built by initPayLoad (for example with the request's headers). */
    protected void afterInitPayLoad(IMatchPointPayload matchPointPayload, IBTContext btContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, boolean isServiceEndpoint)
    {
    }

    /**
     * Reads the correlation header the request carries, if any, and sets up correlation with it.
     * Returns whether a header was found.
     */
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        return false;
    }

    /** Registers how the entry class shows in snapshots. */
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
    {
    }

    /** The root node a snapshot of the started transaction begins with; null for the default. */
    protected RootNode getRootNodeDefinition()
    {
        return null;
    }

    /** Whether every call of the transformation is to be snapshotted; left to the policy by default. */
    protected boolean needSnapshot(int transformationId)
    {
        return false;
    }

    protected boolean isFrameworkMQ()
    {
        return false;
    }

    public boolean isOpenTelemetrySupportedForFramework()
    {
        return false;
    }

    protected String provideSpanName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                     int transformationId, IBTContext btContext)
    {
        return className + "." + methodName;
    }

    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues, IBTContext btContext)
    {
        return Collections.emptyList();
    }

    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext)
    {
        return null;
    }

    public String getLoggerName()
    {
        return getClass().getName();
    }

    public int getPriority()
    {
        return 0;
    }
    //endregion

    protected IEntryPointDelegate getEntryPointDelegate()
    {
        // Looked up by type on every call, so a delegate set up later is picked up.
        return TransactionMonitoringService.getEntryPointDelegate(getEntryPointType());
    }

    /** The acceptor of this interceptor's entry point type, or null while it is not set up. */
    protected ITransactionAcceptor getTransactionAcceptor()
    {
        IEntryPointDelegate delegate = getEntryPointDelegate();
        return delegate == null ? null : delegate.getTransactionAcceptor();
    }

    protected boolean isTransactionDetectionEnabled()
    {
        IEntryPointDelegate delegate = getEntryPointDelegate();
        return delegate != null && !delegate.isTransactionDetectionDisabled();
    }

    /**
     * The payload of the intercepted request: initPayLoad, completed by afterInitPayLoad.
     */
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                         Object[] paramValues, boolean isServiceEndPoint, int transformationId)
    {
        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        // afterInitPayLoad runs only for a payload that was actually built.
        if (payload != null)
        {
            afterInitPayLoad(payload, btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint);
        }
        return payload;
    }

    /**
     * Lets the acceptor identify (and start) the transaction of the payload. True when a
     * transaction was started on the thread.
     */
    protected boolean acceptTransaction(IMatchPointPayload payload, int transformationId, boolean isPendingBT)
    {
        ITransactionAcceptor acceptor = getTransactionAcceptor();
        IEntryPointDelegate delegate = getEntryPointDelegate();
        // Without both an acceptor and a delegate, no transaction is started.
        if (acceptor == null || delegate == null)
        {
            return false;
        }
        // A pending BT goes through a separate acceptor path.
        return isPendingBT ? acceptor.acceptAndIdentifyPendingTransaction(payload, transformationId, delegate)
                : acceptor.acceptAndIdentifyTransaction(payload, transformationId, delegate);
    }

    /**
     * A request context left on the thread can be used by this interceptor when nobody owns it or
     * this interceptor does.
     */
    public boolean isCRCUsable(ICurrentRequestContext crc, int transformationId)
    {
        // A missing request context is never usable.
        if (crc == null)
        {
            return false;
        }
        ATransactionEntryPointInterceptor owner = crc.getTransactionOwner();
        return owner == null || owner == this;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // A running transaction means this is a nested entry point. It is checked before the
        // disabled flags, so nested calls leave everything to the outer entry point.
        IBTContext btContext = txMonitor.getBTContext();
        if (btContext == null || btContext.getCurrentTransaction() != null)
        {
            // no thread state, or a nested entry point of a running transaction
            return null;
        }
        if (txMonitor.isDisabled() || !isTransactionDetectionEnabled())
        {
            return null;
        }
        // Recorded before the acceptor runs, so this call claims only a request context that it
        // created itself.
        boolean hadRequestContext = btContext.getCurrentRequestContext() != null;
        try
        {
            // The result is ignored. The call runs for its side effect of setting up correlation
            // before the payload is built and the acceptor runs.
            isCorrelationHeaderFound(invokedObject, className, methodName, paramValues);
            IMatchPointPayload payload = getPayLoad(btContext, invokedObject, className, methodName, paramValues, false, transformationId);
            if (payload == null)
            {
                return null;
            }
            // A transaction counts as started only when the acceptor says so and one is actually
            // on the thread.
            ICurrentTransactionContext ctc = acceptTransaction(payload, transformationId, false) ? btContext.getCurrentTransaction() : null;
            if (ctc == null)
            {
                // a request context that the refusal left behind (detection disabled for this
                // request) goes with the request, not with the thread
                return hadRequestContext || btContext.getCurrentRequestContext() == null ? null
                        : getContextOwnershipState(OWNS_REQUEST_CONTEXT);
            }
            // The data handler is initialised before onTransactionStart, so the start sees a
            // transaction bound to this interceptor.
            ctc.getDataHandler().initTransaction(this);
            txMonitor.onTransactionStart(ctc, btContext.getCurrentRequestContext(), getRootNodeDefinition());
            // the entry points name the snapshot that the start opened, if it opened one
            if (ctc.getSnapshot() != null)
            {
                addDisplayNameForSnapshot(btContext, className, payload);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Started transaction " + ctc.getTransactionName() + " at " + className + "." + methodName);
            }
            // The state claims only the transaction, so the end removes the transaction but not
            // the request context.
            return getContextOwnershipState(OWNS_TRANSACTION);
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions are logged and swallowed, so the request proceeds without a
            // transaction from this call. Errors propagate.
            logger.warn("Error starting transaction at " + className + "." + methodName, e);
            return null;
        }
    }

    /**
     * An exception that leaves an entry point is an error of the transaction it runs in; the
     * nested entry points it passes on its way out report it once.
     */
    private void reportException(Throwable thrownException)
    {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // Skipped when no transaction is running, or when this exact throwable was already
        // reported.
        if (ctc != null && reportedException.get() != thrownException)
        {
            reportedException.set(thrownException);
            txMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(thrownException, null, Long.valueOf(-1L)), ctc);
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId)
    {
        // Reported before the transaction is removed below, so the error is attached to the
        // transaction still on the thread.
        if (thrownException != null)
        {
            reportException(thrownException);
        }
        if (owns(state, OWNS_TRANSACTION))
        {
            // Cleared when the owning transaction ends, so the next transaction on this thread can
            // report a throwable again and no reference is kept.
            reportedException.remove();
            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
            if (ctc != null && thrownException != null && logger.isDebugEnabled())
            {
                logger.debug("Transaction " + ctc.getTransactionName() + " ended with " + thrownException);
            }
            txMonitor.removeTransaction();
        }
        // Checked independently of the transaction bit. For a state of 3, the transaction is
        // removed first and then the request context.
        if (owns(state, OWNS_REQUEST_CONTEXT))
        {
            txMonitor.removeRequestContext();
        }
    }
}
