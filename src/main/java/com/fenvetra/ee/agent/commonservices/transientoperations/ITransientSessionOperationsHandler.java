package com.fenvetra.ee.agent.commonservices.transientoperations;

public interface ITransientSessionOperationsHandler {
}
