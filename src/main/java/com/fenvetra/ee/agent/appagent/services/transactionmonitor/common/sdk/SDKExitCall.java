package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

public class SDKExitCall
{
}
