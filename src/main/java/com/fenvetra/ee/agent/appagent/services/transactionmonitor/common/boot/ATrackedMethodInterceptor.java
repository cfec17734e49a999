package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

public abstract class ATrackedMethodInterceptor
{
}
