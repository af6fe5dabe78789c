package com.mimedex.smpp;

/**
 * Classes implementing the listener get every PDU that the SMSC sends
 * on a bound session.
 */
public interface ServerPDUEventListener
{
    /**
     * Called on the session's receiver thread. Whatever it throws is printed and ignored.
     */
    public void handleEvent(ServerPDUEvent event);
}
