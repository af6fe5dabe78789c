/*
 * Carries the message id as the sole body field, a C-string; the protected constructor lets
 * subclasses reuse this body with their own command id.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

/**
 * submit_sm_resp: the id the SMSC gave the message. Its subclasses answer
 * deliver_sm and data_sm the same way.
 */
public class SubmitSMResp extends Response
{
    private String messageId = "";

    public SubmitSMResp()
    {
        this(0x80000004);
    }

    protected SubmitSMResp(int commandId)
    {
        super(commandId);
    }

    public ByteBuffer getBody()
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(messageId);
        return buffer;
    }

    /**
     * Reads up to the zero with no length check, unlike setMessageId.
     */
    public void setBody(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException
    {
        messageId = buffer.removeCString();
    }

    public String getMessageId()
    {
        return messageId;
    }

    /**
     * 65 includes the terminating zero: 64 characters pass, 65 throw.
     */
    public void setMessageId(String messageId) throws WrongLengthOfStringException
    {
        checkString(messageId, 65);
        this.messageId = messageId;
    }
}
