package com.mimedex.smpp.pdu;

/**
 * enquire_link: asks the peer whether the link is alive.
 */
public class EnquireLink extends Request
{
    public EnquireLink()
    {
        // Sent by Session.enquireLink. Its response comes to the listener.
        super(0x00000015);
    }
}
