/*
 * Wraps another IErrorObject and forwards every interface call to it unchanged, so a subclass can
 * override selected methods while the rest behave exactly as the wrapped object. Writes such as
 * setId, setIsTransactionError and setRegisteredBTKey all land on the wrapped object, so the
 * wrapper keeps no error state of its own beyond that one reference.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public class ErrorObjectWrapper implements IErrorObject
{
    /**
     * The delegate for every call; it is protected so subclasses can reach it directly, and it
     * must be non-null because each method dereferences it without a check.
     */
    protected IErrorObject errorObject;

    /**
     * Package-private, so only classes in this package can create a wrapper or extend it through
     * this constructor; the argument is stored as is, with no copy or null check.
     */
    ErrorObjectWrapper(IErrorObject errorObject)
    {
        this.errorObject = errorObject;
    }

    @Override
    public long getId()
    {
        return errorObject.getId();
    }

    @Override
    public ErrorType getType()
    {
        return errorObject.getType();
    }

    @Override
    public void setId(long id)
    {
        errorObject.setId(id);
    }

    @Override
    public boolean isApplicationErrorEvent()
    {
        return errorObject.isApplicationErrorEvent();
    }

    @Override
    public void setApplicationErrorEvent(boolean appError)
    {
        errorObject.setApplicationErrorEvent(appError);
    }

    @Override
    public boolean matchName(String name)
    {
        return errorObject.matchName(name);
    }

    @Override
    public String getDisplayName()
    {
        return errorObject.getDisplayName();
    }

    @Override
    public String getSummary()
    {
        return errorObject.getSummary();
    }

    @Override
    public String getSummaryForADD()
    {
        return errorObject.getSummaryForADD();
    }

    @Override
    public ErrorKey getErrorKey()
    {
        return errorObject.getErrorKey();
    }

    @Override
    public String getUniqueKeyString()
    {
        return errorObject.getUniqueKeyString();
    }

    @Override
    public String getEventSummary()
    {
        return errorObject.getEventSummary();
    }

    @Override
    public String getKeyForEventDetail()
    {
        return errorObject.getKeyForEventDetail();
    }

    @Override
    public String getEventDetail()
    {
        return errorObject.getEventDetail();
    }

    /**
     * Forwarded rather than stored, so a later isTransactionError call on either the wrapper or
     * the wrapped object sees the same value.
     */
    @Override
    public void setIsTransactionError(boolean value)
    {
        errorObject.setIsTransactionError(value);
    }

    @Override
    public boolean isTransactionError()
    {
        return errorObject.isTransactionError();
    }

    @Override
    public int getErrorCode()
    {
        return errorObject.getErrorCode();
    }

    @Override
    public void setErrorCode(int errorCode)
    {
        errorObject.setErrorCode(errorCode);
    }

    @Override
    public int getCount()
    {
        return errorObject.getCount();
    }

    @Override
    public IRegisteredBTKey getRegisteredBTKey()
    {
        return errorObject.getRegisteredBTKey();
    }

    @Override
    public void setRegisteredBTKey(IRegisteredBTKey registeredBTInfo)
    {
        errorObject.setRegisteredBTKey(registeredBTInfo);
    }

    /**
     * The snapshot reporting flag lives in the wrapped object, so toggling it through the wrapper
     * also changes it for any other code holding that object.
     */
    @Override
    public boolean shouldReportToSnapshot()
    {
        return errorObject.shouldReportToSnapshot();
    }

    @Override
    public void setShouldReportToSnapshot(boolean shouldReport)
    {
        errorObject.setShouldReportToSnapshot(shouldReport);
    }
}
