package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * State shared by the error objects: the ADD id (-1 until the error is registered), the flags set
 * while it is reported, and the key it is counted under. The key string doubles as the ADD name, so
 * errors with the same key string are one error for the controller; equality follows it.
 */
public abstract class AErrorObject implements IErrorObject
{
    /**
     * These fields are volatile because they are set while the error is reported and processed and
     * may be read on other threads. An id of -1 means not registered.
     */
    private volatile long id = -1L;
    private volatile boolean applicationErrorEvent;
    /**
     * Errors count as transaction errors unless set otherwise.
     */
    private volatile boolean transactionError = true;
    private volatile boolean reportToSnapshot;
    private volatile int errorCode;
    private volatile IRegisteredBTKey registeredBTKey;
    private ErrorKey errorKey;

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public boolean isApplicationErrorEvent()
    {
        return applicationErrorEvent;
    }

    @Override
    public void setApplicationErrorEvent(boolean appError)
    {
        this.applicationErrorEvent = appError;
    }

    @Override
    public boolean matchName(String name)
    {
        // Matches on the display name, not the unique key. A null name never matches.
        return name != null && name.equals(getDisplayName());
    }

    @Override
    public String getSummaryForADD()
    {
        return getSummary();
    }

    @Override
    public ErrorKey getErrorKey()
    {
        // The key is built on first use and then kept, so a later change to the key string does
        // not reach it.
        if (errorKey == null)
        {
            errorKey = new StringErrorKey(getUniqueKeyString());
        }
        return errorKey;
    }

    @Override
    public String getKeyForEventDetail()
    {
        return getUniqueKeyString();
    }

    @Override
    public String getEventSummary()
    {
        return getSummary();
    }

    @Override
    public void setIsTransactionError(boolean value)
    {
        this.transactionError = value;
    }

    @Override
    public boolean isTransactionError()
    {
        return transactionError;
    }

    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

    @Override
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    @Override
    public int getCount()
    {
        // Each object stands for one occurrence.
        return 1;
    }

    @Override
    public IRegisteredBTKey getRegisteredBTKey()
    {
        return registeredBTKey;
    }

    @Override
    public void setRegisteredBTKey(IRegisteredBTKey registeredBTInfo)
    {
        this.registeredBTKey = registeredBTInfo;
    }

    @Override
    public boolean shouldReportToSnapshot()
    {
        return reportToSnapshot;
    }

    @Override
    public void setShouldReportToSnapshot(boolean shouldReport)
    {
        this.reportToSnapshot = shouldReport;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // The exact class is required: objects of different subclasses are never equal, even when
        // their keys are the same.
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        String key = getUniqueKeyString();
        String otherKey = ((AErrorObject) o).getUniqueKeyString();
        return key == null ? otherKey == null : key.equals(otherKey)
                && eq(getEventSummary(), ((AErrorObject) o).getEventSummary());
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // The hash comes from the key string alone, so objects that are equal share a hash.
        String key = getUniqueKeyString();
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + getUniqueKeyString() + ", id=" + id + "]";
    }
}
