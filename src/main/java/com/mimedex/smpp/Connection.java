package com.mimedex.smpp;

import com.mimedex.smpp.util.ByteBuffer;

import java.io.IOException;

/**
 * The link to the SMSC that a Session sends PDUs over and receives them from.
 */
public abstract class Connection extends SmppObject
{
    public abstract void open() throws IOException;

    /**
     * Called both from Session's receiver thread and from its callers.
     */
    public abstract void send(ByteBuffer data) throws IOException;

    /**
     * Reads one whole PDU.
     *
     * @param timeout milliseconds to wait, 0 for no limit
     * @exception java.net.SocketTimeoutException if none came in time
     */
    public abstract ByteBuffer receive(long timeout) throws IOException;

    /**
     * May be called again after the link has ended, since Session's receiver closes too.
     */
    public abstract void close() throws IOException;
}
