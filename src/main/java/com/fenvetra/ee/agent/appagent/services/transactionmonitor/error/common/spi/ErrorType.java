package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * Kind of an error object; sensitive-message filters are kept per type.
 */
public enum ErrorType
{
    THROWABLE,
    LOGGER_MESSAGE,
    LOG_RECORD,
    HTTP_ERROR_CODE,
    ERROR_PAGE,
    AGENT_INTERNAL_ERROR,
    UNKNOWN
}
