package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Which exit calls belong to a generic (pluggable) exit type: those are CUSTOM or CUSTOM_ASYNC
 * calls whose subtype names the generic type, and their metrics are named by the subtype.
 */
public final class ExitTypeConfiguration
{
    private ExitTypeConfiguration()
    {
    }

    public static boolean isGenericExitType(TransactionExitPointType exitType, String exitPointSubtype)
    {
        // A null or empty subtype never marks a generic type.
        if (exitPointSubtype == null || exitPointSubtype.isEmpty())
        {
            return false;
        }
        if (exitType != TransactionExitPointType.CUSTOM && exitType != TransactionExitPointType.CUSTOM_ASYNC)
        {
            return false;
        }
        // A subtype equal to the enum name, such as CUSTOM on a CUSTOM call, means the plain
        // custom type rather than a generic one.
        return !exitPointSubtype.equals(exitType.name());
    }
}
