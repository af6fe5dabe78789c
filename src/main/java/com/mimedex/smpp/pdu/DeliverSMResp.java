package com.mimedex.smpp.pdu;

/**
 * deliver_sm_resp: its message id is left empty.
 */
public class DeliverSMResp extends SubmitSMResp
{
    public DeliverSMResp()
    {
        // Session refuses to send it on a transmitter bind.
        super(0x80000005);
    }
}
