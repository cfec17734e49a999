package com.fenvetra.ee.agent.util.container.kubeapi;

import com.fenvetra.ee.agent.util.container.APIConnector;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Asks the Kubernetes API server for the agent's pod ({@code GET /api/v1/namespaces/<namespace>/pods/<pod>}),
 * authenticated with the service account token and trusting the service account's CA certificate.
 * The properties hold KUBERNETES_SERVICE_HOST and KUBERNETES_SERVICE_PORT, the token under
 * "token" and the path of the CA certificate under "ca.crt".
 */
public class KubeAPIConnector extends APIConnector {

    private static final String TARGET_FORMAT = "https://%s:%s/api/v1/namespaces/%s/pods/%s";

    public KubeAPIConnector(Map<String, String> props, int retryCount) {
        super(props, retryCount);
    }

    @Override
    protected void setTargetURI() {
        String host = APIProperties.get("KUBERNETES_SERVICE_HOST");
        // An IPv6 address must be bracketed in a URI.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            // For example fd00::1 becomes [fd00::1], so the port that follows is not read as part
            // of the address.
            host = "[" + host + "]";
        }
        try {
            // A missing host or port is formatted as "null". On a syntax error only a log entry is
            // left, and targetUri keeps its previous value.
            this.targetUri = new URI(String.format(TARGET_FORMAT, host, APIProperties.get("KUBERNETES_SERVICE_PORT"),
                    getPodNamespace(), getPodName()));
        } catch (URISyntaxException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected CloseableHttpClient createHttpClient() {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
        // Sent as a default header on every request; a missing token gives "Bearer null".
        headers.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + APIProperties.get("token")));
        try {
            return HttpClients.custom()
                    .setDefaultHeaders(headers)
                    .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext(APIProperties.get("ca.crt"))))
                    .build();
        } catch (Exception e) {
            logger.error("Cannot trust the Kubernetes CA certificate " + APIProperties.get("ca.crt"), e);
            // Without the CA context the client uses its default SSL setup, so the API server's
            // certificate must be trusted by the JVM's default trust store.
            return HttpClients.custom().setDefaultHeaders(headers).build();
        }
    }

    /** An SSL context trusting the certificates in the PEM file {@code caPath}. */
    static SSLContext sslContext(String caPath) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store, so only the certificates read from caPath are
        // trusted.
        trust.load(null, null);
        InputStream in = new FileInputStream(caPath);
        try {
            int i = 0;
            // A PEM file may hold several certificates; each gets its own alias (ca-0, ca-1, ...)
            // so none overwrites another.
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trust.setCertificateEntry("ca-" + i++, c);
            }
        } finally {
            // Closed even when parsing fails.
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers: the client presents no certificate of its own and authenticates by the
        // token alone.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }
}
