package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

public class CustomRuleApplier {
}
