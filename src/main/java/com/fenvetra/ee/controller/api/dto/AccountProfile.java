package com.fenvetra.ee.controller.api.dto;

/**
 * Properties of the agent's account that the controller sends with the configuration.
 */
public class AccountProfile implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String accountName;

    private String accountGuid;

    private String accountEdition;

    private long timestamp;

    /**
     * May be null; toString then prints "null".
     */
    private NameValuePair[] properties;

    /**
     * Strings and properties start null and timestamp 0 until set.
     */
    public AccountProfile() {
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getAccountEdition() {
        return accountEdition;
    }

    public void setAccountEdition(String accountEdition) {
        this.accountEdition = accountEdition;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored array itself, so changes to it show here.
     */
    public NameValuePair[] getProperties() {
        return properties;
    }

    /**
     * Stores the array as given; later changes by the caller show here.
     */
    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each pair through its own toString, and "null" for a null array.
        return "AccountProfile[" + "accountName=" + accountName + ", " + "accountGuid=" + accountGuid + ", " + "accountEdition=" + accountEdition + ", " + "timestamp=" + timestamp + ", " + "properties=" + java.util.Arrays.toString(properties) + "]";
    }
}
