package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

public class DataPipelineConfiguration {
}
