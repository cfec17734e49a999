package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Lets any error object stand as a string error: all state is the wrapped object's, and the
 * message prefix (for example the thread the error came from) is put in front of its summaries.
 */
public class StringErrorWrapper extends StringError
{
    private final IErrorObject errorObj;
    private final String msgPrefix;

    public StringErrorWrapper(IErrorObject errorObject, String msgPrefix)
    {
        // StringError gets null because every accessor below reads the wrapped object instead of
        // the parent's state.
        super(null);
        this.errorObj = errorObject;
        // A null prefix becomes empty, so equals can compare prefixes without a null check.
        this.msgPrefix = msgPrefix == null ? "" : msgPrefix;
    }

    public IErrorObject getErrorObj()
    {
        return errorObj;
    }

    /**
     * Only the user-facing summaries get the prefix. Keys, display name and details stay exactly
     * as the wrapped object gives them, so the wrapper matches the same error keys.
     */
    private String prefixed(String s)
    {
        if (StringOperations.isEmpty(msgPrefix))
        {
            return s;
        }
        return msgPrefix + s;
    }

    @Override
    public String getMessage()
    {
        // The message is the prefixed summary. For example, prefix "[T1] " and summary "NPE" give
        // "[T1] NPE".
        return getSummary();
    }

    @Override
    public long getId()
    {
        return errorObj.getId();
    }

    @Override
    public void setId(long id)
    {
        errorObj.setId(id);
    }

    @Override
    public ErrorType getType()
    {
        return errorObj.getType();
    }

    @Override
    public boolean isApplicationErrorEvent()
    {
        return errorObj.isApplicationErrorEvent();
    }

    @Override
    public void setApplicationErrorEvent(boolean appError)
    {
        errorObj.setApplicationErrorEvent(appError);
    }

    @Override
    public boolean matchName(String name)
    {
        return errorObj.matchName(name);
    }

    @Override
    public String getDisplayName()
    {
        return errorObj.getDisplayName();
    }

    @Override
    public String getSummary()
    {
        return prefixed(errorObj.getSummary());
    }

    @Override
    public String getSummaryForADD()
    {
        // The ADD summary stays unprefixed, unlike getSummary and getEventSummary.
        return errorObj.getSummaryForADD();
    }

    @Override
    public ErrorKey getErrorKey()
    {
        return errorObj.getErrorKey();
    }

    @Override
    public String getUniqueKeyString()
    {
        return errorObj.getUniqueKeyString();
    }

    @Override
    public String getEventSummary()
    {
        return prefixed(errorObj.getEventSummary());
    }

    @Override
    public String getKeyForEventDetail()
    {
        return errorObj.getKeyForEventDetail();
    }

    @Override
    public String getEventDetail()
    {
        return errorObj.getEventDetail();
    }

    @Override
    public void setIsTransactionError(boolean value)
    {
        if (errorObj != null)
        {
            errorObj.setIsTransactionError(value);
        }
    }

    @Override
    public boolean isTransactionError()
    {
        return errorObj.isTransactionError();
    }

    @Override
    public int getErrorCode()
    {
        return errorObj.getErrorCode();
    }

    @Override
    public void setErrorCode(int errorCode)
    {
        errorObj.setErrorCode(errorCode);
    }

    @Override
    public int getCount()
    {
        return errorObj.getCount();
    }

    @Override
    public IRegisteredBTKey getRegisteredBTKey()
    {
        return errorObj.getRegisteredBTKey();
    }

    @Override
    public void setRegisteredBTKey(IRegisteredBTKey registeredBTInfo)
    {
        errorObj.setRegisteredBTKey(registeredBTInfo);
    }

    @Override
    public boolean shouldReportToSnapshot()
    {
        return errorObj.shouldReportToSnapshot();
    }

    @Override
    public void setShouldReportToSnapshot(boolean shouldReport)
    {
        errorObj.setShouldReportToSnapshot(shouldReport);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only when both the wrapped object and the prefix are equal, so the same error
        // under two prefixes gives two unequal wrappers.
        return o instanceof StringErrorWrapper && errorObj.equals(((StringErrorWrapper) o).errorObj)
                && msgPrefix.equals(((StringErrorWrapper) o).msgPrefix);
    }

    @Override
    public int hashCode()
    {
        // Hashing on the wrapped object alone stays consistent with equals, since equal wrappers
        // wrap equal objects.
        return errorObj.hashCode();
    }
}
