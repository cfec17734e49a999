package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception;

public class ConfigurationException
{
}
