package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public abstract class AInProcessProducerInterceptor
{
}
