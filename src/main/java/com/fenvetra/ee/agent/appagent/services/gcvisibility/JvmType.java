package com.fenvetra.ee.agent.appagent.services.gcvisibility;

public enum JvmType {
}
