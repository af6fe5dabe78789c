/*
 * Holds a TLV value as a Java string that goes on the wire as ISO8859-1 octets followed by one
 * zero octet. On set, it checks that the string and its zero together fit the TLV length limit.
 */
package com.mimedex.smpp.pdu.tlv;

import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

/**
 * A TLV whose value is a C-Octet string (ended by a zero octet).
 */
public class TLVString extends TLV
{
    private String value;

    public TLVString(short tag)
    {
        super(tag);
    }

    public TLVString(short tag, String value) throws TLVException
    {
        super(tag);
        setValue(value);
    }

    public void setValue(String value) throws TLVException
    {
        // The +1 counts the terminating zero that getValueData appends; each character becomes one
        // octet, so "ROUTE1" needs 7.
        if (value.length() + 1 > MAX_LENGTH) {
            throw new TLVException("String of " + value.length() + " characters does not fit in a TLV");
        }
        this.value = value;
        markValueSet();
    }

    public String getValue() throws ValueNotSetException
    {
        checkValue();
        return value;
    }

    protected void setValueData(ByteBuffer buffer) throws TLVException
    {
        try {
            // Reads up to the first zero and removes that zero too; a buffer with no zero, an
            // empty one included, ends in a TLVException.
            value = buffer.removeCString();
        } catch (NotEnoughDataInByteBufferException e) {
            throw new TLVException(e.getMessage());
        } catch (TerminatingZeroNotFoundException e) {
            throw new TLVException(e.getMessage());
        }
    }

    protected ByteBuffer getValueData() throws ValueNotSetException
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(value);
        return buffer;
    }
}
