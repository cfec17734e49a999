package com.fenvetra.ee.rest.controller.request;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.agent.util.SystemInfo;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RESTRequest;
import com.fenvetra.ee.rest.RequestReadException;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IControllerRequest;
import com.fenvetra.ee.util.httpclient.HttpClientUtils;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.keystore.AsymmetricKeysStoreWrapper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.security.credentialstore.KeyStoreBasedEncryptionWrapper;
import com.fenvetra.ee.util.security.credentialstore.KeyStoreBasedEncryptionWrapperFactory;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.system.SystemUtils;

import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpRequestRetryHandler;

/**
 * Base Class for all requests made by the agent to a controller.
 */
public abstract class AControllerRequest extends RESTRequest implements IControllerRequest {

    /*
    *  Default format of the credential store when none is configured.
    */
    public static final String JCEKS_FORMAT = "JCEKS";

    /**
     *  System Property using which the user can override the TLS protocol value to use for https connections.
     */
    public static final String APPDYNAMICS_SSL_PROTOCOL_SYS_PROP = "appdynamics.agent.ssl.protocol";
    
	/**
	 * Path prefix shared by all per-machine requests; the machine id follows it directly, so
	 * inbound parsing depends on this exact text and its length.
	 */
	public static final String CONTROLLER_URI_PREFIX =
		"/controller/instance/";
	
	public static final String CONTROLLER_REST_URI_PREFIX =
			"/controller/rest/";

	public static final String CONTROLLER_FILE_DOWNLOAD_URI = 
		"/controller/FileUploadServlet?fileId=";

	public static final String CONTROLLER_FILE_UPLOAD_URI = "/controller/FileUploadServlet?";

	/**
	 * Cached prefix length used as the start offset when the machine id is cut out of an inbound
	 * URL; for "/controller/instance/" it is 21.
	 */
	public static final int CONTROLLER_URI_PREFIX_LENGTH = CONTROLLER_URI_PREFIX.length();

    private static final int DEFAULT_ERROR_COUNT_LIMIT = 5;
    public static final String ERROR_COUNT_LIMIT_PROPERTY = "appdynamics.http.connectionErrorLimit";
    /**
     * Read once at class load from a system property, so changing the property later has no
     * effect; falls back to 5 when it is unset or not an integer.
     */
    public static final int ERROR_COUNT_LIMIT = Integer.getInteger(ERROR_COUNT_LIMIT_PROPERTY, DEFAULT_ERROR_COUNT_LIMIT);

	protected String machineId;
    
    protected static final String ACCOUNT_KEY = "account-key";

    protected static final String ACCOUNT_ACCESS_KEY = "account-access-key";

    // javax.servlet.http.HttpServletRequest.getRemoteAddr() may not point to the agent address,
    // it could be hidden behind a proxy.
    private String remoteAddr;
    private String remoteHost;
    
    /**
     * One client shared by every request; constructors capture whatever value it holds when they
     * run, so setupHttpClientWrapper must be called before requests are built.
     */
    protected static volatile SimpleHttpClientWrapper httpClient;

    private String accessKey; // access key parsed from the authorization header

    /**
     * Account info :
     * account-name -> key
     */
    private static final ConcurrentHashMap<String, String> accountNameVsKey = new ConcurrentHashMap<String, String>();

    /**
	 * Initialize any Controller Request which goes to a particular unique machine.
     *
	 *
	 * @param controllerHost
	 * @param port
	 * @param machineId
	 * @param logger
	 */
	public AControllerRequest(String controllerHost,
										 int port,
										 String machineId,
	                                     ILogger logger){
		// The request URL becomes the prefix plus the machine id, for example machine 42 gives
		// "/controller/instance/42". Subclasses append their own path after it.
		super(CONTROLLER_URI_PREFIX + machineId,
              httpClient,
              logger);
        this.machineId = machineId;
	}


    /**
     * Initialize any Controller Request which goes to a particular unique machine - used for download file REST
     *
     *
     * @param controllerHost
     * @param port
     * @param fileId
     * @param logger
     */
    protected AControllerRequest(String controllerHost,
                                    int port,
                                    long fileId,
                                    ILogger logger){
        // The file id is appended as a query value, for example 7 gives
        // "/controller/FileUploadServlet?fileId=7". No machine id is set on this path.
        super(CONTROLLER_FILE_DOWNLOAD_URI + fileId,
                httpClient,
                logger);
    }

    /**
     * Initialize a Controller Request which comes into the Controller
     *
     * Parses out the portion of the URL which is used to identify the Client (i.e., Machine-ID).
     *
     *
     * @param servletRequest
     * @param logger
     * @throws RequestReadException
     */
	public AControllerRequest(HttpServletRequest servletRequest, ILogger logger) throws RequestReadException {
		super(servletRequest, httpClient, logger);

        // Captured here because the servlet request is not kept after construction.
        remoteAddr = servletRequest.getRemoteAddr();
        remoteHost = servletRequest.getRemoteHost();

        // Read the machine id of the Client from the URL
		machineId = url.substring(CONTROLLER_URI_PREFIX_LENGTH,
				url.indexOf('/', CONTROLLER_URI_PREFIX_LENGTH));

        // Done after machineId is set because the helper uses it in its log messages; a missing or
        // malformed header leaves accessKey null rather than failing the request.
        accessKey = new AccessKeyHelper().getAccessKey(servletRequest, machineId); // parse access key from servlet request.
    }

    /**
     * Initialize a Controller Request with only a logger.
     *
     *
     * @param logger
     */
	public AControllerRequest(ILogger logger) {
        super(httpClient,
                logger);
	}
    
    @Override
    public String getMachineId() {
        return machineId;
    }
    
    @VisibleForTesting
    public void setMachineId(String unitTestMachineId) {
        this.machineId = unitTestMachineId;
    }

    /**
     * No need for piggyback
     *
     *
     * @param piggyBackObject
     */
    @Override
    public void setPiggyBackObject(ResponsePiggyBackObject piggyBackObject) {

    }
    
    @Override
    public HttpExecutionResponse sendRequest() {
    	// The account key is looked up again on every send, so a key registered after construction
    	// is still used; if none is registered for the current account name the argument is set to
    	// null.
    	setAccountKey(getAccountKeyFromRegistry());
        return super.sendRequest();
    }
    
	/**
	 * Register user account key.
	 *  
	 * @param accountName it can't be null or empty
	 * @param accountKey it can't be null or empty
	 */
	public static void registerAccountKey(String accountName, final String accountKey) {
		if (accountName == null || accountName.trim().length() == 0) {
			throw new IllegalArgumentException("Account name is not specified");
		}
		
		if (accountKey == null || accountKey.trim().length() == 0) {
			throw new IllegalArgumentException("Account key is not specified");
		}
		
		accountNameVsKey.put(accountName, accountKey);
	}
	
	/**
	 * Returns null when the current account name has no registered key.
	 */
	private String getAccountKeyFromRegistry() {
		String accountName = AgentAccountInfoStore.getInstance().getAccountName();
		return accountNameVsKey.get(accountName);
	}
	
    @Override
    public String getAccountKey() {
        return this.getValueForArgument(ACCOUNT_KEY);
    }

    @Override
    public void setAccountKey(String value) {
        this.addArgumentWithNoAttributes(ACCOUNT_KEY, value);
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * deprecated for headless client usage.
     * keep here for existing code using private api, should create http client separately.
     * @param controllerInfo
     * @param pLogger
     * @return
     */
    @Deprecated
    public static SimpleHttpClientWrapper setupHttpClientWrapper(final ControllerInfo controllerInfo, final ILogger pLogger) {
        // Passes a null logger, which the full overload replaces with a console logger.
        return setupHttpClientWrapper(controllerInfo, pLogger, false, null, null, null);
    }

    public static SimpleHttpClientWrapper setupHttpClientWrapper(final ControllerInfo controllerInfo, final ILogger pLogger, final boolean forceDefaultSSLCertificateValidation, KeyStore keystore, final IAgentScheduledExecutorService scheduledExecutorService, final AsymmetricKeysStoreWrapper keysStoreWrapper)
    {
        // Replaces the shared client used by every request constructed from now on; already built
        // requests keep the client they captured.
        httpClient = createHttpClientWrapper(controllerInfo, pLogger, forceDefaultSSLCertificateValidation, keystore, scheduledExecutorService, System.getProperties(), keysStoreWrapper);
    	return httpClient;
    }

    public static SimpleHttpClientWrapper createHttpClientWrapper(final ControllerInfo controllerInfo, final ILogger pLogger, final boolean forceDefaultSSLCertificateValidation, KeyStore keystore, final IAgentScheduledExecutorService scheduledExecutorService, final Properties props, final AsymmetricKeysStoreWrapper keysStoreWrapper)
    {
        return createHttpClientWrapper(controllerInfo, pLogger, forceDefaultSSLCertificateValidation, keystore, scheduledExecutorService, props, keysStoreWrapper, null);
    }

    /**
     * Builds a client without storing it in the shared field, so callers can hold several
     * independent clients.
     */
    public static SimpleHttpClientWrapper createHttpClientWrapper(final ControllerInfo controllerInfo, final ILogger pLogger, final boolean forceDefaultSSLCertificateValidation, KeyStore keystore, final IAgentScheduledExecutorService scheduledExecutorService, final Properties props, final AsymmetricKeysStoreWrapper keysStoreWrapper, final HttpRequestRetryHandler httpRequestRetryHandler)
    {
        // the pLogger passed by the deprecated method above is null, fall back to a console logger
        final ILogger logger = (pLogger != null) ? pLogger : new SysOutLogger("AppDynamics.HttpClientWrapper");

        KeyStoreBasedEncryptionWrapper encryptionWrapper = null;
        // Decryption needed when encrypted credentials are used on disk
        try {
            // Credential store decryption is only set up when encrypted credentials are enabled;
            // otherwise the wrapper stays null. Any failure here stops client creation with an
            // IllegalStateException.
            if (controllerInfo.getUseEncryptedCredentials()) {
                String credentialStoreFileName = controllerInfo.getCredentialStoreFilename();
                String obfuscatedStorePassword = controllerInfo.getCredentialStorePassword();
                String credentialStoreFileFormat = controllerInfo.getCredentialStoreFormat();

                // An unset or empty store format falls back to JCEKS.
                encryptionWrapper = new KeyStoreBasedEncryptionWrapperFactory().createWithObfuscatedPassword(credentialStoreFileName, obfuscatedStorePassword, credentialStoreFileFormat != null && credentialStoreFileFormat.length() > 0 ? credentialStoreFileFormat : JCEKS_FORMAT);
            }
        } catch (Exception e) {
            throw new IllegalStateException("HttpClient failed to create EncryptionWrapper. ", e);
        }

        SimpleHttpClientWrapper clientWrapper;
        // Only the overload taking a retry handler is used when one is supplied; otherwise the
        // wrapper keeps its own default behaviour.
        if (httpRequestRetryHandler != null) {
            clientWrapper  = new SimpleHttpClientWrapper(logger, controllerInfo.isSslEnabled(), controllerInfo.getValidation(), keystore, forceDefaultSSLCertificateValidation, getValidTLSProtocol(logger),
                    scheduledExecutorService, props, encryptionWrapper, keysStoreWrapper, httpRequestRetryHandler);
        } else {
            clientWrapper  = new SimpleHttpClientWrapper(logger, controllerInfo.isSslEnabled(), controllerInfo.getValidation(), keystore, forceDefaultSSLCertificateValidation, getValidTLSProtocol(logger),
                    scheduledExecutorService, props, encryptionWrapper, keysStoreWrapper);
        }

        // Credentials are read at build time, so a later change to the account info needs a new
        // client.
        AgentAccountInfoStore accountInfoStore = AgentAccountInfoStore.getInstance();
        String accountName = accountInfoStore.getAccountName();
        String accountAccessKey = accountInfoStore.getAccountAccessKey();

        // The username is the account name behind "singularity-agent@", the same prefix
        // AccessKeyHelper requires on the receiving side. A null account name yields
        // "singularity-agent@null".
        clientWrapper.authenticateHost(
                controllerInfo.getControllerHostName(),
                controllerInfo.getControllerPort(),
                "controller_realm",
                "singularity-agent@" + accountName,
                accountAccessKey,
                true, // pre-emptive authentication
                controllerInfo.getSslEnabled() != null && controllerInfo.getSslEnabled().get()
        );

        // Missing credentials only produce a warning; the client is still returned and used.
        if(accountName == null || accountAccessKey == null)
        {
            logger.warn("Agent is not configured with controller authentication credentials!");
        }

        return clientWrapper;
    }
    
    public boolean isAppAgentRequest() {
		if (this instanceof IAppAgentRequest) {
			// Only requests carrying a positive component node id count as app agent requests;
			// zero or negative ids do not.
			return ((IAppAgentRequest)this).getComponentNodeId() > 0;
		}
		
    	return false;
    }
    
    /**
     * Allows sub-classes to log the request.
     */
    @Override
    public void logRequest(boolean agentSide)
    {

    }

    // Allows sub-classes to log the response.
    @Override
    public void logResponse(int length, boolean agentSide)
    {

    }

    @Override
    public void setContextualLoggingEnabled(boolean contextualLoggingEnabled)
    {
        this.addArgumentWithNoAttributes("contextual-logging", Boolean.valueOf(contextualLoggingEnabled).toString());
    }

    /**
     * get http client, should never do this on normal live agent
     * added for headless client usage
     * @return
     */
    public static SimpleHttpClientWrapper getClient()
    {
        return httpClient;
    }

    @Override
    protected boolean isRequestOverConnectionLimit(int errors) {
        // The limit counts as reached at equality, so with the default of 5 the fifth error
        // already blocks the request.
        return errors >= ERROR_COUNT_LIMIT;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    private static String getValidTLSProtocol(ILogger logger) {
        // The system property overrides the platform default protocol; either value is rejected
        // with a SecurityException when it is flagged as unsafe, which stops client creation.
        String option = SystemUtils.getProperty(APPDYNAMICS_SSL_PROTOCOL_SYS_PROP, SystemInfo.getDefaultHttpsProtocol(logger));
        if (HttpClientUtils.isProtocolUnsafe(option)) {
            throw new SecurityException("Cannot use the specified TLS protocol, specify or configure a secure TLS protocol");
        }
        return option;
    }
}
