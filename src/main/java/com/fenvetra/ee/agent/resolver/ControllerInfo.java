package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.httpclient.TrustManagerShouldDoDefaultValidation;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * How to reach the controller: host, port, SSL, and the stores that hold its credentials.
 */
public class ControllerInfo {

    private final String controllerHostName;
    private final int controllerPort;
    /**
     * Held as an AtomicBoolean; this is the only field that can change after construction.
     */
    private final AtomicBoolean sslEnabled;
    private final String keystoreFilename;
    private final String keystorePassword;
    private final boolean useEncryptedCredentials;
    private final String credentialStoreFilename;
    private final String credentialStorePassword;
    private final String credentialStoreFormat;
    private final boolean sslClientAuthEnabled;
    private final String clientKeystoreFilename;
    private final String clientKeystorePassword;
    private final String clientKeystoreFormat;
    private final String clientKeyPassword;
    private final TrustManagerShouldDoDefaultValidation validation;

    public ControllerInfo(String controllerHostName, int controllerPort, boolean sslEnabled, String keystoreFilename,
                          String keystorePassword, boolean useEncryptedCredentials, String credentialStoreFilename,
                          String credentialStorePassword, String credentialStoreFormat, boolean sslClientAuthEnabled,
                          String clientKeystoreFilename, String clientKeystorePassword, String clientKeystoreFormat,
                          String clientKeyPassword, TrustManagerShouldDoDefaultValidation validation) {
        this.controllerHostName = controllerHostName;
        this.controllerPort = controllerPort;
        this.sslEnabled = new AtomicBoolean(sslEnabled);
        this.keystoreFilename = keystoreFilename;
        this.keystorePassword = keystorePassword;
        this.useEncryptedCredentials = useEncryptedCredentials;
        this.credentialStoreFilename = credentialStoreFilename;
        this.credentialStorePassword = credentialStorePassword;
        this.credentialStoreFormat = credentialStoreFormat;
        this.sslClientAuthEnabled = sslClientAuthEnabled;
        this.clientKeystoreFilename = clientKeystoreFilename;
        this.clientKeystorePassword = clientKeystorePassword;
        this.clientKeystoreFormat = clientKeystoreFormat;
        this.clientKeyPassword = clientKeyPassword;
        this.validation = validation;
    }

    public String getControllerHostName() {
        return controllerHostName;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    /**
     * Returns the shared flag itself, so setting it changes this info for every holder, including
     * isSslEnabled and toString.
     */
    public AtomicBoolean getSslEnabled() {
        return sslEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled.get();
    }

    public String getKeystoreFilename() {
        return keystoreFilename;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public boolean getUseEncryptedCredentials() {
        return useEncryptedCredentials;
    }

    public String getCredentialStoreFilename() {
        return credentialStoreFilename;
    }

    public String getCredentialStorePassword() {
        return credentialStorePassword;
    }

    public String getCredentialStoreFormat() {
        return credentialStoreFormat;
    }

    public boolean isSslClientAuthEnabled() {
        return sslClientAuthEnabled;
    }

    public String getClientKeystoreFilename() {
        return clientKeystoreFilename;
    }

    public String getClientKeystorePassword() {
        return clientKeystorePassword;
    }

    public String getClientKeystoreFormat() {
        return clientKeystoreFormat;
    }

    public String getClientKeyPassword() {
        return clientKeyPassword;
    }

    public TrustManagerShouldDoDefaultValidation getValidation() {
        return validation;
    }

    @Override
    public String toString() {
        // Passwords and store paths are left out of the text.
        return "ControllerInfo[host=" + controllerHostName + ", port=" + controllerPort + ", ssl=" + sslEnabled.get() + "]";
    }

    /**
     * Controller settings as read, possibly only in part; several resolvers' mementos are merged
     * until enough is known to build a ControllerInfo.
     */
    public static class ControllerInfoMemento {

        private final String hostName;
        private final String port;
        private final String sslEnabled;
        private final String keystoreFilename;
        private final String keystorePassword;
        private final String useEncryptedCredentials;
        private final String credentialStoreFilename;
        private final String credentialStorePassword;
        private final String credentialStoreFormat;
        private final String sslClientAuthEnabled;
        private final String clientKeystoreFilename;
        private final String clientKeystorePassword;
        private final String clientKeystoreFormat;
        private final String clientKeyPassword;
        private final TrustManagerShouldDoDefaultValidation validation;

        public ControllerInfoMemento(String hostName, String port, String sslEnabled, String keystoreFilename,
                                     String keystorePassword, String useEncryptedCredentials, String credentialStoreFilename,
                                     String credentialStorePassword, String credentialStoreFormat, String sslClientAuthEnabled,
                                     String clientKeystoreFilename, String clientKeystorePassword, String clientKeystoreFormat,
                                     String clientKeyPassword, TrustManagerShouldDoDefaultValidation validation) {
            this.hostName = hostName;
            this.port = port;
            this.sslEnabled = sslEnabled;
            this.keystoreFilename = keystoreFilename;
            this.keystorePassword = keystorePassword;
            this.useEncryptedCredentials = useEncryptedCredentials;
            this.credentialStoreFilename = credentialStoreFilename;
            this.credentialStorePassword = credentialStorePassword;
            this.credentialStoreFormat = credentialStoreFormat;
            this.sslClientAuthEnabled = sslClientAuthEnabled;
            this.clientKeystoreFilename = clientKeystoreFilename;
            this.clientKeystorePassword = clientKeystorePassword;
            this.clientKeystoreFormat = clientKeystoreFormat;
            this.clientKeyPassword = clientKeyPassword;
            this.validation = validation;
        }

        /**
         * Whitespace-only counts as missing, so b wins. When both are missing, b is returned; for
         * example, first("  ", null) gives null.
         */
        private static String first(String a, String b) {
            return StringOperations.isEmptyAfterTrim(a) ? b : a;
        }

        /**
         * Merges two partial reads; the values of the first win where both have one.
         */
        public static ControllerInfoMemento merge(ControllerInfoMemento a, ControllerInfoMemento b) {
            // A null side contributes nothing, and the other side is returned as it is.
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
            // Merged field by field: a's value wins unless it is blank. For example, a.port "8090"
            // and b.port "443" give "8090", while a null a.port gives "443". For validation, a
            // null or UNSPECIFIED value in a defers to b.
            return new ControllerInfoMemento(first(a.hostName, b.hostName), first(a.port, b.port),
                    first(a.sslEnabled, b.sslEnabled), first(a.keystoreFilename, b.keystoreFilename),
                    first(a.keystorePassword, b.keystorePassword), first(a.useEncryptedCredentials, b.useEncryptedCredentials),
                    first(a.credentialStoreFilename, b.credentialStoreFilename),
                    first(a.credentialStorePassword, b.credentialStorePassword),
                    first(a.credentialStoreFormat, b.credentialStoreFormat), first(a.sslClientAuthEnabled, b.sslClientAuthEnabled),
                    first(a.clientKeystoreFilename, b.clientKeystoreFilename),
                    first(a.clientKeystorePassword, b.clientKeystorePassword),
                    first(a.clientKeystoreFormat, b.clientKeystoreFormat), first(a.clientKeyPassword, b.clientKeyPassword),
                    a.validation == null || a.validation == TrustManagerShouldDoDefaultValidation.UNSPECIFIED ? b.validation : a.validation);
        }

        /**
         * Completes a full ControllerInfo with what the memento read; the full info's values win.
         */
        public static ControllerInfo merge(ControllerInfoMemento memento, ControllerInfo info) {
            // With no info there is nothing to complete, and with no memento the info is returned
            // unchanged.
            if (memento == null || info == null) {
                return info;
            }
            // The info is turned into a memento so the field-by-field merge can be reused. Its
            // port and flags become strings such as "8090" and "false", which are never blank, so
            // the memento's port and flags are never taken. Only the info's null or blank strings
            // get filled.
            ControllerInfoMemento fromInfo = new ControllerInfoMemento(info.controllerHostName, String.valueOf(info.controllerPort),
                    String.valueOf(info.isSslEnabled()), info.keystoreFilename, info.keystorePassword,
                    String.valueOf(info.useEncryptedCredentials), info.credentialStoreFilename, info.credentialStorePassword,
                    info.credentialStoreFormat, String.valueOf(info.sslClientAuthEnabled), info.clientKeystoreFilename,
                    info.clientKeystorePassword, info.clientKeystoreFormat, info.clientKeyPassword, info.validation);
            // The info goes first, so its values win. The result is null when the merged host is
            // blank or the port is not above zero; the unchanged info is returned in that case.
            ControllerInfo merged = merge(fromInfo, memento).getControllerInfo();
            return merged == null ? info : merged;
        }

        /**
         * Needs only host and port. A blank host, or a port of 0, a negative port or an unparsable
         * port, leaves this false.
         */
        public boolean isPrimitiveInfoResolved() {
            return !StringOperations.isEmptyAfterTrim(hostName) && parsePort() > 0;
        }

        /**
         * @return true when everything needed for a ControllerInfo is known
         */
        public boolean isFullyResolved() {
            return isPrimitiveInfoResolved() && isSecureCredentialInfoResolved() && isSslClientAuthInfoResolved();
        }

        /**
         * The store file and password are required only when the encrypted-credentials flag reads
         * as true. The file must be non-blank; the password need only be non-null.
         */
        public boolean isSecureCredentialInfoResolved() {
            return !StringOperations.safeParseBoolean(useEncryptedCredentials, false)
                    || (!StringOperations.isEmptyAfterTrim(credentialStoreFilename) && credentialStorePassword != null);
        }

        /**
         * The same rule applies to client auth: the client keystore file and password are required
         * only when client auth reads as true.
         */
        public boolean isSslClientAuthInfoResolved() {
            return !StringOperations.safeParseBoolean(sslClientAuthEnabled, false)
                    || (!StringOperations.isEmptyAfterTrim(clientKeystoreFilename) && clientKeystorePassword != null);
        }

        /**
         * The text is trimmed first. Null or non-numeric text, including numbers too large for an
         * int, gives -1. For example, " 8090 " gives 8090 and "80a" gives -1.
         */
        private int parsePort() {
            try {
                return port == null ? -1 : Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * @return the ControllerInfo, or null while host or port is unknown
         */
        public ControllerInfo getControllerInfo() {
            // Without host and port no info is built, whatever else is known.
            if (!isPrimitiveInfoResolved()) {
                return null;
            }
            // Only the host is trimmed; the other strings pass through as read. The flags use
            // false as their default, and a null validation becomes UNSPECIFIED.
            return new ControllerInfo(hostName.trim(), parsePort(), StringOperations.safeParseBoolean(sslEnabled, false),
                    keystoreFilename, keystorePassword, StringOperations.safeParseBoolean(useEncryptedCredentials, false),
                    credentialStoreFilename, credentialStorePassword, credentialStoreFormat,
                    StringOperations.safeParseBoolean(sslClientAuthEnabled, false), clientKeystoreFilename,
                    clientKeystorePassword, clientKeystoreFormat, clientKeyPassword,
                    validation == null ? TrustManagerShouldDoDefaultValidation.UNSPECIFIED : validation);
        }

        @Override
        public String toString() {
            return "ControllerInfoMemento[host=" + hostName + ", port=" + port + ", ssl=" + sslEnabled + "]";
        }
    }
}
