package com.mimedex.smpp.pdu;

/**
 * submit_sm: a short message from the ESME to the SMSC.
 */
public class SubmitSM extends MessageRequest
{
    public SubmitSM()
    {
        // createPDU maps 0x00000004 back to this class.
        super(0x00000004);
    }
}
