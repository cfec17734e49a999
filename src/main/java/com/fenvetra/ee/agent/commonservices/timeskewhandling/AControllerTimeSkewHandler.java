package com.fenvetra.ee.agent.commonservices.timeskewhandling;

public abstract class AControllerTimeSkewHandler {
}
