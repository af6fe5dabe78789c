package com.mimedex.smpp.pdu;

/**
 * bind_receiver: a session that only receives messages.
 */
public class BindReceiver extends BindRequest
{
    public BindReceiver()
    {
        // command_id 0x00000001. Session refuses to send submit_sm, data_sm and WTS requests on
        // it.
        super(0x00000001);
    }
}
