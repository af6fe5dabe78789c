package com.mimedex.smpp.pdu;

/**
 * deliver_sm: a short message or a delivery receipt from the SMSC.
 */
public class DeliverSM extends MessageRequest
{
    public DeliverSM()
    {
        // Uses MessageRequest's full body. Its answer is deliver_sm_resp.
        super(0x00000005);
    }
}
