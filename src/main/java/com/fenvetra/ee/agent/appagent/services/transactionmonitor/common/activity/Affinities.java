package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

public class Affinities
{
}
