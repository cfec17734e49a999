package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public enum TransactionMatchType
{
    NO_MATCH, MATCH, DEFERRED;}
