package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * A service endpoint: a named part of an application (a URI, a POJO method...) whose calls are
 * measured on their own, inside whatever BT they run in. Registered with the controller as an
 * application diagnostic data; the id is known once registration answered.
 */
public class ServiceEndpoint
{
    private final String serviceEndPointName;
    private final ServiceEndpointType serviceEndPointType;
    private final boolean excluded;
    /**
     * Volatile so that an id set after registration is seen by other threads that read it. It
     * stays null until set.
     */
    private volatile Long addID;

    public ServiceEndpoint(String serviceEndPointName, ServiceEndpointType serviceEndPointType)
    {
        this(serviceEndPointName, serviceEndPointType, false);
    }

    public ServiceEndpoint(String serviceEndPointName, ServiceEndpointType serviceEndPointType, Boolean excluded)
    {
        this.serviceEndPointName = serviceEndPointName;
        this.serviceEndPointType = serviceEndPointType;
        // A null Boolean counts as not excluded.
        this.excluded = excluded != null && excluded.booleanValue();
    }

    public String getServiceEndPointName()
    {
        return serviceEndPointName;
    }

    public ServiceEndpointType getServiceEndPointType()
    {
        return serviceEndPointType;
    }

    public String getServiceEndpointTypeString()
    {
        return serviceEndPointType == null ? null : serviceEndPointType.name();
    }

    /**
     * The key the endpoint is registered under: type and name, so endpoints of the same name on
     * different entry point types stay apart.
     */
    public String getUniqueServiceEndpointName()
    {
        // A null type gives "null|name". Example: type POJO and name "checkout" give
        // "POJO|checkout".
        return getServiceEndpointTypeString() + "|" + serviceEndPointName;
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    public Long getAddID()
    {
        return addID;
    }

    public void setAddID(Long addID)
    {
        this.addID = addID;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only type and name take part; excluded and addID do not. An excluded and a non-excluded
        // endpoint with the same key are therefore equal and share a hash.
        return o instanceof ServiceEndpoint && getUniqueServiceEndpointName().equals(((ServiceEndpoint) o).getUniqueServiceEndpointName());
    }

    @Override
    public int hashCode()
    {
        return getUniqueServiceEndpointName().hashCode();
    }

    @Override
    public String toString()
    {
        return "ServiceEndpoint{" + getUniqueServiceEndpointName() + (excluded ? ", excluded" : "") + ", addID=" + addID + "}";
    }
}
