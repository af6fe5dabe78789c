/*
 * Holds one SMPP address and moves it in and out of a PDU body: ton and npi as single octets, then
 * the address as a zero-terminated string. appendTo and remove use the same order, so a written
 * address reads back unchanged.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

/**
 * An SME address as a PDU carries it: type of number, numbering plan
 * indicator and the address (at most 20 characters).
 */
public class Address
{
    private byte ton = 0;
    private byte npi = 0;
    private String address = "";

    public Address()
    {
    }

    public Address(byte ton, byte npi, String address) throws WrongLengthOfStringException
    {
        // Only this constructor checks the length; remove assigns whatever string it reads.
        PDU.checkString(address, 21);
        this.ton = ton;
        this.npi = npi;
        this.address = address;
    }

    public byte getTon()
    {
        return ton;
    }

    public byte getNpi()
    {
        return npi;
    }

    public String getAddress()
    {
        return address;
    }

    void appendTo(ByteBuffer buffer)
    {
        buffer.appendByte(ton);
        buffer.appendByte(npi);
        buffer.appendCString(address);
    }

    static Address remove(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException
    {
        Address result = new Address();
        result.ton = buffer.removeByte();
        result.npi = buffer.removeByte();
        result.address = buffer.removeCString();
        return result;
    }
}
