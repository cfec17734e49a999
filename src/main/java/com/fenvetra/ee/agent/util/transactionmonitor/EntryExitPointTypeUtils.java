package com.fenvetra.ee.agent.util.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Groups of exit point types.
 */
public final class EntryExitPointTypeUtils {

    private EntryExitPointTypeUtils() {
    }

    /** JDBC and other database calls. */
    public static boolean isDatabaseType(TransactionExitPointType type) {
        // Compares by identity, so null belongs to neither group and gives false.
        return type == TransactionExitPointType.JDBC || type == TransactionExitPointType.DB;
    }

    /** Messaging whose message is handled later and elsewhere. */
    public static boolean isAsyncMessaging(TransactionExitPointType type) {
        // Any other type, null included, gives false.
        return type == TransactionExitPointType.JMS || type == TransactionExitPointType.RABBITMQ
                || type == TransactionExitPointType.MSMQ || type == TransactionExitPointType.DOTNETMessaging;
    }
}
