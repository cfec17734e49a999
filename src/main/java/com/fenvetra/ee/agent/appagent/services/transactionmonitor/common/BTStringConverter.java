package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

/**
 * Renders a business transaction as text for other systems (database comments, logs): by its
 * controller id, its internal name or its display name.
 */
public final class BTStringConverter
{
    public enum ConversionType
    {
        /** The controller id. */
        ID,
        /** The name the agent discovered the BT under. */
        INTERNAL_NAME,
        /** The name shown on the controller. */
        DISPLAY_NAME
    }

    private BTStringConverter()
    {
    }

    /**
     * @return the BT as text, or an empty string for no BT
     */
    public static String convertBT(AgentBusinessTransaction bt, ConversionType type)
    {
        if (bt == null)
        {
            // No BT gives an empty string, not "null".
            return "";
        }
        // A null conversion type is treated as ID.
        switch (type == null ? ConversionType.ID : type)
        {
            case INTERNAL_NAME:
                // String.valueOf turns a null name into the text "null" instead of throwing.
                return String.valueOf(bt.getInternalName());
            case DISPLAY_NAME:
                return String.valueOf(bt.getDisplayName());
            case ID:
            default:
                return String.valueOf(bt.getId());
        }
    }
}
