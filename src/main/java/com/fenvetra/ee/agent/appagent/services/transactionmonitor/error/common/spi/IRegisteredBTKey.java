package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * The registered business transaction an error was raised in, so that its error metric can be
 * reported against that BT once the error's ADD is registered.
 */
public interface IRegisteredBTKey
{
    /**
     * @return the controller id of the business transaction, or -1 when it has none
     */
    long getRegisteredBTId();
}
