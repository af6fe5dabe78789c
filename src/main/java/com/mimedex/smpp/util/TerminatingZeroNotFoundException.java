package com.mimedex.smpp.util;

/**
 * Thrown when a C-Octet string in a ByteBuffer has no terminating zero.
 */
public class TerminatingZeroNotFoundException extends Exception
{
    public TerminatingZeroNotFoundException()
    {
        // Carries no detail. The buffer is left as it was before the read.
        super("Terminating zero of a string not found");
    }
}
