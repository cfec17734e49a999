package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;


public enum BTPerformanceCounterType
{
    AVERAGE_RESPONSE_TIME, CALLS_PER_MIN;}
