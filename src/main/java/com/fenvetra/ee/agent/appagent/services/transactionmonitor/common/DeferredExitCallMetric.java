package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class DeferredExitCallMetric
{
    public Object exitPointType;
    public Object customExitPointId;
    public Object exitPointName;
    public Object hasCustomExitPoint;
    public Object componentId;
    public Object exitCallInfo;
    public Object isError;
    public Object timeTaken;
    public Object toReportARTAndErrorMetric;}
