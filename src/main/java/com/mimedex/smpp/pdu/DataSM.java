/*
 * data_sm's body is only the shared prefix that MessageRequest writes with getDataBody and reads
 * with setDataBody. short_message and the other submit_sm fields are neither sent nor read.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

/**
 * data_sm: a message either way, whose data goes in message_payload.
 */
public class DataSM extends MessageRequest
{
    public DataSM()
    {
        super(0x00000103);
    }

    public ByteBuffer getBody()
    {
        return getDataBody();
    }

    public void setBody(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException
    {
        setDataBody(buffer);
    }
}
