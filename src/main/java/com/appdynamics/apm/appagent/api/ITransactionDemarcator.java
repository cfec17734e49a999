package com.appdynamics.apm.appagent.api;

public interface ITransactionDemarcator {
}
