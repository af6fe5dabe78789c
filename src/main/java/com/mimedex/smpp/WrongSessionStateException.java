package com.mimedex.smpp;

/**
 * The session is not in a state that allows the PDU.
 */
public class WrongSessionStateException extends Exception
{
    /**
     * Session throws it when unbound, opened twice, or when the bind type forbids the PDU.
     */
    public WrongSessionStateException(String message)
    {
        super(message);
    }
}
