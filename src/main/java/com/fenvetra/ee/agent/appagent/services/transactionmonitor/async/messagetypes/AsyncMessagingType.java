package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes;

/**
 * Messaging services reported as custom asynchronous exits (their exit point name, or a call's
 * exit point subtype, is the service's display name). Calls to them are never resolved to a
 * downstream tier, as their receiver is not known to the sender.
 */
public enum AsyncMessagingType
{
    AMAZON_SQS("Amazon SQS"),
    AMAZON_SNS("Amazon SNS"),
    AMAZON_KINESIS("Amazon Kinesis"),
    GOOGLE_PUBSUB("Google Cloud Pub/Sub"),
    AZURE_SERVICE_BUS("Azure Service Bus"),
    AZURE_EVENT_HUBS("Azure Event Hubs");

    private final String displayName;

    AsyncMessagingType(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public static boolean isCustomAsyncMessagingService(String name)
    {
        // A null name never matches.
        if (name == null)
        {
            return false;
        }
        for (AsyncMessagingType type : values())
        {
            // The whole display name is compared, ignoring case, so "amazon sqs" matches.
            if (type.displayName.equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }
}
