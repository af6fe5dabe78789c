package com.mimedex.smpp;

import com.mimedex.smpp.pdu.PDU;

/**
 * A PDU received from the SMSC, handed to the ServerPDUEventListener.
 */
public class ServerPDUEvent extends SmppObject
{
    private PDU pdu;

    /**
     * Holds the parsed PDU, and getPDU returns that same object.
     */
    public ServerPDUEvent(PDU pdu)
    {
        this.pdu = pdu;
    }

    public PDU getPDU()
    {
        return pdu;
    }
}
