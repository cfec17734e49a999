package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

public abstract class AGenericExitTypeBackendResolver
{
}
