package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.PDUException;

/**
 * Signals a TLV whose data can't be built or parsed.
 */
public class TLVException extends PDUException
{
    public TLVException(String message)
    {
        super(message);
    }
}
