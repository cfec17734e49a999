package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpNamingContextPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AHttpRequestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What the BT's HTTP data gatherers ask for from the request (parameters, headers, cookies,
 * session keys, the session id), read when the gatherer is made, while the request is still
 * there, and written into the request segment data of the snapshot: the URL, the session id,
 * the cookies, and parameters, headers ("Header-") and session keys ("SessionKey-") as HTTP
 * parameters. Parameters named sensitive by the URL filters are masked.
 */
public class HTTPDataGatherer implements IRequestDataGatherer
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPDataGatherer");

    /** Gathers nothing; used when there is no request. */
    public static final HTTPDataGatherer EMPTY_HTTP_GATHERER = new HTTPDataGatherer();

    private final String url;
    private final String sessionId;
    private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private final List<NameValuePair> cookies = new ArrayList<NameValuePair>();

    private HTTPDataGatherer()
    {
        this.url = null;
        this.sessionId = null;
    }

    public HTTPDataGatherer(AnalyticsConfigState analyticsConfigState, IAnalyticsCollector analyticsCollector,
                            SensitiveDataScrubber scrubber, ICurrentTransactionContext currentContext,
                            Collection<HTTPRequestDataGathererConfig> httpGatherers, ServletRequest request,
                            Map<String, String[]> paramsForStrutsRequest)
    {
        this(scrubber, httpGatherers, request, paramsForStrutsRequest);
    }

    public HTTPDataGatherer(AnalyticsConfigState analyticsConfigState, IAnalyticsCollector analyticsCollector,
                            SensitiveDataScrubber scrubber, ICurrentTransactionContext currentContext,
                            Collection<HTTPRequestDataGathererConfig> httpGatherers, ApiHttpNamingContextPayload payload,
                            Map<String, String[]> paramsForStrutsRequest)
    {
        // Only HTTP payloads are read; any other payload gathers nothing, as with no request.
        this(scrubber, httpGatherers, ((Object) payload) instanceof AHttpRequestPayload ? (AHttpRequestPayload) (Object) payload : null,
                paramsForStrutsRequest);
    }

    /**
     * Everything is read here, while the request can still be read; fillRsd later only copies what
     * was kept.
     */
    HTTPDataGatherer(SensitiveDataScrubber scrubber, Collection<HTTPRequestDataGathererConfig> httpGatherers,
                     AHttpRequestPayload request, Map<String, String[]> paramsForStrutsRequest)
    {
        String gatheredUrl = null;
        String gatheredSessionId = null;
        if (request != null)
        {
            try
            {
                // The URL is kept scrubbed when a scrubber is given.
                gatheredUrl = scrubber != null ? scrubber.scrubURL(request.getUrl()) : request.getUrl();
                if (httpGatherers != null)
                {
                    for (HTTPRequestDataGathererConfig config : httpGatherers)
                    {
                        // Each gatherer adds its own entries; two gatherers asking for the same
                        // name add it twice.
                        gatherParameters(config, request, paramsForStrutsRequest, scrubber);
                        gatherHeaders(config, request, scrubber);
                        gatherCookies(config, request, scrubber);
                        gatherSessionKeys(config, request, scrubber);
                        // The first gatherer that asks for the session id sets it; later ones do
                        // not read it again.
                        if (config.isGatherSessionId() && gatheredSessionId == null)
                        {
                            gatheredSessionId = request.getSessionID();
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                logger.warn("Error gathering HTTP request data", t);
            }
        }
        this.url = gatheredUrl;
        this.sessionId = gatheredSessionId;
    }

    private void gatherParameters(HTTPRequestDataGathererConfig config, AHttpRequestPayload request,
                                  Map<String, String[]> strutsParams, SensitiveDataScrubber scrubber)
    {
        if (config.getRequestParameters() == null)
        {
            return;
        }
        for (HTTPRequestParameter parameter : config.getRequestParameters())
        {
            // Struts parameters win whenever their map has the name, even if they hold no value;
            // the request is then not asked.
            String[] values = strutsParams != null && strutsParams.containsKey(parameter.getName())
                    ? strutsParams.get(parameter.getName()) : request.getParameterValues(parameter.getName());
            if (values == null || values.length == 0)
            {
                continue;
            }
            if (scrubber != null)
            {
                // parameters the URL filters name as sensitive come back masked
                values = scrubber.getOriginalOrScrubbedParamValues(request.getUrl(), parameter.getName(), values);
            }
            // The display name, when given, replaces the parameter name in the snapshot.
            String name = parameter.getDisplayName() != null ? parameter.getDisplayName() : parameter.getName();
            parameters.add(new NameValuePair(name, join(values)));
        }
    }

    private void gatherHeaders(HTTPRequestDataGathererConfig config, AHttpRequestPayload request, SensitiveDataScrubber scrubber)
    {
        if (config.getHeaders() == null)
        {
            return;
        }
        for (String header : config.getHeaders())
        {
            String value = request.getHeader(header);
            if (value != null)
            {
                parameters.add(new NameValuePair("Header-" + header, value));
            }
        }
    }

    private void gatherCookies(HTTPRequestDataGathererConfig config, AHttpRequestPayload request, SensitiveDataScrubber scrubber)
    {
        if (config.getCookieNames() == null)
        {
            return;
        }
        for (String cookieName : config.getCookieNames())
        {
            String value = request.getCookieValue(cookieName);
            if (value != null)
            {
                cookies.add(new NameValuePair(cookieName, value));
            }
        }
    }

    private void gatherSessionKeys(HTTPRequestDataGathererConfig config, AHttpRequestPayload request, SensitiveDataScrubber scrubber)
    {
        if (config.getSessionKeys() == null)
        {
            return;
        }
        for (String key : config.getSessionKeys())
        {
            String value = request.getSessionObject(key);
            if (value != null)
            {
                parameters.add(new NameValuePair("SessionKey-" + key, value));
            }
        }
    }

    private static String join(String[] values)
    {
        // A single value is returned as it is; several are joined by commas, e.g. {"a", "b"} gives
        // "a,b".
        if (values.length == 1)
        {
            return values[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public String getUrl()
    {
        return url;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public List<NameValuePair> getParameters()
    {
        return parameters;
    }

    public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd)
    {
        // The shared empty gatherer is recognised by identity and writes nothing.
        if (this == EMPTY_HTTP_GATHERER)
        {
            return;
        }
        // Only gathered data is written; fields left null or empty do not overwrite what the
        // segment data already holds.
        if (url != null)
        {
            rsd.setURL(url);
        }
        if (sessionId != null)
        {
            rsd.setHttpSessionID(sessionId);
        }
        if (!cookies.isEmpty())
        {
            rsd.setCookies(cookies.toArray(new NameValuePair[cookies.size()]));
        }
        if (!parameters.isEmpty())
        {
            rsd.setHttpParameters(parameters.toArray(new NameValuePair[parameters.size()]));
        }
    }

    @Override
    public String toString()
    {
        return "HTTPDataGatherer[url=" + url + ", parameters=" + parameters.size() + ", cookies=" + cookies.size() + "]";
    }
}
