package com.mimedex.smpp.pdu;

/**
 * unbind: ends the session.
 */
public class Unbind extends Request
{
    public Unbind()
    {
        // Unbind has no body; PDU's empty getBody and setBody apply.
        super(0x00000006);
    }
}
