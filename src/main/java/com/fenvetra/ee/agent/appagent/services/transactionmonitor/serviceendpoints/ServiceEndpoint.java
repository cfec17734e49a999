package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;


public class ServiceEndpoint
{
    private String arg0;
    private ServiceEndpointType sepType;
    private Object serviceEndpointTypeString;
    private String uniqueServiceEndpointName;
    private Object serviceEndPointName;
    private Long addID;
    private Object serviceEndPointType;

    public ServiceEndpoint(String arg0, ServiceEndpointType sepType)
    {
        this.arg0 = arg0;
        this.sepType = sepType;
    }

    public Object getServiceEndpointTypeString()
    {
        return serviceEndpointTypeString;
    }

    public String getUniqueServiceEndpointName()
    {
        return uniqueServiceEndpointName;
    }

    public Object getServiceEndPointName()
    {
        return serviceEndPointName;
    }

    public void setAddID(Long addID)
    {
        this.addID = addID;
    }

    public Object getServiceEndPointType()
    {
        return serviceEndPointType;
    }

    public Object getAddID()
    {
        return addID;
    }
}
