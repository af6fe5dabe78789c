package com.mimedex.smpp.pdu;

/**
 * Thrown when a PDU or a TLV is put on the wire without a value that it needs.
 */
public class ValueNotSetException extends PDUException
{
    /**
     * Thrown by TLV.checkValue, and so by getData of any PDU holding an unset TLV.
     */
    public ValueNotSetException(String message)
    {
        super(message);
    }
}
