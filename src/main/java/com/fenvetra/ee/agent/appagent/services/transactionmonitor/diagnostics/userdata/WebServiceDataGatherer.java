package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.ArrayList;
import java.util.List;

/**
 * The web service a SOAP request called (service, port, operation, transport URL), read when the
 * gatherer is made and added to the request segment data's business data.
 */
public class WebServiceDataGatherer implements IRequestDataGatherer
{
    private final List<NameValuePair> data = new ArrayList<NameValuePair>();

    public WebServiceDataGatherer(SOAPPayload payload, SensitiveDataScrubber scrubber)
    {
        // Without a payload the gatherer holds no pairs, and fillRsd then does nothing.
        if (payload == null)
        {
            return;
        }
        add("Web Service", payload.getWebServiceName());
        add("Web Service Port", payload.getWSDLPort());
        add("Web Service Operation", payload.getOperationName());
        String url = payload.getTransportURL();
        // Only the URL goes through the scrubber. With no scrubber it is added as read.
        add("Web Service URL", url != null && scrubber != null ? scrubber.scrubURL(url) : url);
    }

    /**
     * Null values are skipped, so a payload with none of these fields set gives no pairs.
     */
    private void add(String name, String value)
    {
        if (value != null)
        {
            data.add(new NameValuePair(name, value));
        }
    }

    public List<NameValuePair> getData()
    {
        return data;
    }

    public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd)
    {
        if (data.isEmpty())
        {
            return;
        }
        // Existing business data stays first, and the array is replaced by the combined one.
        List<NameValuePair> all = new ArrayList<NameValuePair>();
        if (rsd.getBusinessData() != null)
        {
            for (NameValuePair pair : rsd.getBusinessData())
            {
                all.add(pair);
            }
        }
        all.addAll(data);
        rsd.setBusinessData(all.toArray(new NameValuePair[all.size()]));
    }
}
