/*
 * Holds every field of a message-carrying PDU and converts it. getBody and setBody write and read
 * the full submit_sm and deliver_sm body in field order, while getDataBody and setDataBody handle
 * the shorter layout that DataSM uses. Optional parameters are TLV objects registered in the
 * constructor and reached through paired hasX and getX methods. Setters check what they can:
 * string lengths, the SMPP time format, short_message size and the segment range. The set*Body
 * methods assign received values directly, without those checks.
 */
package com.mimedex.smpp.pdu;

import com.mimedex.smpp.pdu.tlv.TLVByte;
import com.mimedex.smpp.pdu.tlv.TLVInt;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.pdu.tlv.TLVShort;
import com.mimedex.smpp.pdu.tlv.TLVString;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The fields and optional parameters of the PDUs that carry a short
 * message: submit_sm and deliver_sm, whose body it builds and parses, and
 * data_sm, which has a shorter body.
 */
public abstract class MessageRequest extends Request
{
    /**
     * The mandatory fields are declared in wire order. Their defaults are empty strings, zero
     * octets and an empty short_message, so getBody works on a new PDU before any setter is
     * called.
     */
    private String serviceType = "";
    private Address sourceAddr = new Address();
    private Address destAddr = new Address();
    private byte esmClass = 0;
    private byte protocolId = 0;
    private byte priorityFlag = 0;
    private String scheduleDeliveryTime = "";
    private String validityPeriod = "";
    private byte registeredDelivery = 0;
    private byte replaceIfPresentFlag = 0;
    private byte dataCoding = 0;
    private byte smDefaultMsgId = 0;
    private ByteBuffer shortMessage = new ByteBuffer();

    /**
     * Optional parameters, each with its SMPP tag. 0x001E, receipted_message_id, is what a
     * delivery receipt carries, and 0x0424, message_payload, holds data_sm's data.
     */
    private TLVByte destAddrSubunit = new TLVByte((short)0x0005);
    private TLVInt qosTimeToLive = new TLVInt((short)0x0017);
    private TLVString receiptedMessageId = new TLVString((short)0x001E);
    private TLVByte msMsgWaitFacilities = new TLVByte((short)0x0030);
    private TLVShort userMessageReference = new TLVShort((short)0x0204);
    private TLVByte userResponseCode = new TLVByte((short)0x0205);
    private TLVShort sourcePort = new TLVShort((short)0x020A);
    private TLVShort destinationPort = new TLVShort((short)0x020B);
    private TLVShort sarMsgRefNum = new TLVShort((short)0x020C);
    private TLVByte sarTotalSegments = new TLVByte((short)0x020E);
    private TLVByte sarSegmentSeqnum = new TLVByte((short)0x020F);
    private TLVByte msValidity = new TLVByte((short)0x1204);
    private TLVShort itsSessionInfo = new TLVShort((short)0x1383);
    private TLVOctets networkErrorCode = new TLVOctets((short)0x0423);
    private TLVOctets messagePayload = new TLVOctets((short)0x0424);
    private TLVByte messageState = new TLVByte((short)0x0427);
    private TLVByte ussdServiceOp = new TLVByte((short)0x0501);

    protected MessageRequest(int commandId)
    {
        super(commandId);
        // Every one of the 17 TLV fields above is registered here, in the order they are declared.
        registerOptional(destAddrSubunit);
        registerOptional(qosTimeToLive);
        registerOptional(receiptedMessageId);
        registerOptional(msMsgWaitFacilities);
        registerOptional(userMessageReference);
        registerOptional(userResponseCode);
        registerOptional(sourcePort);
        registerOptional(destinationPort);
        registerOptional(sarMsgRefNum);
        registerOptional(sarTotalSegments);
        registerOptional(sarSegmentSeqnum);
        registerOptional(msValidity);
        registerOptional(itsSessionInfo);
        registerOptional(networkErrorCode);
        registerOptional(messagePayload);
        registerOptional(messageState);
        registerOptional(ussdServiceOp);
    }

    public ByteBuffer getBody()
    {
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(serviceType);
        sourceAddr.appendTo(buffer);
        destAddr.appendTo(buffer);
        buffer.appendByte(esmClass);
        buffer.appendByte(protocolId);
        buffer.appendByte(priorityFlag);
        buffer.appendCString(scheduleDeliveryTime);
        buffer.appendCString(validityPeriod);
        buffer.appendByte(registeredDelivery);
        buffer.appendByte(replaceIfPresentFlag);
        buffer.appendByte(dataCoding);
        buffer.appendByte(smDefaultMsgId);
        // sm_length is a single octet counting the octets of shortMessage, not characters. A
        // 255-octet message read by setBody casts to (byte)-1, which is still 0xFF on the wire.
        buffer.appendByte((byte)shortMessage.length());
        buffer.appendBuffer(shortMessage);
        return buffer;
    }

    public void setBody(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, PDUException
    {
        // The order must match getBody exactly. Values are assigned directly, so received strings
        // and times skip the setters' checks.
        serviceType = buffer.removeCString();
        sourceAddr = Address.remove(buffer);
        destAddr = Address.remove(buffer);
        esmClass = buffer.removeByte();
        protocolId = buffer.removeByte();
        priorityFlag = buffer.removeByte();
        scheduleDeliveryTime = buffer.removeCString();
        validityPeriod = buffer.removeCString();
        registeredDelivery = buffer.removeByte();
        replaceIfPresentFlag = buffer.removeByte();
        dataCoding = buffer.removeByte();
        smDefaultMsgId = buffer.removeByte();
        // The length octet is masked to 0..255. For example, 0xC8 is -56 as a byte and 200 after &
        // 0xff, so removeBuffer takes 200 octets.
        shortMessage = buffer.removeBuffer(buffer.removeByte() & 0xff);
    }

    /**
     * Builds the part of the body that data_sm has too.
     */
    protected ByteBuffer getDataBody()
    {
        // data_sm lacks protocol_id, priority_flag, both times, replace_if_present_flag,
        // sm_default_msg_id and short_message, so esm_class is followed at once by
        // registered_delivery and data_coding.
        ByteBuffer buffer = new ByteBuffer();
        buffer.appendCString(serviceType);
        sourceAddr.appendTo(buffer);
        destAddr.appendTo(buffer);
        buffer.appendByte(esmClass);
        buffer.appendByte(registeredDelivery);
        buffer.appendByte(dataCoding);
        return buffer;
    }

    protected void setDataBody(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException
    {
        serviceType = buffer.removeCString();
        sourceAddr = Address.remove(buffer);
        destAddr = Address.remove(buffer);
        esmClass = buffer.removeByte();
        registeredDelivery = buffer.removeByte();
        dataCoding = buffer.removeByte();
    }

    private static void checkDate(String date) throws WrongDateFormatException
    {
        // null and an empty string pass. Anything else needs 16 characters, 15 digits and a final
        // '-', '+' or 'R': "123456789012345R" passes, while the same 15 digits alone fail.
        if (date != null && date.length() != 0 && !date.matches("[0-9]{15}[-+R]")) {
            throw new WrongDateFormatException("\"" + date + "\" is not an SMPP time (YYMMDDhhmmsstnnp)");
        }
    }

    public void setServiceType(String serviceType) throws WrongLengthOfStringException
    {
        checkString(serviceType, 6);
        this.serviceType = serviceType;
    }

    public void setSourceAddr(byte ton, byte npi, String address) throws WrongLengthOfStringException
    {
        // Address's constructor checks the length, so a rejected address leaves the old one in
        // place.
        sourceAddr = new Address(ton, npi, address);
    }

    public void setDestAddr(byte ton, byte npi, String address) throws WrongLengthOfStringException
    {
        destAddr = new Address(ton, npi, address);
    }

    public void setEsmClass(byte esmClass)
    {
        this.esmClass = esmClass;
    }

    public void setProtocolId(byte protocolId)
    {
        this.protocolId = protocolId;
    }

    public void setScheduleDeliveryTime(String time) throws WrongDateFormatException
    {
        checkDate(time);
        scheduleDeliveryTime = time;
    }

    public void setValidityPeriod(String time) throws WrongDateFormatException
    {
        checkDate(time);
        validityPeriod = time;
    }

    public void setRegisteredDelivery(byte registeredDelivery)
    {
        this.registeredDelivery = registeredDelivery;
    }

    public void setReplaceIfPresentFlag(byte replaceIfPresentFlag)
    {
        this.replaceIfPresentFlag = replaceIfPresentFlag;
    }

    public void setDataCoding(byte dataCoding)
    {
        this.dataCoding = dataCoding;
    }

    /**
     * Sets short_message to the octets given.
     *
     * @param encoding the name the octets are encoded in: GSM7, BINARY or a
     *  Java charset
     */
    public void setShortMessageData(ByteBuffer data, String encoding)
        throws UnsupportedEncodingException, WrongLengthOfStringException
    {
        // The encoding is only checked, not stored. data_coding stays as setDataCoding left it,
        // and the octets are taken as already encoded.
        if (!"GSM7".equals(encoding) && !"BINARY".equals(encoding) && !Charset.isSupported(encoding)) {
            throw new UnsupportedEncodingException(encoding);
        }
        // A 255-octet buffer is refused here, even though setBody can read one.
        if (data.length() > 254) {
            throw new WrongLengthOfStringException("short_message of " + data.length() + " octets: at most 254");
        }
        // This keeps the caller's buffer itself, so later changes to it change what getBody
        // writes.
        shortMessage = data;
    }

    public void setMessagePayload(ByteBuffer data)
    {
        messagePayload.setValue(data);
    }

    public void setUssdServiceOp(byte value)
    {
        ussdServiceOp.setValue(value);
    }

    public void setUserMessageReference(short value)
    {
        userMessageReference.setValue(value);
    }

    public void setSourcePort(short value)
    {
        sourcePort.setValue(value);
    }

    public void setDestinationPort(short value)
    {
        destinationPort.setValue(value);
    }

    public void setDestAddrSubunit(byte value)
    {
        destAddrSubunit.setValue(value);
    }

    public void setMsValidity(byte value)
    {
        msValidity.setValue(value);
    }

    public void setMsMsgWaitFacilities(byte value)
    {
        msMsgWaitFacilities.setValue(value);
    }

    public void setItsSessionInfo(short value)
    {
        itsSessionInfo.setValue(value);
    }

    public void setSarMsgRefNum(short value)
    {
        sarMsgRefNum.setValue(value);
    }

    public void setSarTotalSegments(short value) throws IntegerOutOfRangeException
    {
        // segment accepts 1..255 and stores the value as a signed byte: 255 becomes -1, and
        // getSarTotalSegments masks it back to 255. 0 and 256 throw, and the old value stays.
        sarTotalSegments.setValue(segment(value));
    }

    public void setSarSegmentSeqnum(short value) throws IntegerOutOfRangeException
    {
        sarSegmentSeqnum.setValue(segment(value));
    }

    private static byte segment(short value) throws IntegerOutOfRangeException
    {
        // 255 is the most a single TLV octet can hold when read unsigned.
        if (value < 1 || value > 255) {
            throw new IntegerOutOfRangeException("segment number " + value + " is not in 1..255");
        }
        return (byte)value;
    }

    public void setUserResponseCode(byte value)
    {
        userResponseCode.setValue(value);
    }

    public void setQosTimeToLive(int value)
    {
        qosTimeToLive.setValue(value);
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public Address getSourceAddr()
    {
        return sourceAddr;
    }

    public Address getDestAddr()
    {
        return destAddr;
    }

    public byte getEsmClass()
    {
        return esmClass;
    }

    public byte getProtocolId()
    {
        return protocolId;
    }

    public byte getRegisteredDelivery()
    {
        return registeredDelivery;
    }

    public byte getDataCoding()
    {
        return dataCoding;
    }

    /**
     * This returns the stored buffer itself, so changes made through it alter what getBody writes.
     */
    public ByteBuffer getShortMessageData()
    {
        return shortMessage;
    }

    public boolean hasMessagePayload()
    {
        return messagePayload.hasValue();
    }

    /**
     * This declares ValueNotSetException; check hasMessagePayload first.
     */
    public ByteBuffer getMessagePayload() throws ValueNotSetException
    {
        return messagePayload.getValue();
    }

    public boolean hasUssdServiceOp()
    {
        return ussdServiceOp.hasValue();
    }

    public byte getUssdServiceOp() throws ValueNotSetException
    {
        return ussdServiceOp.getValue();
    }

    public boolean hasUserMessageReference()
    {
        return userMessageReference.hasValue();
    }

    public short getUserMessageReference() throws ValueNotSetException
    {
        return userMessageReference.getValue();
    }

    public boolean hasSourcePort()
    {
        return sourcePort.hasValue();
    }

    public short getSourcePort() throws ValueNotSetException
    {
        return sourcePort.getValue();
    }

    public boolean hasDestinationPort()
    {
        return destinationPort.hasValue();
    }

    public short getDestinationPort() throws ValueNotSetException
    {
        return destinationPort.getValue();
    }

    public boolean hasItsSessionInfo()
    {
        return itsSessionInfo.hasValue();
    }

    public short getItsSessionInfo() throws ValueNotSetException
    {
        return itsSessionInfo.getValue();
    }

    public boolean hasSarMsgRefNum()
    {
        return sarMsgRefNum.hasValue();
    }

    public short getSarMsgRefNum() throws ValueNotSetException
    {
        return sarMsgRefNum.getValue();
    }

    public boolean hasSarTotalSegments()
    {
        return sarTotalSegments.hasValue();
    }

    public short getSarTotalSegments() throws ValueNotSetException
    {
        // The & 0xff undoes the signed byte storage: a stored -1 reads back as 255.
        return (short)(sarTotalSegments.getValue() & 0xff);
    }

    public boolean hasSarSegmentSeqnum()
    {
        return sarSegmentSeqnum.hasValue();
    }

    public short getSarSegmentSeqnum() throws ValueNotSetException
    {
        return (short)(sarSegmentSeqnum.getValue() & 0xff);
    }

    public boolean hasUserResponseCode()
    {
        return userResponseCode.hasValue();
    }

    public byte getUserResponseCode() throws ValueNotSetException
    {
        return userResponseCode.getValue();
    }

    public boolean hasNetworkErrorCode()
    {
        return networkErrorCode.hasValue();
    }

    public ByteBuffer getNetworkErrorCode() throws ValueNotSetException
    {
        return networkErrorCode.getValue();
    }

    public boolean hasReceiptedMessageId()
    {
        return receiptedMessageId.hasValue();
    }

    public String getReceiptedMessageId() throws ValueNotSetException
    {
        return receiptedMessageId.getValue();
    }

    public boolean hasMessageState()
    {
        return messageState.hasValue();
    }

    public byte getMessageState() throws ValueNotSetException
    {
        return messageState.getValue();
    }
}
