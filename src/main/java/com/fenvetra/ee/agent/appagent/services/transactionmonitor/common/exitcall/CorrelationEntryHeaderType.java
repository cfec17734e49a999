package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;


public enum CorrelationEntryHeaderType
{
    BOTH, STRING;}
