package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;

/**
 * A TLV whose value is any octets; also holds the TLVs that a PDU does not
 * know.
 */
public class TLVOctets extends TLV
{
    private ByteBuffer value;

    public TLVOctets(short tag)
    {
        super(tag);
    }

    public TLVOctets(short tag, ByteBuffer value) throws TLVException
    {
        super(tag);
        // Only this constructor checks the length; setValue and setValueData take a buffer of any
        // size. A null value throws NullPointerException here.
        if (value.length() > MAX_LENGTH) {
            throw new TLVException(value.length() + " octets do not fit in a TLV");
        }
        setValue(value);
    }

    public void setValue(ByteBuffer value)
    {
        this.value = value;
        markValueSet();
    }

    /**
     * @return a buffer of its own over the value, which the caller may take from
     */
    public ByteBuffer getValue() throws ValueNotSetException
    {
        checkValue();
        // The new buffer shares the array, but removes on it replace only its own array, so the
        // stored value stays whole for later reads.
        return new ByteBuffer(value.getBuffer());
    }

    protected void setValueData(ByteBuffer buffer)
    {
        value = buffer;
    }

    protected ByteBuffer getValueData() throws ValueNotSetException
    {
        checkValue();
        // This is the stored buffer itself, not a copy.
        return value;
    }
}
