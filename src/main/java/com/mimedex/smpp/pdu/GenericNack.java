package com.mimedex.smpp.pdu;

/**
 * generic_nack: answers a PDU that can't be taken, such as one of an
 * unknown command id.
 */
public class GenericNack extends Response
{
    public GenericNack()
    {
        super(0x80000000);
    }

    /**
     * Session's receiver uses this to nack, by sequence number, a PDU it can't take.
     */
    public GenericNack(int commandStatus, int sequenceNumber)
    {
        this();
        setCommandStatus(commandStatus);
        setSequenceNumber(sequenceNumber);
    }
}
