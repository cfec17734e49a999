package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * The transaction definitions of an agent that does not write them to disk, kept as XML text.
 */
public final class InMemoryTransactionsXMLStore {

    private static volatile String transactionXML;

    private InMemoryTransactionsXMLStore() {
    }

    public static void setTransactionXML(String xml) {
        transactionXML = xml;
    }

    /**
     * @return the last definitions stored, or null
     */
    public static String getTransactionXML() {
        return transactionXML;
    }
}
