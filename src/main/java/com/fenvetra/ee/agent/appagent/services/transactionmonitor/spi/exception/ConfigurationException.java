package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception;

/**
 * A configuration an entry or exit point delegate cannot take.
 */
public class ConfigurationException extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
