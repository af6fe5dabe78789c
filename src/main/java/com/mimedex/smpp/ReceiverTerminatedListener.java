package com.mimedex.smpp;

/**
 * Classes implementing the listener must know how to handle a 
 * receiver terminated event.
 */
public interface ReceiverTerminatedListener
{
    /**
     * Notifies if receiver has terminated.
     *
     * @param receiver the receiver that has terminated.
     */
    public void receiverTerminated(Object receiver);
}
