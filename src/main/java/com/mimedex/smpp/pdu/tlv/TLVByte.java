/*
 * Stores a single octet value; setValue and the value constructor mark it set, while parsing
 * reaches setValueData through TLV.setData, which marks it afterwards.
 */
package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * A TLV whose value is one octet.
 */
public class TLVByte extends TLV
{
    private byte value;

    public TLVByte(short tag)
    {
        super(tag);
    }

    public TLVByte(short tag, byte value)
    {
        super(tag);
        setValue(value);
    }

    public void setValue(byte value)
    {
        this.value = value;
        markValueSet();
    }

    public byte getValue() throws ValueNotSetException
    {
        checkValue();
        return value;
    }

    /**
     * Reads one octet from the value slice that TLV.setData cut out; a zero-length slice raises a
     * TLVException.
     */
    protected void setValueData(ByteBuffer buffer) throws TLVException
    {
        try {
            value = buffer.removeByte();
        } catch (NotEnoughDataInByteBufferException e) {
            throw new TLVException(e.getMessage());
        }
    }

    /**
     * TLV.getData checks the value is set before calling this.
     */
    protected ByteBuffer getValueData() throws ValueNotSetException
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendByte(value);
        return buffer;
    }
}
