/*
 * Holds a TLV value as a signed 16-bit short and converts it to and from two octets in network
 * order, high octet first.
 */
package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * A TLV whose value is a 2-octet integer.
 */
public class TLVShort extends TLV
{
    private short value;

    public TLVShort(short tag)
    {
        super(tag);
    }

    public TLVShort(short tag, short value)
    {
        super(tag);
        setValue(value);
    }

    public void setValue(short value)
    {
        this.value = value;
        markValueSet();
    }

    public short getValue() throws ValueNotSetException
    {
        checkValue();
        return value;
    }

    protected void setValueData(ByteBuffer buffer) throws TLVException
    {
        try {
            // Takes two octets from the front, so 0x12 0x34 gives 0x1234; with fewer than two
            // octets left, the error message is carried into a TLVException.
            value = buffer.removeShort();
        } catch (NotEnoughDataInByteBufferException e) {
            throw new TLVException(e.getMessage());
        }
    }

    protected ByteBuffer getValueData() throws ValueNotSetException
    {
        ByteBuffer buffer = new ByteBuffer();
        // Writes the high octet first, which is the reverse of what removeShort reads.
        buffer.appendShort(value);
        return buffer;
    }
}
