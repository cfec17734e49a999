package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public class EntryPointDelegateContainer
{
}
