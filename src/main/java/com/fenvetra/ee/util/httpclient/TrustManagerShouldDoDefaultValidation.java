package com.fenvetra.ee.util.httpclient;

/**
 * Whether the controller's certificate is also checked against the JVM's default trust store,
 * besides the agent's own keystore.
 */
public enum TrustManagerShouldDoDefaultValidation {
    /** Also accept certificates the JVM's default trust store accepts. */
    YES,
    /** Accept only certificates of the agent's keystore. */
    NO,
    /** Not configured: the default trust store is used when no agent keystore is given. */
    UNSPECIFIED
}
