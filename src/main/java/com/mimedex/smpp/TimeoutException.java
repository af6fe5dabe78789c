package com.mimedex.smpp;

/**
 * An expected PDU did not come in time.
 */
public class TimeoutException extends Exception
{
    /**
     * Session.bind throws it when no bind response comes within the bind timeout.
     */
    public TimeoutException(String message)
    {
        super(message);
    }
}
