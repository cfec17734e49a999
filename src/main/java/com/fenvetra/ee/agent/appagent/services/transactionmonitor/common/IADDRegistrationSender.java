/*
 * Declares how application diagnostic data is sent and how the registration reply is checked.
 * sendADDRequest returns an ADDSenderResponse, which checkADDRegistrationError then reads along
 * with the original request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;

public interface IADDRegistrationSender
{ 
    ADDSenderResponse sendADDRequest(IADLogger logger, Collection<ApplicationDiagnosticData> applicationDiagnosticDataToBeSent);
    ADDRegistrationResponse checkADDRegistrationError(ADDSenderResponse regSenderResponse, IBTRegistrationRequest inputData, IADLogger logger); 

    /**
     * Holds the request, its HTTP response and an error flag. The fields and constructor are
     * package-private, so only code in this package can create or read it.
     */
    class ADDSenderResponse
    {
        IBTRegistrationRequest request;
        IHttpExecutionResponse response;
        boolean errorOccurred;

        ADDSenderResponse(IBTRegistrationRequest request, IHttpExecutionResponse response, boolean errorOccurred){
            this.request=request;
            this.response=response;
            this.errorOccurred=errorOccurred;
        }
    }
}
