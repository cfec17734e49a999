package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.keystore.AsymmetricKeysStoreWrapper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.security.credentialstore.KeyStoreBasedEncryptionWrapper;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The agent's HTTP client for the controller, over Apache HttpClient with a pooled connection
 * manager. {@link #authenticateHost} names the controller (host, port, http or https) and the
 * basic-auth credentials; requests then take only a path. Requests never throw: a failure comes
 * back as a response with {@link HttpExecutionResponse#isExceptionHappened()} true.
 * <p>
 * Settings come from the given properties (see {@link HTTPClientConstants}): pool sizes, timeouts
 * and an HTTP proxy. For https the controller's certificate is checked against the given keystore
 * and, when no keystore is given or the validation setting asks for it, against the JVM's default
 * trust store; an {@link AsymmetricKeysStoreWrapper} supplies a client certificate.
 */
public class SimpleHttpClientWrapper {

    private final ILogger logger;
    private final boolean sslEnabled;
    private final KeyStoreBasedEncryptionWrapper encryptionWrapper;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final CloseableHttpClient client;

    /**
     * authenticateHost replaces these and never modifies them. They are volatile so request
     * threads see the latest target and credentials.
     */
    private volatile HttpHost target;
    private volatile HttpClientContext context = HttpClientContext.create();

    public SimpleHttpClientWrapper(ILogger logger, boolean sslEnabled, TrustManagerShouldDoDefaultValidation validation,
                                   KeyStore trustStore, boolean forceDefaultSSLCertificateValidation, String tlsProtocol,
                                   IAgentScheduledExecutorService scheduler, Properties props,
                                   KeyStoreBasedEncryptionWrapper encryptionWrapper, AsymmetricKeysStoreWrapper keysStoreWrapper) {
        this(logger, sslEnabled, validation, trustStore, forceDefaultSSLCertificateValidation, tlsProtocol, scheduler, props,
                encryptionWrapper, keysStoreWrapper, null);
    }

    public SimpleHttpClientWrapper(ILogger logger, boolean sslEnabled, TrustManagerShouldDoDefaultValidation validation,
                                   KeyStore trustStore, boolean forceDefaultSSLCertificateValidation, String tlsProtocol,
                                   IAgentScheduledExecutorService scheduler, Properties props,
                                   KeyStoreBasedEncryptionWrapper encryptionWrapper, AsymmetricKeysStoreWrapper keysStoreWrapper,
                                   HttpRequestRetryHandler retryHandler) {
        this.logger = logger;
        this.sslEnabled = sslEnabled;
        this.encryptionWrapper = encryptionWrapper;
        // Null properties mean every setting takes its default.
        Properties p = props != null ? props : new Properties();

        RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (sslEnabled) {
            try {
                SSLContext sslContext = createSSLContext(validation, trustStore, forceDefaultSSLCertificateValidation,
                        tlsProtocol, keysStoreWrapper);
                // Null lets the socket factory use the context's default protocols. Otherwise only
                // tlsProtocol is enabled.
                String[] protocols = tlsProtocol == null ? null : new String[]{tlsProtocol};
                // DefaultHostnameVerifier checks that the controller's host name matches its
                // certificate.
                registry.register("https", new SSLConnectionSocketFactory(sslContext, protocols, null, new DefaultHostnameVerifier()));
            } catch (GeneralSecurityException e) {
                // Construction fails here rather than producing a client that cannot reach an
                // https controller.
                throw new IllegalStateException("Cannot set up https for the controller connection", e);
            }
        }
        Registry<ConnectionSocketFactory> sockets = registry.build();
        connectionManager = new PoolingHttpClientConnectionManager(sockets);
        // All requests go to the one target host, so the per-route limit caps concurrent requests
        // unless the total limit is lower.
        connectionManager.setDefaultMaxPerRoute(HttpClientUtils.getInteger(HTTPClientConstants.MAX_CONNECTIONS_PER_HOST_PROPERTY,
                HTTPClientConstants.DEFAULT_MAX_CONNECTIONS_PER_HOST, p, logger));
        connectionManager.setMaxTotal(HttpClientUtils.getInteger(HTTPClientConstants.MAX_TOTAL_CONNECTIONS_PROPERTY,
                HTTPClientConstants.DEFAULT_MAX_TOTAL_CONNECTIONS, p, logger));

        // Both timeouts are in milliseconds. The socket timeout bounds each wait for data while
        // reading.
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(HttpClientUtils.getInteger(HTTPClientConstants.CONNECTION_TIMEOUT_PROPERTY,
                        HTTPClientConstants.DEFAULT_CONNECTION_TIMEOUT_MILLIS, p, logger))
                .setSocketTimeout(HttpClientUtils.getInteger(HTTPClientConstants.READ_TIMEOUT_PROPERTY,
                        HTTPClientConstants.DEFAULT_READ_TIMEOUT, p, logger));
        // The AD_ proxy host takes precedence over the generic one. A blank host means no proxy.
        String proxyHost = p.getProperty(HTTPClientConstants.AD_PROXY_HOST_PROPERTY, p.getProperty(HTTPClientConstants.PROXY_HOST_PROPERTY));
        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            Integer proxyPort = HttpClientUtils.getInteger(HTTPClientConstants.AD_PROXY_PORT_PROPERTY, p, logger);
            if (proxyPort == null) {
                // The port falls back to the generic property, then to 80.
                proxyPort = HttpClientUtils.getInteger(HTTPClientConstants.PROXY_PORT_PROPERTY, 80, p, logger);
            }
            config.setProxy(new HttpHost(proxyHost.trim(), proxyPort));
            logger.info("Connecting to the controller through proxy " + proxyHost.trim() + ":" + proxyPort);
        }

        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(config.build());
        // Without a handler, HttpClient's default retry handling applies.
        if (retryHandler != null) {
            builder.setRetryHandler(retryHandler);
        }
        client = builder.build();

        if (scheduler != null) {
            // Closes expired connections and those idle longer than CONN_CLEAN_INTERVAL
            // milliseconds, so stale connections do not stay pooled. Without a scheduler no such
            // cleanup runs.
            scheduler.scheduleWithFixedDelay(new IAgentRunnable() {
                public void run() {
                    connectionManager.closeExpiredConnections();
                    connectionManager.closeIdleConnections(HTTPClientConstants.CONN_CLEAN_INTERVAL, TimeUnit.MILLISECONDS);
                }
            }, HTTPClientConstants.CONN_CLEAN_INTERVAL, HTTPClientConstants.CONN_CLEAN_INTERVAL, AgentTimeUnit.MILLISECONDS);
        }
    }

    static SSLContext createSSLContext(TrustManagerShouldDoDefaultValidation validation, KeyStore trustStore,
                                       boolean forceDefaultValidation, String tlsProtocol,
                                       AsymmetricKeysStoreWrapper keysStoreWrapper) throws GeneralSecurityException {
        // The given keystore is tried first, then the JVM's default trust store.
        List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
        if (trustStore != null) {
            trustManagers.add(x509(trustStore));
        }
        // The default store is added when there is no keystore, when forced, or when validation is
        // YES. A server certificate then passes if either store accepts it.
        if (trustStore == null || forceDefaultValidation || validation == TrustManagerShouldDoDefaultValidation.YES) {
            trustManagers.add(x509(null));
        }
        KeyManager[] keyManagers = null;
        if (keysStoreWrapper != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key store's key and certificate become available for client authentication
            // toward the controller.
            kmf.init(keysStoreWrapper.getKeyStore(), keysStoreWrapper.getKeyPassword());
            keyManagers = kmf.getKeyManagers();
        }
        // tlsProtocol also selects the SSLContext, with HTTPClientConstants.TLS_PROTOCOL used when
        // it is null. The null SecureRandom selects the default one.
        SSLContext context = SSLContext.getInstance(tlsProtocol != null ? tlsProtocol : HTTPClientConstants.TLS_PROTOCOL);
        context.init(keyManagers, new TrustManager[]{new AnyOfTrustManager(trustManagers)}, null);
        return context;
    }

    private static X509TrustManager x509(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the JVM's default trust store.
        tmf.init(store);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager available");
    }

    /** Accepts a server certificate that one of its trust managers accepts. */
    static final class AnyOfTrustManager implements X509TrustManager {
        private final List<X509TrustManager> delegates;

        AnyOfTrustManager(List<X509TrustManager> delegates) {
            this.delegates = delegates;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This context acts only as a client, so any client certificate handed to it is
            // refused.
            throw new CertificateException("Client certificates are not accepted");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Trust managers are tried in list order, and the first acceptance wins. When all
            // reject, the last rejection is thrown.
            CertificateException last = null;
            for (X509TrustManager tm : delegates) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            // An empty list rejects every certificate.
            throw last != null ? last : new CertificateException("No trust manager configured");
        }

        public X509Certificate[] getAcceptedIssuers() {
            // The union of all delegates' issuers, with duplicates kept.
            List<X509Certificate> all = new ArrayList<X509Certificate>();
            for (X509TrustManager tm : delegates) {
                for (X509Certificate c : tm.getAcceptedIssuers()) {
                    all.add(c);
                }
            }
            return all.toArray(new X509Certificate[0]);
        }
    }

    /**
     * Names the controller and the credentials every request carries. With encrypted credentials
     * configured, {@code password} is the cipher text and is decrypted here.
     *
     * @param preemptive send the credentials with the first request instead of after a challenge
     */
    public void authenticateHost(String host, int port, String realm, String user, String password, boolean preemptive,
                                 boolean ssl) {
        // https is used only when requested and registered at construction, so the scheme always
        // has a socket factory.
        HttpHost newTarget = new HttpHost(host, port, ssl && sslEnabled ? "https" : "http");
        // A fresh context drops the credentials and cached auth from any earlier call.
        HttpClientContext newContext = HttpClientContext.create();
        // A null user or password leaves requests unauthenticated.
        if (user != null && password != null) {
            String plain = password;
            if (encryptionWrapper != null) {
                try {
                    plain = encryptionWrapper.decryptCipherTextString(password);
                } catch (Exception e) {
                    logger.error("Cannot decrypt the controller access key; requests will not be authenticated", e);
                    // On decryption failure the host is still set, but requests carry no
                    // credentials.
                    plain = null;
                }
            }
            if (plain != null) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                // Credentials apply only to this host, port and realm. A null realm matches any
                // realm.
                credentials.setCredentials(new AuthScope(host, port, realm), new UsernamePasswordCredentials(user, plain));
                AuthCache authCache = null;
                if (preemptive) {
                    authCache = new BasicAuthCache();
                    // A cached Basic scheme for the target makes the first request carry the
                    // Authorization header without waiting for a 401.
                    authCache.put(newTarget, new BasicScheme());
                }
                newContext = HttpClientUtils.createHttpContext(credentials, authCache);
            }
        }
        // Assigned last, so requests keep using the old target and context until the new ones are
        // fully built.
        this.target = newTarget;
        this.context = newContext;
    }

    public HttpExecutionResponse executePost(String path, String body, String contentType, Map<String, String> headers) {
        // path is resolved against the target set by authenticateHost.
        HttpPost post = new HttpPost(path);
        if (body != null) {
            // The body is encoded as UTF-8, and contentType defaults to text/plain.
            post.setEntity(new StringEntity(body, ContentType.create(contentType == null ? "text/plain" : contentType, "UTF-8")));
        }
        return execute(post, headers);
    }

    public HttpExecutionResponse executeGet(String path, Map<String, String> headers) {
        return execute(new HttpGet(path), headers);
    }

    private HttpExecutionResponse execute(HttpRequestBase request, Map<String, String> headers) {
        // Read once, so a concurrent authenticateHost cannot change the host within this request.
        HttpHost host = target;
        if (host == null) {
            return HttpExecutionResponse.failed("No controller host set");
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // setHeader replaces any header of the same name already on the request.
                request.setHeader(h.getKey(), h.getValue());
            }
        }
        CloseableHttpResponse response = null;
        try {
            response = client.execute(host, request, context);
            StatusLine status = response.getStatusLine();
            HttpEntity entity = response.getEntity();
            // Reading the entity to its end lets close return the connection to the pool for
            // reuse.
            String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            return HttpExecutionResponse.answered(status.getStatusCode(), status.getReasonPhrase(), body);
        } catch (IOException e) {
            // Connection failures are logged only at debug level. Like runtime errors, they come
            // back as a failed response and are never thrown.
            if (logger.isDebugEnabled()) {
                logger.debug("Request to " + host + request.getURI() + " failed", e);
            }
            return HttpExecutionResponse.failed(e.toString());
        } catch (RuntimeException e) {
            // Runtime errors are logged at warn but still returned as a failed response, keeping
            // requests from throwing.
            logger.warn("Request to " + host + request.getURI() + " failed", e);
            return HttpExecutionResponse.failed(e.toString());
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    // the connection is dropped from the pool
                }
            }
        }
    }

    /** Closes the client and its connections. */
    public void close() {
        try {
            // Closing the client also shuts down its connection manager and pooled connections.
            client.close();
        } catch (IOException e) {
            logger.debug("Error closing the HTTP client", e);
        }
    }
}
