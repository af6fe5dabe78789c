package com.mimedex.smpp.pdu;

/**
 * A PDU that asks for a response.
 */
public abstract class Request extends PDU
{
    /**
     * Leaves the command id at zero.
     */
    protected Request()
    {
    }

    protected Request(int commandId)
    {
        super(commandId);
    }
}
