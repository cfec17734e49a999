package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Carries out what API transactions ask for, on the transaction running on the calling thread:
 * exit calls (timed and named by the external call interceptor, with a correlation header for
 * the called tier), hand-offs to other threads, errors, custom data, and the end (or dropping) of
 * the transaction or of the thread's segment. Without a running transaction, exit calls are
 * no-ops and the other requests are ignored.
 */
@Singleton
public class ApiTransactionDelegate implements IApiTransactionDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.api.ApiTransactionDelegate");
    private static final ExitCall NO_OP_EXIT_CALL = new NoOpExitCall();

    private final CustomExternalCallDelegate externalCallDelegate;
    /**
     * Created on first use with double-checked locking. It is volatile so a thread that sees it
     * non-null also sees it fully built.
     */
    private volatile CustomExternalCallExitInterceptor exitInterceptor;

    @Inject
    public ApiTransactionDelegate(CustomExternalCallDelegate externalCallDelegate)
    {
        this.externalCallDelegate = externalCallDelegate;
    }

    /**
     * The external call being started or ended on this thread, for the backend resolver.
     */
    public CustomExternalCallMarker getCurrentExternalCallMarker()
    {
        return externalCallDelegate.getCurrentExternalCallMarker();
    }

    private static TransactionMonitor monitor()
    {
        return TransactionMonitoringService.getTransactionMonitor();
    }

    private static ICurrentTransactionContext currentTransaction()
    {
        TransactionMonitor monitor = monitor();
        return monitor == null ? null : monitor.getCurrentTransaction();
    }

    private CustomExternalCallExitInterceptor exitInterceptor()
    {
        CustomExternalCallExitInterceptor interceptor = exitInterceptor;
        if (interceptor == null)
        {
            synchronized (this)
            {
                interceptor = exitInterceptor;
                if (interceptor == null)
                {
                    interceptor = new CustomExternalCallExitInterceptor(this, externalCallDelegate);
                    exitInterceptor = interceptor;
                }
            }
        }
        return interceptor;
    }

    //region exit calls
    @Override
    public ExitCall startApiExitCall(boolean async, Map<String, String> identifyingProperties, String displayName, String exitType)
    {
        // The API passes "async", and the marker stores the opposite, "synchronous".
        return startExitCall(new CustomExternalCallMarker(identifyingProperties, displayName, exitPointType(exitType), !async));
    }

    @Override
    public ExitCall startApiHttpExitCall(Map<String, String> identifyingProperties, boolean async)
    {
        // The URL is the "api-exit" property. Without it, the marker's display name is null.
        String url = identifyingProperties == null ? null : identifyingProperties.get("api-exit");
        return startExitCall(new CustomExternalCallMarker(identifyingProperties, url, TransactionExitPointType.HTTP, !async));
    }

    private ExitCall startExitCall(CustomExternalCallMarker marker)
    {
        // Without a running transaction, every call gets the same shared no-op exit call.
        if (currentTransaction() == null)
        {
            return NO_OP_EXIT_CALL;
        }
        try
        {
            // The marker is set before beginExternalCall so the backend resolver can read it
            // during that call. The finally block clears it, even when begin throws, so no marker
            // stays on the thread.
            externalCallDelegate.setCurrentExternalCallMarker(marker);
            // The state from begin is kept on the marker so that the end of the call can hand it
            // back.
            marker.setTransactionState(exitInterceptor().beginExternalCall(marker));
            return new ApiExitCall(this, marker);
        }
        catch (Throwable t)
        {
            // Any failure gives the caller a no-op exit call instead of an exception in
            // application code.
            logger.warn("Could not start exit call " + marker, t);
            return NO_OP_EXIT_CALL;
        }
        finally
        {
            externalCallDelegate.setCurrentExternalCallMarker(null);
        }
    }

    /**
     * Reached from ApiExitCall.end at most once per exit call. The marker is set on this thread
     * for the resolver, just as at the start.
     */
    void endApiExitCall(CustomExternalCallMarker marker, boolean error, String errorDetail)
    {
        try
        {
            externalCallDelegate.setCurrentExternalCallMarker(marker);
            exitInterceptor().endExternalCall(marker, error, errorDetail);
        }
        catch (Throwable t)
        {
            logger.warn("Could not end exit call " + marker, t);
        }
        finally
        {
            externalCallDelegate.setCurrentExternalCallMarker(null);
        }
    }

    /**
     * Matches enum names ignoring case, so "http" gives HTTP. Null or an unknown name gives
     * CUSTOM.
     */
    static TransactionExitPointType exitPointType(String exitType)
    {
        if (exitType != null)
        {
            for (TransactionExitPointType type : TransactionExitPointType.values())
            {
                if (type.name().equalsIgnoreCase(exitType))
                {
                    return type;
                }
            }
        }
        return TransactionExitPointType.CUSTOM;
    }
    //endregion

    //region transaction
    @Override
    public void endApiTransaction(TransactionImpl transaction)
    {
        // Ends whatever transaction is current on the calling thread, not the one passed in.
        TransactionMonitor monitor = monitor();
        if (monitor != null && monitor.getCurrentTransaction() != null)
        {
            monitor.removeTransaction();
        }
    }

    @Override
    public void endSegment(TransactionImpl transaction)
    {
        // The originating segment is marked ended before the thread's transaction is removed.
        if (transaction != null && transaction.canEndOriginatingSegmentInTransactionStartThread())
        {
            transaction.markOriginatingSegmentEndedForAsync();
        }
        TransactionMonitor monitor = monitor();
        if (monitor != null && monitor.getCurrentTransaction() != null)
        {
            monitor.removeTransaction();
        }
    }

    @Override
    public void ignoreSegment(String uniqueIdentifier)
    {
        TransactionMonitor monitor = monitor();
        ICurrentTransactionContext ctc = monitor == null ? null : monitor.getCurrentTransaction();
        if (ctc != null)
        {
            // Takes the thread's transaction off without reporting it.
            monitor.removeTransactionWithoutReporting(ctc);
        }
    }

    /**
     * The transaction continues on the thread that picks the object up.
     */
    @Override
    public void markHandoff(Object handoffObject, String uniqueIdentifier)
    {
        TransactionMonitor monitor = monitor();
        ICurrentTransactionContext ctc = monitor == null ? null : monitor.getCurrentTransaction();
        // Nothing is tracked without a transaction or an object to hand off to.
        if (ctc == null || handoffObject == null)
        {
            return;
        }
        CustomActivityUtil.trackInProcessCorrelationInfoUsingPayload(null, ctc, null, handoffObject, handoffObject, "api", "markHandoff", null, 0,
                null, null, false, monitor, logger);
    }

    @Override
    public void markTransactionAsError(String errorMessage, String uniqueIdentifier)
    {
        TransactionMonitor monitor = monitor();
        ICurrentTransactionContext ctc = monitor == null ? null : monitor.getCurrentTransaction();
        if (ctc != null)
        {
            // A null message is reported as "error".
            monitor.getErrorMonitor().reportError(new StringError(errorMessage == null ? "error" : errorMessage), ctc);
        }
    }

    @Override
    public void collectData(String uniqueIdentifier, String dataKey, String dataValue, Set<DataScope> dataScopes)
    {
        ICurrentTransactionContext ctc = currentTransaction();
        // Data with a null key or value is dropped silently.
        if (ctc == null || dataKey == null || dataValue == null)
        {
            return;
        }
        // Only a set that contains ALL widens the scope. A null set or any other set gives
        // SNAPSHOTS_ONLY.
        DataScope scope = dataScopes != null && dataScopes.contains(DataScope.ALL) ? DataScope.ALL : DataScope.SNAPSHOTS_ONLY;
        ctc.addCustomSnapshotData(dataKey, dataValue, scope);
    }
    //endregion
}
