/*
 * Holds the bind fields and turns them into and out of the body in wire order: system_id,
 * password, system_type, interface_version, then the address range's ton, npi and string. The
 * three string setters check lengths, and setBody goes through them, so a received body with an
 * over-long string throws. Subclasses only choose the command id.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

/**
 * The bind PDUs: the account and the addresses of the ESME. Subclasses
 * give the kind of session asked for.
 */
public abstract class BindRequest extends Request
{
    private String systemId = "";
    private String password = "";
    private String systemType = "";
    /**
     * 0x34 is the interface_version of SMPP 3.4.
     */
    private byte interfaceVersion = 0x34;
    private AddressRange addressRange = new AddressRange();

    protected BindRequest(int commandId)
    {
        super(commandId);
    }

    public ByteBuffer getBody()
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(systemId);
        buffer.appendCString(password);
        buffer.appendCString(systemType);
        buffer.appendByte(interfaceVersion);
        // The AddressRange's fields are written flat after interface_version; a null passed to
        // setAddressRange makes this throw NullPointerException.
        buffer.appendByte(addressRange.getTon());
        buffer.appendByte(addressRange.getNpi());
        buffer.appendCString(addressRange.getAddressRange());
        return buffer;
    }

    public void setBody(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, PDUException
    {
        setSystemId(buffer.removeCString());
        setPassword(buffer.removeCString());
        setSystemType(buffer.removeCString());
        // interface_version is taken as received, while the range string is checked by
        // AddressRange's constructor.
        interfaceVersion = buffer.removeByte();
        byte ton = buffer.removeByte();
        byte npi = buffer.removeByte();
        addressRange = new AddressRange(ton, npi, buffer.removeCString());
    }

    public void setSystemId(String systemId) throws WrongLengthOfStringException
    {
        // Each setter checks before assigning, so a rejected value leaves the old one in place.
        checkString(systemId, 16);
        this.systemId = systemId;
    }

    public void setPassword(String password) throws WrongLengthOfStringException
    {
        checkString(password, 9);
        this.password = password;
    }

    public void setSystemType(String systemType) throws WrongLengthOfStringException
    {
        checkString(systemType, 13);
        this.systemType = systemType;
    }

    public void setInterfaceVersion(byte interfaceVersion)
    {
        this.interfaceVersion = interfaceVersion;
    }

    public void setAddressRange(AddressRange addressRange)
    {
        this.addressRange = addressRange;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getPassword()
    {
        return password;
    }

    public String getSystemType()
    {
        return systemType;
    }

    public byte getInterfaceVersion()
    {
        return interfaceVersion;
    }

    public AddressRange getAddressRange()
    {
        return addressRange;
    }
}
