/*
 * Stores a four-octet integer value; setValue and the value constructor mark it set, while parsing
 * goes through TLV.setData, which marks it after setValueData succeeds.
 */
package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * A TLV whose value is a 4-octet integer.
 */
public class TLVInt extends TLV
{
    private int value;

    public TLVInt(short tag)
    {
        super(tag);
    }

    public TLVInt(short tag, int value)
    {
        super(tag);
        setValue(value);
    }

    public void setValue(int value)
    {
        this.value = value;
        markValueSet();
    }

    public int getValue() throws ValueNotSetException
    {
        checkValue();
        return value;
    }

    /**
     * A value slice shorter than four octets raises a TLVException instead of an underflow error.
     */
    protected void setValueData(ByteBuffer buffer) throws TLVException
    {
        try {
            value = buffer.removeInt();
        } catch (NotEnoughDataInByteBufferException e) {
            throw new TLVException(e.getMessage());
        }
    }

    /**
     * Always four octets, so getLength gives 4.
     */
    protected ByteBuffer getValueData() throws ValueNotSetException
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendInt(value);
        return buffer;
    }
}
