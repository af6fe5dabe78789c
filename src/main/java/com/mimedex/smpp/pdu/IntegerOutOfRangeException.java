package com.mimedex.smpp.pdu;

/**
 * Thrown when a number is outside the range of its PDU field.
 */
public class IntegerOutOfRangeException extends PDUException
{
    public IntegerOutOfRangeException(String message)
    {
        // MessageRequest throws it for sar segment numbers outside 1..255.
        super(message);
    }
}
