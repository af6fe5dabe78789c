package com.mimedex.smpp.pdu;

/**
 * A PDU that answers a request of the same sequence number.
 */
public abstract class Response extends PDU
{
    /**
     * A Response with a nonzero status may arrive without a body.
     */
    protected Response(int commandId)
    {
        super(commandId);
    }
}
