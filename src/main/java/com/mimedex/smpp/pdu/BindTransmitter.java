package com.mimedex.smpp.pdu;

/**
 * bind_transmitter: a session that only sends messages.
 */
public class BindTransmitter extends BindRequest
{
    public BindTransmitter()
    {
        // command_id 0x00000002. Session refuses to send deliver_sm_resp on it.
        super(0x00000002);
    }
}
