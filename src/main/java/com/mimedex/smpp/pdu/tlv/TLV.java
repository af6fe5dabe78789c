package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.SmppObject;
import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;

/**
 * An optional parameter: tag, length and value. Subclasses turn the value
 * into octets and back.
 */
public abstract class TLV extends SmppObject
{
    /**
     * The largest value the two octets of the length field can carry.
     */
    protected static final int MAX_LENGTH = 0xffff;

    private short tag;
    /**
     * It stays false until setValue or setData succeeds. getData refuses to write a TLV before
     * then.
     */
    private boolean valueIsSet = false;

    public TLV(short tag)
    {
        this.tag = tag;
    }

    public short getTag()
    {
        return tag;
    }

    public boolean hasValue()
    {
        return valueIsSet;
    }

    protected void markValueSet()
    {
        valueIsSet = true;
    }

    protected abstract void setValueData(ByteBuffer buffer) throws TLVException;

    protected abstract ByteBuffer getValueData() throws ValueNotSetException;

    /**
     * @return the length of the value in octets
     */
    public int getLength() throws ValueNotSetException
    {
        // Does not call checkValue, so a TLVInt reports 4 even before a value is set.
        return getValueData().length();
    }

    /**
     * @return tag, length and value as they go on the wire
     */
    public ByteBuffer getData() throws ValueNotSetException
    {
        checkValue();
        ByteBuffer value = getValueData();
        ByteBuffer data = new ByteBuffer();
        data.appendShort(tag);
        // Only the low 16 bits of the length are written, so a value must stay within MAX_LENGTH.
        data.appendShort((short)value.length());
        data.appendBuffer(value);
        return data;
    }

    /**
     * Takes this TLV's tag, length and value from the front of the buffer.
     */
    public void setData(ByteBuffer buffer) throws NotEnoughDataInByteBufferException, TLVException
    {
        short dataTag = buffer.removeShort();
        // The tag has already been taken off the buffer when this throws.
        if (dataTag != tag) {
            throw new TLVException("TLV 0x" + Integer.toHexString(dataTag & 0xffff) +
                                   " found where 0x" + Integer.toHexString(tag & 0xffff) + " was expected");
        }
        // The mask reads the length as unsigned, 0 to 65535, so 0xffff means 65535 and not -1.
        int length = buffer.removeShort() & 0xffff;
        // Only the length octets reach the subclass, so the rest of the buffer stays for the next
        // TLV.
        setValueData(buffer.removeBuffer(length));
        // A failed parse does not mark the value set.
        markValueSet();
    }

    protected void checkValue() throws ValueNotSetException
    {
        if (!valueIsSet) {
            throw new ValueNotSetException("Value of TLV 0x" + Integer.toHexString(tag & 0xffff) + " not set");
        }
    }
}
