package com.mimedex.smpp.util;

/**
 * Thrown when a value is read from a ByteBuffer that holds fewer octets
 * than the value needs.
 */
public class NotEnoughDataInByteBufferException extends Exception
{
    public NotEnoughDataInByteBufferException(int expected, int available)
    {
        // expected is the count asked for and may be negative; available is the length at the time
        // of the call.
        super("Not enough data in byte buffer: expected " + expected + ", available " + available);
    }
}
