package com.mimedex.smpp.pdu;

import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * WTS request with the SR_AACK operation: the outcome of a command. Its
 * user data is the error code, a 4-octet integer.
 */
public class WTSAAck extends WTSRequest
{
    // no initialiser: WTSRequest's copy constructor fills it first
    private long errorCode;

    public WTSAAck()
    {
        super(0x80000001);
    }

    public WTSAAck(WTSRequest request)
    {
        super(request);
        setSequenceNumber(request.getSequenceNumber());
        setCommandStatus(request.getCommandStatus());
    }

    protected void translateUserData(ByteBuffer userData) throws NotEnoughDataInByteBufferException
    {
        // The mask reads the field as unsigned: 0xffffffff on the wire becomes 4294967295, not -1.
        errorCode = userData.removeInt() & 0xffffffffL;
    }

    protected ByteBuffer getUserData()
    {
        ByteBuffer buffer = new ByteBuffer();
        // Only the low 32 bits go on the wire, so values above 0xffffffff lose their high bits.
        buffer.appendInt((int)errorCode);
        return buffer;
    }

    public void setErrorCode(long errorCode)
    {
        this.errorCode = errorCode;
    }

    public long getErrorCode()
    {
        return errorCode;
    }
}
