package com.mimedex.smpp.pdu;

/**
 * Thrown when a string is longer than its PDU field allows.
 */
public class WrongLengthOfStringException extends PDUException
{
    /**
     * Thrown by PDU.checkString when a string and its terminating zero exceed the field.
     */
    public WrongLengthOfStringException(String message)
    {
        super(message);
    }
}
