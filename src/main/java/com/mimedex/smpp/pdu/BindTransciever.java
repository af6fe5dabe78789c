package com.mimedex.smpp.pdu;

/**
 * bind_transceiver: a session that sends and receives messages.
 */
public class BindTransciever extends BindRequest
{
    public BindTransciever()
    {
        // command_id 0x00000009. Session's checkState lets every PDU through for it.
        super(0x00000009);
    }
}
