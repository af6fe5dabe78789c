package com.mimedex.smpp.pdu;

/**
 * Signals a PDU whose data can't be built or parsed.
 */
public class PDUException extends Exception
{
    /**
     * Base of the TLV, value and string-format exceptions here.
     */
    public PDUException(String message)
    {
        super(message);
    }
}
