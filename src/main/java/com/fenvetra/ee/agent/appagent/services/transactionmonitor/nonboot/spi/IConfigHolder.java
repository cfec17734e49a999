package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Holds the current match point (BT detection) configuration of one entry point type.
 */
public interface IConfigHolder
{
    /**
     * IEntryPointDelegate extends this, so each entry point type answers with its own
     * configuration.
     */
    TransactionMatchPointConfig getTransactionConfig();
}
