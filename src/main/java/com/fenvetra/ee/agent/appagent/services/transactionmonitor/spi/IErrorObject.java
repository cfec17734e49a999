package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;

/**
 * Id, error code, snapshot reporting, transaction error, application error event and registered BT
 * key all have setters. An error object can therefore change after creation, and holders see those
 * changes.
 */
public interface IErrorObject
{
    ErrorType getType();

    String getEventDetail();

    String getEventSummary();

    long getId();

    boolean isTransactionError();

    boolean shouldReportToSnapshot();

    void setId(long id);

    String getSummary();

    void setShouldReportToSnapshot(boolean shouldReport);

    void setErrorCode(int errorCode);

    void setIsTransactionError(boolean value);

    String getUniqueKeyString();

    boolean isApplicationErrorEvent();

    void setApplicationErrorEvent(boolean appError);

    boolean matchName(String name);

    String getDisplayName();

    String getSummaryForADD();

    ErrorKey getErrorKey();

    String getKeyForEventDetail();

    int getErrorCode();

    int getCount();

    IRegisteredBTKey getRegisteredBTKey();

    void setRegisteredBTKey(IRegisteredBTKey registeredBTInfo);

}
