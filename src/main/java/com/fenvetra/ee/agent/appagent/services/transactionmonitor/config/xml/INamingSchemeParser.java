package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

public interface INamingSchemeParser
{
}
