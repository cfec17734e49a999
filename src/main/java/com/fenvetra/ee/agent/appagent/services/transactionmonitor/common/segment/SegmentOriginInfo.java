package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

public class SegmentOriginInfo
{
}
