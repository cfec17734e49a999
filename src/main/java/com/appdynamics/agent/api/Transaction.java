package com.appdynamics.agent.api;


public interface Transaction
{

    String getUniqueIdentifier();

    boolean isAsyncTransaction();
}
