/*
 * Gives a WTS request a typed view of its user data: the user id TLV followed by the service name
 * TLV, parsed by translateUserData and rebuilt by getUserData in that same order.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.pdu.tlv.TLVException;
import com.mimedex.smpp.pdu.tlv.TLVString;
import com.mimedex.smpp.pdu.tlv.TLVUserId;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * WTS request with the SR_COMMAND operation: a service asked for a user.
 * Its user data is the user id TLV (0x1601), then the service name (0x1602).
 */
public class WTSCommand extends WTSRequest
{
    // no initialisers: WTSRequest's copy constructor fills them first
    private TLVUserId userId;
    private TLVString serviceName;

    public WTSCommand()
    {
        // The TLVs are created after super returns, giving a fresh command empty fields to set.
        super(0x00000001);
        userId = new TLVUserId((short)0x1601);
        serviceName = new TLVString((short)0x1602);
    }

    public WTSCommand(WTSRequest request)
    {
        super(request);
        // Sequence number and status are copied so this view answers to the same request.
        setSequenceNumber(request.getSequenceNumber());
        setCommandStatus(request.getCommandStatus());
    }

    protected void translateUserData(ByteBuffer userData)
        throws TLVException, NotEnoughDataInByteBufferException
    {
        // Fresh TLVs per parse; each setData checks its tag, so the user id must come before the
        // service name or a TLVException follows.
        userId = new TLVUserId((short)0x1601);
        userId.setData(userData);
        serviceName = new TLVString((short)0x1602);
        serviceName.setData(userData);
    }

    protected ByteBuffer getUserData() throws ValueNotSetException
    {
        // Either part's getData may throw ValueNotSetException, which propagates.
        ByteBuffer buffer = userId.getData();
        buffer.appendBuffer(serviceName.getData());
        return buffer;
    }

    public void setUserId(String userId)
    {
        this.userId.setUserId(userId);
    }

    public String getUserId()
    {
        return userId.getUserId();
    }

    public void setServiceName(String serviceName) throws TLVException
    {
        this.serviceName.setValue(serviceName);
    }

    public String getServiceName()
    {
        try {
            return serviceName.getValue();
        } catch (ValueNotSetException e) {
            return null;
        }
    }
}
