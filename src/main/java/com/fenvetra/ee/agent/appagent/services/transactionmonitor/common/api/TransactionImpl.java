/*
 * Implements the public transaction API by forwarding each call to an IApiTransactionDelegate,
 * passing either this object or its unique identifier so the delegate can find the tracked
 * transaction. Exit call starts validate their arguments first; on bad input they log an error and
 * return one shared no-op exit call instead of reaching the delegate. For async transactions, the
 * flags set by markOriginatingSegment and markOriginatingSegmentEndedForAsync decide whether close
 * ends only the current segment or the whole transaction. End-user-monitoring values attached
 * through setEumMetadata are turned into numbered ADRUM_ entries by getEumMetadata.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TransactionImpl implements Transaction
{
    private static final IADLogger apiLogger = ADLoggerFactory.getLogger("com.fenvetra.api");
    /**
     * Shared by every instance and returned from each rejected exit call start, so a rejected
     * start still hands back an ExitCall object rather than null.
     */
    private static final ExitCall NO_OP_EXIT_CALL = new NoOpExitCall();
    private static final String ADRUM_PREFIX = "ADRUM_";

    /**
     * Mutable through setUniqueIdentifier; markHandoff, markAsError, ignoreSegment and collectData
     * send whatever value it holds at call time.
     */
    private String uniqueIdentifier;
    private String entryType;
    private final IApiTransactionDelegate transactionDelegate;
    private final Object handoffState;
    private final boolean isAsyncTransaction;
    private final boolean isNested;
    /**
     * Together with isOriginatingSegment, this gates close. Both start false, and only the mark
     * methods below set them, never back to false.
     */
    private boolean hasOriginatingSegmentEnded;
    private boolean isOriginatingSegment;
    private ApiEumMetadata apiEumMetadata;

    public TransactionImpl(final String uniqueIdentifier, final IApiTransactionDelegate transactionDelegate)
    {
        this(uniqueIdentifier, transactionDelegate, false);
    }

    public TransactionImpl(final String uniqueIdentifier, final IApiTransactionDelegate transactionDelegate, final boolean isAsyncTransaction)
    {
        this(uniqueIdentifier, transactionDelegate, null, isAsyncTransaction);
    }

    public TransactionImpl(final String uniqueIdentifier, final IApiTransactionDelegate transactionDelegate, final Object handoffState,
                           final boolean isAsyncTransaction)
    {
        this(uniqueIdentifier, transactionDelegate, handoffState, isAsyncTransaction, false);
    }

    public TransactionImpl(final String uniqueIdentifier, final IApiTransactionDelegate transactionDelegate, final Object handoffState,
                              final boolean isAsyncTransaction, final boolean isNested)
    {
        // Every shorter constructor ends here, with null handoff state and false for whichever of
        // async and nested it does not take.
        this.uniqueIdentifier = uniqueIdentifier;
        this.transactionDelegate = transactionDelegate;
        this.handoffState = handoffState;
        this.isAsyncTransaction = isAsyncTransaction;
        this.isNested = isNested;
    }

    public void end()
    {
        transactionDelegate.endApiTransaction(this);
    }

    /**
     * Only the segment is ended while this is the async originating segment and it has not been
     * marked ended. In every other case, including all non-async transactions, the whole
     * transaction is ended. Repeated calls keep ending the segment until
     * markOriginatingSegmentEndedForAsync is called.
     */
    public void close()
    {
        if (canEndOriginatingSegmentInTransactionStartThread())
        {
            endSegment();
        }
        else
        {
            end();
        }
    }

    public ExitCall startExitCall(String uniquePropertiesIdentifier, String displayName, String exitType, boolean async)
    {
        if (uniquePropertiesIdentifier == null || uniquePropertiesIdentifier.isEmpty())
        {
            apiLogger.error("Supplied uniquePropertiesIdentifier must be non-null or empty");
            return NO_OP_EXIT_CALL;
        }
        else if (displayName == null || displayName.isEmpty())
        {
            apiLogger.error("Supplied displayName is invalid");
            return NO_OP_EXIT_CALL;
        }

        // This will be flagged as an exit call with a single identifying property - api-exit
        Map<String,String> identifyingProps = new HashMap<String,String>(1);
        identifyingProps.put("api-exit", uniquePropertiesIdentifier);
        // Delegates to the map overload, which checks the map and display name again; exitType is
        // not validated in either overload.
        return startExitCall(identifyingProps, displayName, exitType, async);
    }

    public ExitCall startExitCall(Map<String,String> uniquePropertiesIdentifier, String displayName, String exitType, boolean async)
    {
        if (uniquePropertiesIdentifier == null || uniquePropertiesIdentifier.isEmpty())
        {
            apiLogger.error("Supplied uniqueProperties must be non-null and contain at least one property");
            return NO_OP_EXIT_CALL;
        }
        else if (displayName == null || displayName.isEmpty())
        {
            apiLogger.error("Supplied displayName is invalid");
            return NO_OP_EXIT_CALL;
        }

        // exitType may be null or empty; it is passed to the delegate unchecked, as is the async
        // flag.
        return transactionDelegate.startApiExitCall(async, uniquePropertiesIdentifier, displayName, exitType);
    }

    public ExitCall startHttpExitCall(Map<String,String> uniquePropertiesIdentifier, URL url,
                                      boolean async)
    {
        if (url == null)
        {
            apiLogger.error("Supplied url cannot be null");
            return NO_OP_EXIT_CALL;
        }

        // Check that the url is valid
        if (isMalformedURL(url))
        {
            apiLogger.error("Supplied url is malformed");
            return NO_OP_EXIT_CALL;
        }

        String urlString = url.toString();

        // A null map is replaced by a new one. A supplied map is modified in place, and any
        // api-exit entry it already had is overwritten with the URL string.
        if (uniquePropertiesIdentifier == null)
        {
            uniquePropertiesIdentifier = new HashMap<String,String>(1);
        }

        uniquePropertiesIdentifier.put("api-exit", urlString);
        return transactionDelegate.startApiHttpExitCall(uniquePropertiesIdentifier, async);
    }

    // Returns true if the url is malformed
    private boolean isMalformedURL(URL url)
    {
        try
        {
            url.toURI();
            return false;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    public void markHandoff(Object commonObject)
    {
        transactionDelegate.markHandoff(commonObject, uniqueIdentifier);
    }

    public void ignore()
    {
    }

    public void markAsError(String s)
    {
        transactionDelegate.markTransactionAsError(s, uniqueIdentifier);
    }

    public void setUniqueIdentifier(String uniqueIdentifier)
    {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public void endSegment()
    {
        transactionDelegate.endSegment(this);
    }

    public void ignoreSegment()
    {
        transactionDelegate.ignoreSegment(uniqueIdentifier);
    }

    @Override
    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    @Override
    public boolean isAsyncTransaction()
    {
        return isAsyncTransaction;
    }

    public boolean isNestedTransaction()
    {
        return isNested;
    }

    // True for the originating segment of an async transaction that has not yet been ended
    public boolean canEndOriginatingSegmentInTransactionStartThread()
    {
        return isAsyncTransaction() && isOriginatingSegment && !hasOriginatingSegmentEnded;
    }

    public Object getHandoffState()
    {
        return handoffState;
    }

    /**
     * Has effect on close only after markOriginatingSegment. Once this is set, close stops ending
     * segments and ends the transaction.
     */
    public void markOriginatingSegmentEndedForAsync()
    {
        hasOriginatingSegmentEnded = true;
    }

    public void markOriginatingSegment()
    {
        isOriginatingSegment = true;
    }

    @Override
    public String toString()
    {
        // Leaves out entryType, isNested and the attached metadata.
        return "TransactionImpl{" +
                "uniqueIdentifier='" + uniqueIdentifier + '\'' +
                ", transactionDelegate=" + transactionDelegate +
                ", handoffState=" + handoffState +
                ", isAsyncTransaction=" + isAsyncTransaction +
                '}';
    }

    public void collectData(final String dataKey, final String dataValue, final Set<DataScope> dataScopes)
    {
        transactionDelegate.collectData(uniqueIdentifier, dataKey, dataValue, dataScopes);
    }

    /**
     * Returns an empty map unless metadata is attached and both its guid and global account name
     * headers are non-null. Keys are ADRUM_ followed by a counter from 0 with no gaps: guid is
     * ADRUM_0 and the account is ADRUM_1. The bt id, start time and duration then take 2, 3 and 4,
     * since ApiEumMetadata never leaves those null. The snapshot type takes ADRUM_5 when present,
     * and the error header takes the next free number, 5 or 6.
     */
    public Map<String, String> getEumMetadata()
    {
        final Map<String, String> retMap = new HashMap<String, String>();

        if(apiEumMetadata != null)
        {
            int adrumCounter = 0;
            final String guidHeader = apiEumMetadata.getGuidHeader();
            final String globalAccountHeader = apiEumMetadata.getGlobalAccountNameHeader();

            if(guidHeader != null && globalAccountHeader != null)
            {
                retMap.put(ADRUM_PREFIX + adrumCounter++, guidHeader);
                retMap.put(ADRUM_PREFIX + adrumCounter++, globalAccountHeader);

                final String btIdHeader = apiEumMetadata.getBtIdHeader();
                if(btIdHeader != null)
                {
                    retMap.put(ADRUM_PREFIX + adrumCounter++, btIdHeader);
                }

                final String btStartTime = apiEumMetadata.getBtStartTimeHeader();
                if(btStartTime != null)
                {
                    retMap.put(ADRUM_PREFIX + adrumCounter++, btStartTime);
                }

                final String btDurationHeader = apiEumMetadata.getBtDurationHeader();
                if(btDurationHeader != null)
                {
                    retMap.put(ADRUM_PREFIX + adrumCounter++, btDurationHeader);
                }

                final String snapshotTypeHeader = apiEumMetadata.getServerSnapshotTypeHeader();
                if(snapshotTypeHeader != null)
                {
                    retMap.put(ADRUM_PREFIX + adrumCounter++, snapshotTypeHeader);
                }

                final String entryPointErrorHeader = apiEumMetadata.getHasEntryPointErrorsHeader();
                if(entryPointErrorHeader != null)
                {
                    // No increment here, because nothing is added after the error header.
                    retMap.put(ADRUM_PREFIX + adrumCounter, entryPointErrorHeader);
                }
            }
        }

        return retMap;
    }

    /**
     * Null detaches the metadata, which makes getEumMetadata return an empty map.
     */
    public void setEumMetadata(ApiEumMetadata apiEumMetadata)
    {
        this.apiEumMetadata = apiEumMetadata;
    }

    public String getEntryType()
    {
        return entryType;
    }

    public void setEntryType(String entryType)
    {
        this.entryType = entryType;
    }

}
