package com.mimedex.smpp.pdu;

/**
 * The addresses an ESME serves, given in the bind: type of number,
 * numbering plan indicator and a range (at most 40 characters).
 */
public class AddressRange
{
    /**
     * BindRequest.getBody writes ton, then npi, then the range as a C-string.
     */
    private byte ton = 0;
    private byte npi = 0;
    private String addressRange = "";

    public AddressRange()
    {
    }

    public AddressRange(byte ton, byte npi, String addressRange) throws WrongLengthOfStringException
    {
        // 41 counts the terminating zero, which leaves at most 40 characters.
        PDU.checkString(addressRange, 41);
        this.ton = ton;
        this.npi = npi;
        this.addressRange = addressRange;
    }

    public byte getTon()
    {
        return ton;
    }

    public byte getNpi()
    {
        return npi;
    }

    public String getAddressRange()
    {
        return addressRange;
    }
}
