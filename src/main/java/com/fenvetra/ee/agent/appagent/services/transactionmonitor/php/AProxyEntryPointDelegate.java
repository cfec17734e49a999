package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php;

public abstract class AProxyEntryPointDelegate
{
}
