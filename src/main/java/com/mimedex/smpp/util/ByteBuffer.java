package com.mimedex.smpp.util;

import java.io.UnsupportedEncodingException;

/**
 * Octets of a PDU in network order. Appends add at the end, removes take
 * from the front; the array itself is never changed in place, so buffers
 * may share it.
 */
public class ByteBuffer
{
    /**
     * One array serves every empty buffer, since no method writes into an array it holds.
     */
    private static final byte[] EMPTY = new byte[0];

    private byte[] buffer;

    public ByteBuffer()
    {
        buffer = EMPTY;
    }

    public ByteBuffer(byte[] buffer)
    {
        // A null array is taken as empty, so length() never meets null.
        this.buffer = buffer == null ? EMPTY : buffer;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public void setBuffer(byte[] buffer)
    {
        this.buffer = buffer == null ? EMPTY : buffer;
    }

    public int length()
    {
        return buffer.length;
    }

    public void appendByte(byte data)
    {
        appendBytes(new byte[] { data });
    }

    public void appendShort(short data)
    {
        // Network order: 0x1234 appends 0x12, then 0x34.
        appendBytes(new byte[] { (byte)(data >> 8), (byte)data });
    }

    public void appendInt(int data)
    {
        appendBytes(new byte[] { (byte)(data >> 24), (byte)(data >> 16), (byte)(data >> 8), (byte)data });
    }

    /**
     * Appends the string in ASCII followed by a terminating zero.
     */
    public void appendCString(String string)
    {
        if (string != null) {
            appendString(string);
        }
        // A null string still gets its zero, so it reads back as "".
        appendByte((byte)0);
    }

    /**
     * Appends the string in ASCII without a terminating zero.
     */
    public void appendString(String string)
    {
        try {
            // Each character becomes one octet. A character above 0xFF becomes '?'.
            appendBytes(string.getBytes("ISO8859-1"));
        } catch (UnsupportedEncodingException e) {
            // every JVM has ISO8859-1
        }
    }

    public void appendBuffer(ByteBuffer data)
    {
        if (data != null) {
            appendBytes(data.buffer);
        }
    }

    private void appendBytes(byte[] data)
    {
        // Every append builds a new array, so other buffers sharing the old one see no change.
        byte[] joined = new byte[buffer.length + data.length];
        System.arraycopy(buffer, 0, joined, 0, buffer.length);
        System.arraycopy(data, 0, joined, buffer.length, data.length);
        buffer = joined;
    }

    public byte removeByte() throws NotEnoughDataInByteBufferException
    {
        return removeBytes(1)[0];
    }

    public short removeShort() throws NotEnoughDataInByteBufferException
    {
        byte[] data = removeBytes(2);
        // The masks stop sign extension: 0x12, 0x80 gives 0x1280 (4736). Without them, the
        // negative low octet would set all high bits.
        return (short)(((data[0] & 0xff) << 8) | (data[1] & 0xff));
    }

    public int removeInt() throws NotEnoughDataInByteBufferException
    {
        byte[] data = removeBytes(4);
        return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    }

    /**
     * Removes a string up to its terminating zero; the zero is removed too.
     */
    public String removeCString()
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException
    {
        int zero = 0;
        // The scan covers the whole array first. With no zero, it throws before anything is
        // removed, leaving the buffer as it was.
        while (zero < buffer.length && buffer[zero] != 0) {
            zero++;
        }
        if (zero == buffer.length) {
            throw new TerminatingZeroNotFoundException();
        }
        // The zero is removed but kept out of the string. A buffer that starts with a zero gives
        // "" and loses one octet.
        byte[] data = removeBytes(zero + 1);
        try {
            return new String(data, 0, zero, "ISO8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(data, 0, zero);
        }
    }

    /**
     * Takes count octets from the front.
     */
    public ByteBuffer removeBuffer(int count) throws NotEnoughDataInByteBufferException
    {
        return new ByteBuffer(removeBytes(count));
    }

    /**
     * Copies count octets from the front without removing them.
     */
    public ByteBuffer readBytes(int count) throws NotEnoughDataInByteBufferException
    {
        // A negative count is refused with the same exception as one that is too large.
        if (count < 0 || count > buffer.length) {
            throw new NotEnoughDataInByteBufferException(count, buffer.length);
        }
        byte[] data = new byte[count];
        System.arraycopy(buffer, 0, data, 0, count);
        return new ByteBuffer(data);
    }

    private byte[] removeBytes(int count) throws NotEnoughDataInByteBufferException
    {
        // readBytes checks the count first, so a failed remove leaves the buffer unchanged.
        byte[] data = readBytes(count).buffer;
        byte[] rest = new byte[buffer.length - count];
        System.arraycopy(buffer, count, rest, 0, rest.length);
        buffer = rest;
        return data;
    }
}
