package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import java.util.List;

/**
 * The BT log: one line when a BT is first identified, one when a BT is dropped (limit reached or
 * lockdown), and the names are forgotten again once the BT is registered.
 */
public interface IBTLogger
{
    /**
     * Gives the name, entry point type and whether the BT is custom, as logDroppedBT does.
     */
    void logBtIdentified(String btName, String entryPointType, boolean isCustomBT);

    /**
     * limitReached tells the two drop causes apart: true for the BT limit, false for lockdown.
     */
    void logDroppedBT(String btName, String entryPointType, boolean isCustomBT, boolean limitReached);

    /**
     * Takes the names the controller has registered, so the logger stops keeping them.
     */
    void clearRegisteredNames(List<String> registeredNames);
}
