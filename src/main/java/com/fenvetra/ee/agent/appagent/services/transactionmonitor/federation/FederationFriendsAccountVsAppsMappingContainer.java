package com.fenvetra.ee.agent.appagent.services.transactionmonitor.federation;

import java.util.Set;

public class FederationFriendsAccountVsAppsMappingContainer
{
    private Set<String> federatedFriendAccountGuidsSet;

    /**
     * The given set is kept by reference, not copied, so later changes the caller makes to it are
     * seen here.
     */
    public void setFederatedFriendAccountGuidsSet(Set<String> federatedFriendAccountGuidsSet)
    {
        this.federatedFriendAccountGuidsSet = federatedFriendAccountGuidsSet;
    }

    public boolean isFederationFriend(String remoteAccountGuid)
    {
        return false;
    }
}
