package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

public class FederationMetadataRegistry
{
}
