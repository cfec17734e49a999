package com.appdynamics.agent.toproto;

import appdynamics.pb.Common;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * Converts the controller's shared value types to and from their protobuf forms in
 * {@link Common}.
 */
public class CommonProtobufs
{
    /**
     * Copies name and value of a controller pair into a protobuf pair builder. A null name or
     * value is left unset, since a protobuf string field cannot hold null.
     */
    public static Common.NameValuePair.Builder convertNameValuePair(Common.NameValuePair.Builder pNameValuePair,
            NameValuePair nameValuePair)
    {
        // A protobuf setter throws NullPointerException on null, so each field is set only when
        // present.
        if (nameValuePair.getName() != null)
        {
            pNameValuePair.setName(nameValuePair.getName());
        }
        if (nameValuePair.getValue() != null)
        {
            pNameValuePair.setValue(nameValuePair.getValue());
        }
        return pNameValuePair;
    }

    /**
     * Turns a protobuf pair sent by an agent into a controller pair; unset fields become empty
     * strings.
     */
    public static NameValuePair convertNameValuePair(Common.NameValuePair pNameValuePair)
    {
        // Protobuf getters return the empty string for an unset field, never null.
        return new NameValuePair(pNameValuePair.getName(), pNameValuePair.getValue());
    }
}
