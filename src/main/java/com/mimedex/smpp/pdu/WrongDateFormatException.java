package com.mimedex.smpp.pdu;

/**
 * Thrown when a time is not in the SMPP time format.
 */
public class WrongDateFormatException extends PDUException
{
    public WrongDateFormatException(String message)
    {
        // A PDUException, so it can be caught with the other PDU errors.
        super(message);
    }
}
