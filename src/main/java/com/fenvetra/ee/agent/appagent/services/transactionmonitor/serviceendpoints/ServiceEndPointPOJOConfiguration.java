package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * Declares no members of its own, so it behaves exactly like ServiceEndPointConfiguration.
 */
public class ServiceEndPointPOJOConfiguration extends ServiceEndPointConfiguration
{
}
