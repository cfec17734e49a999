/*
 * Lazily reads SOAP request details through an endpoint reflector and caches them per payload.
 * Callers set the reflector with init, or the deprecated constructor, before any getter, and reset
 * clears the reflector and every cached value so the object can be reused for another request.
 * Each getter asks the reflector only while its field is still null, so a null answer is fetched
 * again on the next call; the SOAP action instead uses a flag so it is fetched at most once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class SOAPPayload extends AMatchPointPayload
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SOAPPayload");
    protected IEndPointReflector reflector;

    private String webServiceName;

    private String wsdlPort;


    private String operationName;
    private String transportURL;
    private String soapAction;
    /**
     * Records that a SOAP action lookup was attempted, which lets a null action stay cached.
     */
    private boolean gotSoapAction;
    private String wsdlFile;


    /**
     * Normal constructor
     */
    public SOAPPayload()
    {
    }

    /**
     * @deprecated Use {@link #SOAPPayload()} followed by {@link #init(IEndPointReflector)} instead
     *
     * @param reflector The reflector to load the SOAP values from
     */
    @Deprecated
    public SOAPPayload(IEndPointReflector reflector) {
        this.reflector = reflector;
        if (logger.isDebugEnabled() && reflector != null) {
            logger.debug("Class name of reflector is "+reflector.getClass().getName());
        }
    }

    /**
     * Sets the reflector and returns this object
     * @param reflector The reflector to load the SOAP values from
     * @return This object
     */
    public SOAPPayload init(IEndPointReflector reflector) {
        this.reflector = reflector;
        if (logger.isDebugEnabled() && reflector != null) {
            logger.debug("Class name of reflector is "+reflector.getClass().getName());
        }
        return this;
    }

    /**
     * Releases the reflector and clears all cached values
     */
    @Override
    public void reset() {
        // After reset the getters need init again, since they call the reflector directly and
        // would throw NullPointerException.
        reflector = null;
        webServiceName = null;
        wsdlPort = null;
        operationName = null;
        transportURL = null;
        wsdlFile = null;
        soapAction = null;
        gotSoapAction = false;
    }

    public String getWebServiceName() {
        if (webServiceName == null)
            webServiceName = reflector.getWebServiceName();

        return webServiceName;
    }

    public String getWSDLPort() {
        if (wsdlPort == null)
            wsdlPort = reflector.getWSDLPort();

        return wsdlPort;
    }

    public String getOperationName() {
        if (operationName == null)
            operationName = reflector.getOperationName();

        return operationName;
    }

    public String getTransportURL() {
        if (transportURL == null) {
            try {
                // Any exception from the reflector is swallowed and logged only at debug, leaving
                // the field null so the next call tries again.
                transportURL = reflector.getTransportURL();
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to get transport URL", e);
                }
            }
        }
        return transportURL;
    }

    public String getWSDLFile() {
        if (wsdlFile == null)
            wsdlFile = reflector.getWSDLFile();

        return wsdlFile;
    }

    /**
     * @return The SOAP action or null if none or unavailable
     */
    public String getSoapAction() {
        if (!gotSoapAction)
        {
            // Set before the lookup so that even an exception other than
            // UnsupportedOperationException, which propagates, does not lead to a retry on the
            // next call.
            gotSoapAction = true; // Don't try to extract more than once if this fails
            soapAction = getSoapActionInternal(false);
        }
        return soapAction;
    }

    private String getSoapActionInternal(boolean logError)
    {
        String retValue = null;
        try
        {
            // Only UnsupportedOperationException is caught and turned into a null result; the
            // logError flag only gates its debug log, and both callers here pass false.
            retValue = reflector.getSoapAction();
        }
        catch (UnsupportedOperationException e)
        {
            if (logger.isDebugEnabled() && logError)
                logger.debug("Unable to obtain Soap Action from "+this.reflector.toString(), e);
        }

        if (logger.isDebugEnabled())
            logger.debug("Extracted SoapAction: "+ retValue);

        return retValue;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(SOAPPayload.class.getSimpleName());
        sb.append("[webServiceName='").append(getWebServiceName()).append('\'');
        sb.append(", operationName='").append(getOperationName()).append('\'');
        // Calls the internal lookup directly, so printing neither uses nor fills the cached
        // action, while the name and operation getters above do fill their caches.
        sb.append(", soapAction='").append(getSoapActionInternal(false)).append('\'');
        sb.append(']');
        return sb.toString();
    }
}
