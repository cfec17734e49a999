/*
 * Builds the value that getDisablingHeader returns: either the bare "notxdetect=true" marker or
 * that marker followed by the controller GUID, application ID, node ID and component ID. The
 * constructor registers this object with the config manager and the configuration channel, and
 * builds the detailed string at once if the channel is already registered. The detailed string is
 * rebuilt on each registrationComplete call, while the tx-disabling-header-details-enabled
 * property chooses which of the two strings is published.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigChannelRegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="DisablingHeaderGenerator")
public class DisablingHeaderGenerator implements IConfigChannelRegistrationCompleteListener
{
	/**
	 * Holds the bare marker until registrationComplete first runs, so turning details on before
	 * registration still publishes the bare header.
	 */
	private String disablingHeaderWithDetails = "notxdetect=true";
    /**
     * Volatile so that threads calling getDisablingHeader see the latest value written by the
     * setter or by registrationComplete.
     */
    private volatile String disablingHeader = "notxdetect=true";

    private boolean enabledHeaderWithDetails = true;

    @Inject
    public DisablingHeaderGenerator(IConfigurationChannel configurationChannel, IConfigManager configManager)
    {
        configManager.registerConfigPropertyChangeListener(this);

        configurationChannel.registerRegistrationCompleteListener(this);
        configurationChannel.registerControllerGuidUpdateListener(this);

        // Covers a channel that was registered before this listener was added, so the detailed
        // header is built now instead of waiting for a callback.
        if (configurationChannel.isRegistered())
        {
            registrationComplete(configurationChannel);
        }
    }

    public String getDisablingHeader() {
        return disablingHeader;
    }

    @NodeProperty(key="tx-disabling-header-details-enabled", description="tx-disabling-header-details-enabled", defaultValue="true")
    public void setEnabledHeaderWithDetails(boolean enabled)
    {
        enabledHeaderWithDetails = enabled;
        if (enabledHeaderWithDetails)
        {
            disablingHeader = disablingHeaderWithDetails;
        }
        else
        {
            disablingHeader = "notxdetect=true";
        }
    }

    @Override
    public void registrationComplete(IConfigurationChannel configChannel)
    {
        // Produces "notxdetect=true*ctrlguid=G*appId=A*nodeid=N*cidfrom=C", with G, A, N and C
        // taken from the channel at the time of the call.
        StringBuilder disablingHeaderBuilder = new StringBuilder("notxdetect=true");
        disablingHeaderBuilder
            .append("*")
            .append("ctrlguid")
            .append("=")
            .append(configChannel.getControllerGUID());

        disablingHeaderBuilder
            .append("*")
            .append("appId")
            .append("=")
            .append(configChannel.getApplicationID());

        disablingHeaderBuilder
            .append("*")
            .append("nodeid")
            .append("=")
            .append(configChannel.getNodeIDString());

        disablingHeaderBuilder
            .append("*")
            .append("cidfrom")
            .append("=")
            .append(configChannel.getComponentIDString());

        disablingHeaderWithDetails = disablingHeaderBuilder.toString();
        // When details are off, the new string is only stored, and a later
        // setEnabledHeaderWithDetails(true) publishes it.
        if (enabledHeaderWithDetails)
        {
            disablingHeader = disablingHeaderWithDetails;
        }
    }
}
