package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;


public class CustomBackendResolver
{
    private String serviceName;

    public enum MethodInvocationDataGathererConfig
    {
    }

    public enum TransactionExitPointType
    {
    }

    public Object TransactionExitPointType;
    public Object StringOperations;
    public Object GenerateCustomBackendResolverCacheableName;
    public CustomBackendResolver(String serviceName)
    {
        this.serviceName = serviceName;
    }
}
