package com.mimedex.smpp.pdu;

import com.mimedex.smpp.SmppObject;
import com.mimedex.smpp.pdu.tlv.TLV;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.util.ByteBuffer;
import com.mimedex.smpp.util.NotEnoughDataInByteBufferException;
import com.mimedex.smpp.util.TerminatingZeroNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An SMPP PDU: the 16-octet header, the mandatory body that each subclass
 * builds and parses, then the optional parameters (TLVs).
 */
public abstract class PDU extends SmppObject
{
    /**
     * The header is four 4-octet integers: command_length, command_id, command_status and
     * sequence_number, in that order.
     */
    private static final int HEADER_LENGTH = 16;

    /**
     * The last sequence number given out; one counter for every PDU.
     */
    private static int sequenceNumberCounter = 0;

    private int commandId;
    private int commandStatus = 0;
    private int sequenceNumber = 0;

    /**
     * The optional parameters a subclass knows, and those it does not.
     */
    private ArrayList optionalParameters = new ArrayList();
    private ArrayList extraOptionalParameters = new ArrayList();

    protected PDU()
    {
    }

    protected PDU(int commandId)
    {
        this.commandId = commandId;
    }

    /**
     * @return the mandatory body; empty unless the command has one
     */
    public ByteBuffer getBody() throws ValueNotSetException
    {
        return new ByteBuffer();
    }

    /**
     * Takes the mandatory body from the front of the buffer; the optional
     * parameters stay in it.
     */
    public void setBody(ByteBuffer body)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, PDUException
    {
    }

    /**
     * @param max the size of the field, the terminating zero included
     */
    protected static void checkString(String string, int max) throws WrongLengthOfStringException
    {
        // A null string passes. The field keeps one place for the terminating zero, so max 65
        // allows 64 characters. length() counts chars, not octets.
        if (string != null && string.length() + 1 > max) {
            throw new WrongLengthOfStringException("\"" + string + "\" is longer than " + (max - 1) + " characters");
        }
    }

    public int getCommandId()
    {
        return commandId;
    }

    public int getCommandStatus()
    {
        return commandStatus;
    }

    public void setCommandStatus(int commandStatus)
    {
        this.commandStatus = commandStatus;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Gives the PDU the next sequence number, unless it has one already.
     */
    public void assignSequenceNumber()
    {
        // Zero means no number has been given yet. A number set earlier is kept, so a response can
        // carry the number of its request.
        if (sequenceNumber == 0) {
            synchronized (PDU.class) {
                // The counter wraps from Integer.MAX_VALUE to 1, never to 0 or a negative, so zero
                // keeps meaning unassigned. The lock stops two threads from taking one number.
                sequenceNumberCounter = sequenceNumberCounter == Integer.MAX_VALUE ? 1 : sequenceNumberCounter + 1;
                sequenceNumber = sequenceNumberCounter;
            }
        }
    }

    /**
     * Makes a TLV one of the optional parameters this PDU sends and parses.
     */
    protected void registerOptional(TLV tlv)
    {
        optionalParameters.add(tlv);
    }

    /**
     * Adds an optional parameter of a tag this PDU has no field for; it
     * replaces one of the same tag.
     */
    public void setExtraOptional(TLV tlv)
    {
        // Only one extra TLV is kept per tag; the newer one goes to the end of the list.
        TLV old = getExtraOptional(tlv.getTag());
        if (old != null) {
            extraOptionalParameters.remove(old);
        }
        extraOptionalParameters.add(tlv);
    }

    /**
     * @return the optional parameter of that tag that this PDU has no field
     *  for, or null; a received one is a TLVOctets
     */
    public TLV getExtraOptional(short tag)
    {
        return find(extraOptionalParameters, tag);
    }

    /**
     * Returns the first TLV of that tag, or null when none matches.
     */
    private static TLV find(ArrayList tlvs, short tag)
    {
        Iterator it = tlvs.iterator();
        while (it.hasNext()) {
            TLV tlv = (TLV)it.next();
            if (tlv.getTag() == tag) {
                return tlv;
            }
        }
        return null;
    }

    /**
     * @return header, body and optional parameters as they go on the wire
     */
    public ByteBuffer getData() throws ValueNotSetException
    {
        ByteBuffer body = getBody();
        // Registered TLVs are written first, in registration order, then the extra ones. TLVs
        // without a value are left out.
        ArrayList all = new ArrayList(optionalParameters);
        all.addAll(extraOptionalParameters);
        Iterator it = all.iterator();
        while (it.hasNext()) {
            TLV tlv = (TLV)it.next();
            if (tlv.hasValue()) {
                body.appendBuffer(tlv.getData());
            }
        }
        ByteBuffer data = new ByteBuffer();
        // command_length counts the header too. A 10-octet body plus one TLV with a 3-octet value
        // gives 16 + 10 + 7 = 33.
        data.appendInt(HEADER_LENGTH + body.length());
        data.appendInt(commandId);
        data.appendInt(commandStatus);
        data.appendInt(sequenceNumber);
        data.appendBuffer(body);
        return data;
    }

    /**
     * Parses a whole received PDU into the class of its command id.
     *
     * @return the PDU, or null (and the buffer untouched) if the command id
     *  is not known
     */
    public static PDU createPDU(ByteBuffer buffer)
        throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException, PDUException
    {
        // The header is read without being taken off the buffer, so the buffer is left whole when
        // the command id is unknown.
        ByteBuffer header = buffer.readBytes(HEADER_LENGTH);
        header.removeInt(); // command_length: the connection has cut the PDU already
        PDU pdu = createPDU(header.removeInt());
        if (pdu == null) {
            return null;
        }
        buffer.removeBuffer(HEADER_LENGTH);
        pdu.commandStatus = header.removeInt();
        pdu.sequenceNumber = header.removeInt();
        // a response with an error status may come without a body
        if (buffer.length() > 0 || !(pdu instanceof Response) || pdu.commandStatus == 0) {
            pdu.setBody(buffer);
        }
        // Whatever setBody leaves is read as TLVs until the buffer is empty.
        while (buffer.length() > 0) {
            // The tag is only peeked, because TLV.setData removes it and checks it.
            short tag = buffer.readBytes(2).removeShort();
            TLV tlv = find(pdu.optionalParameters, tag);
            // Unknown tags are kept as raw octets, so getData writes them out again. Repeats of an
            // unknown tag are all added. A repeated registered tag overwrites the earlier value.
            if (tlv == null) {
                tlv = new TLVOctets(tag);
                pdu.extraOptionalParameters.add(tlv);
            }
            tlv.setData(buffer);
        }
        return pdu;
    }

    /**
     * Returns null for any id not listed. All three bind response ids build a BindResponse that
     * keeps the id it was given.
     */
    private static PDU createPDU(int commandId)
    {
        switch (commandId) {
            case 0x80000000: return new GenericNack();
            case 0x00000001: return new BindReceiver();
            case 0x00000002: return new BindTransmitter();
            case 0x00000009: return new BindTransciever();
            case 0x80000001:
            case 0x80000002:
            case 0x80000009: return new BindResponse(commandId);
            case 0x00000004: return new SubmitSM();
            case 0x80000004: return new SubmitSMResp();
            case 0x00000005: return new DeliverSM();
            case 0x80000005: return new DeliverSMResp();
            case 0x00000006: return new Unbind();
            case 0x80000006: return new UnbindResp();
            case 0x00000015: return new EnquireLink();
            case 0x80000015: return new EnquireLinkResp();
            case 0x00000103: return new DataSM();
            case 0x80000103: return new DataSMResp();
            case 0x00010201: return new WTSRequest();
            case 0x80010201: return new WTSAck();
            default: return null;
        }
    }
}
