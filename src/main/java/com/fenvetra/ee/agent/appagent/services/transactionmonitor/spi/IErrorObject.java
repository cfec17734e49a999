package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;

public interface IErrorObject
{
    ErrorType getType();

    String getEventDetail();

    String getEventSummary();

    long getId();

    boolean isTransactionError();

    boolean shouldReportToSnapshot();

    void setId(long arg0);

    String getSummary();

    void setShouldReportToSnapshot(boolean arg0);

    void setErrorCode(int arg0);

    void setIsTransactionError(boolean arg0);

    String getUniqueKeyString();

    boolean isApplicationErrorEvent();

    void setApplicationErrorEvent(boolean arg0);

    boolean matchName(String arg0);

    String getDisplayName();

    String getSummaryForADD();

    ErrorKey getErrorKey();

    String getKeyForEventDetail();

    int getErrorCode();

    int getCount();

    IRegisteredBTKey getRegisteredBTKey();

    void setRegisteredBTKey(IRegisteredBTKey arg0);

}
