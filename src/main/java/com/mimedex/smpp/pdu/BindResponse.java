/*
 * One class answers every kind of bind, with the command id given by the caller. Its body is only
 * the SMSC's system_id as a zero-terminated string, written by getBody and read back by setBody.
 * Session.bind picks it out by type and sequence number.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

/**
 * The response to each of the bind PDUs: the SMSC's system id.
 */
public class BindResponse extends Response
{
    private String systemId = "";

    public BindResponse(int commandId)
    {
        super(commandId);
    }

    public ByteBuffer getBody()
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(systemId);
        return buffer;
    }

    public void setBody(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException
    {
        systemId = buffer.removeCString();
    }

    public String getSystemId()
    {
        return systemId;
    }
}
