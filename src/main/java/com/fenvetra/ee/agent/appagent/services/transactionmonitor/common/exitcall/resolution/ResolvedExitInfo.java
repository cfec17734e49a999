package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

/**
 * The resolution built by the full (non large-profile) strategy.
 */
public class ResolvedExitInfo extends AgentExitInfo
{
}
