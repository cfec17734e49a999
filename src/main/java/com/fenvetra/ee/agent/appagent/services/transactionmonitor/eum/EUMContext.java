package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The end-user monitoring state of one client request on its thread: whether the request is
 * inside the container's filter chain, its client request GUID, the request and response and how
 * to write on it, the BT it became, whether the browser agent's header and footer were injected,
 * and the metadata (cookies or headers) still to be written before the response is committed.
 */
public class EUMContext implements IEndUserDataContext
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMContext");

    /**
     * Nesting depth of the filter chain; only the outermost start and end of a request act.
     */
    private int filterDepth;
    private String clientRequestGUID;
    private Object request;
    private Object response;
    private IHttpRequestReflector requestReflector;
    private IHttpResponseReflector responseReflector;
    private String jobName;
    /**
     * -1 while no BT has ended; only ids above 0 go into the metadata.
     */
    private int btId = -1;
    private boolean responseCommitted;
    private boolean aboutToInjectFooter;
    private boolean injectedFooter;
    private boolean foundHeaderHook;
    private boolean injectedHeader;
    private String snapshotFilename;
    private boolean snapshotActive;
    private boolean uncaughtException;
    private boolean metadataWritten;

    /**
     * Called when an exit call ends in a transaction: the metadata gathered so far is written while
     * the response can still take it.
     */
    public static void notifyEUMContextOnExitCallEnd(ICurrentTransactionContext context)
    {
        if (context == null)
        {
            return;
        }
        EUMContext eumContext = context.getEUMContext();
        if (eumContext != null && eumContext.isInClientRequest())
        {
            eumContext.safeToWritePendingMetadataToResponseStream();
        }
    }

    @Override
    public boolean isInClientRequest()
    {
        return filterDepth > 0;
    }

    @Override
    public String getClientRequestGUID()
    {
        return clientRequestGUID;
    }

    @Override
    public boolean isAutomaticInjectionEnabled()
    {
        AgentEUMConfiguration config = AgentEUMConfiguration.getInstance();
        return config.isEnabled() && config.isAutomatic();
    }

    @Override
    public void notifyFilterStart()
    {
        if (filterDepth++ == 0)
        {
            reset();
        }
    }

    /**
     * Starts a request on this thread that continues the given context's request (the same client
     * request GUID and response).
     */
    @Override
    public void notifyFilterStart(IEndUserDataContext context)
    {
        // Counted first, so that a reset on the outermost start cannot wipe the copied values.
        // Copying from itself is skipped.
        notifyFilterStart();
        if (context instanceof EUMContext && context != this)
        {
            EUMContext other = (EUMContext) context;
            clientRequestGUID = other.clientRequestGUID;
            request = other.request;
            response = other.response;
            requestReflector = other.requestReflector;
            responseReflector = other.responseReflector;
        }
    }

    @Override
    public void notifyFilterEnd()
    {
        if (filterDepth > 0 && --filterDepth == 0)
        {
            safeToWritePendingMetadataToResponseStream();
            request = null;
            response = null;
        }
    }

    private void reset()
    {
        clientRequestGUID = null;
        request = null;
        response = null;
        requestReflector = null;
        responseReflector = null;
        jobName = null;
        btId = -1;
        responseCommitted = false;
        aboutToInjectFooter = false;
        injectedFooter = false;
        foundHeaderHook = false;
        injectedHeader = false;
        snapshotFilename = null;
        snapshotActive = false;
        uncaughtException = false;
        metadataWritten = false;
    }

    @Override
    public void notifyGotRequestResponse(Object request, Object response, IHttpRequestReflector requestReflector,
                                         IHttpResponseReflector responseReflector)
    {
        if (this.request == null)
        {
            this.request = request;
            this.response = response;
            this.requestReflector = requestReflector;
            this.responseReflector = responseReflector;
            if (clientRequestGUID == null)
            {
                clientRequestGUID = UUID.randomUUID().toString();
            }
        }
    }

    @Override
    public void notifyBTStart(String jobName)
    {
        this.jobName = jobName;
    }

    @Override
    public void notifyBTEnd(int btId)
    {
        this.btId = btId;
    }

    @Override
    public void notifyIsResponseCommitted()
    {
        responseCommitted = true;
    }

    @Override
    public void notifyAboutToInjectFooter()
    {
        aboutToInjectFooter = true;
    }

    @Override
    public void notifyInjectedFooter()
    {
        injectedFooter = true;
        AgentEUMConfiguration.getInstance().getInjectionTracker().footerInjected();
    }

    @Override
    public boolean hasInjectedFooter()
    {
        return injectedFooter;
    }

    @Override
    public void notifyFoundHookForAutomaticHeaderInjection()
    {
        foundHeaderHook = true;
    }

    public boolean hasFoundHookForAutomaticHeaderInjection()
    {
        return foundHeaderHook;
    }

    @Override
    public void notifyInjectedHeader()
    {
        injectedHeader = true;
        AgentEUMConfiguration.getInstance().getInjectionTracker().headerInjected();
    }

    @Override
    public boolean hasInjectedHeader()
    {
        return injectedHeader;
    }

    @Override
    public void notifySnapshotTaken(String filename, boolean active)
    {
        this.snapshotFilename = filename;
        this.snapshotActive = active;
    }

    /**
     * The browser agent's script, or an empty string while none is configured.
     */
    @Override
    public String generateHeader()
    {
        String js = AgentEUMConfiguration.getInstance().getInjectedJS();
        return js == null ? "" : js;
    }

    /**
     * Appends the request's metadata for the browser agent, as a script setting them.
     */
    @Override
    public StringBuilder generateFooter(StringBuilder buf)
    {
        buf.append("<script type=\"text/javascript\">");
        for (Map.Entry<EUMMetadataKey, String> entry : getMetadata().entrySet())
        {
            buf.append("window['").append(EUMMetadataEncoder.getKeyString(entry.getKey(), true)).append("']='")
               .append(entry.getValue().replace("\\", "\\\\").replace("'", "\\'")).append("';");
        }
        buf.append("</script>");
        return buf;
    }

    /**
     * The metadata known for the request so far.
     */
    public Map<EUMMetadataKey, String> getMetadata()
    {
        Map<EUMMetadataKey, String> metadata = new LinkedHashMap<EUMMetadataKey, String>();
        if (clientRequestGUID != null)
        {
            metadata.put(EUMMetadataKey.GUID, clientRequestGUID);
        }
        if (btId > 0)
        {
            metadata.put(EUMMetadataKey.BT_ID, String.valueOf(btId));
        }
        if (snapshotFilename != null)
        {
            // "f" for an active snapshot, "p" otherwise.
            metadata.put(EUMMetadataKey.SERVER_SNAPSHOT_TYPE, snapshotActive ? "f" : "p");
        }
        if (uncaughtException)
        {
            metadata.put(EUMMetadataKey.HAS_ENTRY_POINT_ERRORS, "true");
        }
        String account = AgentEUMConfiguration.getGlobalAccountName();
        if (account != null)
        {
            metadata.put(EUMMetadataKey.GLOBAL_ACCOUNT_NAME, account);
        }
        return metadata;
    }

    @Override
    public void notifyUncaughtExceptionFromBTEntryPoint()
    {
        uncaughtException = true;
    }

    /**
     * Writes the metadata as response cookies (once), unless the response is committed, cookies
     * are off or there is no response reflector.
     */
    @Override
    public void safeToWritePendingMetadataToResponseStream()
    {
        if (metadataWritten || responseCommitted || response == null || responseReflector == null
                || !AgentEUMConfiguration.getInstance().isCookieEnabled())
        {
            return;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<EUMMetadataKey, String> entry : getMetadata().entrySet())
        {
            headers.put(EUMMetadataEncoder.getKeyString(entry.getKey(), false), entry.getValue());
        }
        if (headers.isEmpty())
        {
            return;
        }
        try
        {
            responseReflector.addHeaders(headers, response);
            metadataWritten = true;
        }
        catch (Throwable t)
        {
            logger.debug("Unable to write EUM metadata to the response", t);
        }
    }

    /**
     * Writes text on the response's writer; false when there is no response or it has no writer.
     */
    public boolean writeToResponse(String text)
    {
        if (response == null || text == null)
        {
            return false;
        }
        try
        {
            Object writer = ReflectionUtility.invokeSimpleGetter(response, "getWriter");
            ReflectionUtility.invokeMethod(writer, "write", new Class[]{String.class}, new Object[]{text});
            return true;
        }
        catch (Throwable t)
        {
            logger.debug("Unable to write to the response", t);
            return false;
        }
    }

    public String getJobName()
    {
        return jobName;
    }

    public int getBtId()
    {
        return btId;
    }
}
