package com.fenvetra.ee.agent.commonservices.transientoperations;

public abstract class ATransientEventChannel {
}
