package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import java.util.Collection;

public class BTRegistrationResponseObject
{
    private Collection<BusinessTransaction> unregisteredTransactions;
    private Collection<BusinessTransaction> invalidTransactions;
    private Collection<BusinessTransaction> registeredTransactions;

    public Collection<BusinessTransaction> getUnregisteredTransactions()
    {
        return unregisteredTransactions;
    }

    public Collection<BusinessTransaction> getInvalidTransactions()
    {
        return invalidTransactions;
    }

    public Collection<BusinessTransaction> getRegisteredTransactions()
    {
        return registeredTransactions;
    }
}
