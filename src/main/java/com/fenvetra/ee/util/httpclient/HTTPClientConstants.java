package com.fenvetra.ee.util.httpclient;

import java.util.Arrays;
import java.util.List;

public class HTTPClientConstants {


    //Number of connections to create per host (so if this were 10 and you were connecting to server a, you'd create a pool of 10 connections to a)
    public static final String MAX_CONNECTIONS_PER_HOST_PROPERTY = "com.fenvetra.httpclientwrapper.maxConnectionsPerHost";
    /**
     * Per-host pool size, 4 unless the property overrides it.
     */
    public static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 4;

    //Max number of total connections. So if this were 5 and you were connecting to 5 different servers, then you'd be blocked/stopped from creating a connection to a 6th server
    public static final String MAX_TOTAL_CONNECTIONS_PROPERTY = "com.fenvetra.httpclientwrapper.maxTotalConnections";
    public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 20;

    public static final String CONNECTION_TIMEOUT_PROPERTY = "com.fenvetra.httpclientwrapper.connectionTimeout";
    /**
     * Millisecond values: 5 seconds to connect, 60 seconds to read, idle connections cleaned every
     * 30 seconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000;


    public static final String SOCKET_SEND_BUFFER_SIZE = "com.fenvetra.httpclientwrapper.socketSendBufferSize";
    /**
     * 32768 bytes, that is 32 KiB, for both socket buffers.
     */
    public static final int DEFAULT_SOCKET_SEND_BUFFER_SIZE = 32768;


    public static final String SOCKET_RECEIVE_BUFFER_SIZE = "com.fenvetra.httpclientwrapper.socketReceiveBufferSize";
    public static final int DEFAULT_SOCKET_RECEIVE_BUFFER_SIZE = 32768;


    public static final String READ_TIMEOUT_PROPERTY = "com.fenvetra.httpclientwrapper.readTimeout";
    public static final int DEFAULT_READ_TIMEOUT = 60000;

    public static final int CONN_CLEAN_INTERVAL = 30000;


    /**
     * Properties under the appdynamics prefix and under the httpclientwrapper prefix are both
     * defined for the proxy host and port.
     */
    public static final String AD_PROXY_HOST_PROPERTY = "appdynamics.http.proxyHost";
    public static final String AD_PROXY_PORT_PROPERTY = "appdynamics.http.proxyPort";
    public static final String AD_PROXY_USER_PROPERTY = "appdynamics.http.proxyUser";
    /**
     * Names a file holding the password, not the password itself.
     */
    public static final String AD_PROXY_PASSWORD_FILE_PROPERTY = "appdynamics.http.proxyPasswordFile";

    public static final String PROXY_HOST_PROPERTY = "com.fenvetra.httpclientwrapper.proxyHost";
    public static final String PROXY_PORT_PROPERTY = "com.fenvetra.httpclientwrapper.proxyPort";

    // Enables preemptive proxy authentication
    public static final String AD_PROXY_PREEMPTIVE_AUTH_PROPERTY = "appdynamics.http.preemptiveProxyAuth";

    public static final String AD_SOCKET_NO_LOCAL_BIND_PROPERTY = "appdynamics.agent.socket.no.local.bind";

    public static final String FIPS_MODE = "FIPS mode";
    public static final String PKIX = "PKIX";

    //SSL Certificate Properties
    public static final String APPDYNAMICS_SSL_KEYMANAGER_FACTORY_ALGORITHM = "appdynamics.agent.ssl.keymanager.factory.algorithm";

    //Controls whether auth headers are retained
    public static final String AD_RETAIN_AUTH_HEADERS_PROPERTY = "appdynamics.http.retainAuthHeaders";
    public final static boolean AD_RETAIN_AUTH_HEADERS_DEFAULT = true;

    public static final String TLS_PROTOCOL = "TLS";
    public static final String TLS_v1_0 = "TLSv1";
    public static final String TLS_v1_1 = "TLSv1.1";
    public static final String TLS_v1_2 = "TLSv1.2";
    public static final String TLS_v1_3 = "TLSv1.3";
    public static final String DTLS_v1_0 = "DTLSv1.0";
    public static final String DTLS_v1_2 = "DTLSv1.2";
    public static final String NONE = "NONE";
    public static final String SSL_v_2_hello = "SSLv2Hello";
    public static final String SSL_v3 = "SSLv3";

    // Ordered List of Protocols, on basis of preference, most preferred protocol is 1st in list.
    public static final List<String> tlsVersions = Arrays.asList(new String[]{ TLS_v1_2, DTLS_v1_2, TLS_v1_1, TLS_v1_3, TLS_v1_0, DTLS_v1_0, NONE });
    /**
     * NONE appears both here and in the preference list.
     */
    public static final List<String> disallowedTLSVersions = Arrays.asList(new String[]{ SSL_v3, SSL_v_2_hello, NONE});
}
