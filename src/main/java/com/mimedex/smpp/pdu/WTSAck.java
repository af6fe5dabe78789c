/*
 * Keeps the request reference as a whole tag-length-value in the mandatory body rather than among
 * the optional parameters, so getBody and setBody delegate to that TLV.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * SR_ACK, the response to a WTS request: its body is the request
 * reference TLV (0x160b).
 */
public class WTSAck extends Response
{
    private TLVOctets requestReference = new TLVOctets((short)0x160b);

    public WTSAck()
    {
        super(0x80010201);
    }

    public ByteBuffer getBody() throws ValueNotSetException
    {
        return requestReference.getData();
    }

    public void setBody(ByteBuffer buffer) throws NotEnoughDataInByteBufferException, PDUException
    {
        requestReference.setData(buffer);
    }

    /**
     * Null leaves any earlier reference in place; returns this for chaining.
     */
    public WTSAck setReqestReference(String requestReference)
    {
        if (requestReference != null) {
            this.requestReference.setValue(new ByteBuffer(requestReference.getBytes()));
        }
        return this;
    }

    /**
     * Decodes the octets with the platform default charset; null when no reference was set or
     * received.
     */
    public String getRequestReference()
    {
        try {
            return new String(requestReference.getValue().getBuffer());
        } catch (ValueNotSetException e) {
            return null;
        }
    }
}
