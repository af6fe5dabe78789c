/*
 * Checks the SMPP PDU classes against their wire form, and checks the GSM 7-bit character set.
 * Most PDUs are built with setters, encoded, parsed back by PDU.createPDU and compared field by
 * field through roundTrip; some are parsed from octets laid out by wire, as an SMSC would send
 * them. Further tests pin down parsing rules: bodyless error responses, unknown command ids and
 * sequence numbering. They also cover the length, format and range limits of setters, and which
 * characters GSM7CharSet can carry.
 */
package com.mimedex.smpp.pdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mimedex.smpp.GSM7CharSet;
import com.mimedex.smpp.pdu.tlv.TLVByte;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.pdu.tlv.TLVString;
import com.mimedex.smpp.util.ByteBuffer;

import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.Test;

/**
 * The PDUs of the SMPP library as they go on the wire, and the GSM 7-bit
 * alphabet of short messages.
 */
public class PDUTest {

    /**
     * Encodes the PDU, parses it back, and checks the header and that the
     * parsed PDU encodes the same octets (so no field is lost).
     */
    private static PDU roundTrip(PDU pdu) throws Exception {
        byte[] data = pdu.getData().getBuffer();
        // The first four octets are command_length and must equal the total number of octets,
        // header included.
        assertEquals(data.length, new ByteBuffer(data).removeInt(), "command_length");
        // A new buffer over the same array is parsed; removes never change the array in place, so
        // data stays whole for the comparison below.
        PDU back = PDU.createPDU(new ByteBuffer(data));
        assertSame(pdu.getClass(), back.getClass());
        assertEquals(pdu.getCommandId(), back.getCommandId());
        assertEquals(pdu.getCommandStatus(), back.getCommandStatus());
        assertEquals(pdu.getSequenceNumber(), back.getSequenceNumber());
        // Equal octets after re-encoding show that parsing dropped or altered no field or TLV.
        assertArrayEquals(data, back.getData().getBuffer());
        return back;
    }

    /** A PDU as the SMSC would send it. */
    private static ByteBuffer wire(int commandId, int status, int seq, ByteBuffer body) {
        ByteBuffer data = new ByteBuffer();
        // command_length counts the 16 header octets (length, id, status and sequence number, four
        // each) plus the body, e.g. 16 for an empty body.
        data.appendInt(16 + body.length());
        data.appendInt(commandId);
        data.appendInt(status);
        data.appendInt(seq);
        data.appendBuffer(body);
        return data;
    }

    private static void assertAddress(int ton, int npi, String address, Address actual) {
        assertEquals(ton, actual.getTon());
        assertEquals(npi, actual.getNpi());
        assertEquals(address, actual.getAddress());
    }

    @Test
    void eachPduOnTheWireComesBackWithItsFields() throws Exception {
        BindTransciever bind = new BindTransciever();
        bind.setSequenceNumber(1);
        bind.setSystemId("smsc1");
        bind.setPassword("secret");
        bind.setSystemType("SME");
        // 0x34 is the interface_version byte that stands for SMPP 3.4.
        bind.setInterfaceVersion((byte) 0x34);
        bind.setAddressRange(new AddressRange((byte) 1, (byte) 1, "7900"));
        BindTransciever bindBack = (BindTransciever) roundTrip(bind);
        assertEquals("smsc1", bindBack.getSystemId());
        assertEquals("secret", bindBack.getPassword());
        assertEquals("SME", bindBack.getSystemType());
        assertEquals(0x34, bindBack.getInterfaceVersion());
        assertEquals("7900", bindBack.getAddressRange().getAddressRange());
        assertEquals(1, bindBack.getAddressRange().getNpi());

        ByteBuffer smscId = new ByteBuffer();
        smscId.appendCString("StubSmsc");
        // The bind response is parsed from raw octets, as from an SMSC, and then sent through
        // roundTrip like the built PDUs.
        BindResponse bound = (BindResponse) roundTrip(PDU.createPDU(wire(0x80000009, 0, 1, smscId)));
        assertEquals("StubSmsc", bound.getSystemId());

        byte[] octets = new byte[200]; // a length above 127 must not turn negative
        for (int i = 0; i < octets.length; i++) {
            octets[i] = (byte) i;
        }
        SubmitSM submit = new SubmitSM();
        submit.setSequenceNumber(2);
        submit.setServiceType("USSD");
        submit.setSourceAddr((byte) 5, (byte) 0, "INFO");
        submit.setDestAddr((byte) 1, (byte) 1, "79001234567");
        submit.setEsmClass((byte) 0x40);
        submit.setProtocolId((byte) 0x7f);
        submit.setScheduleDeliveryTime("240101120000004+");
        submit.setValidityPeriod("000001000000000R");
        submit.setRegisteredDelivery((byte) 1);
        submit.setReplaceIfPresentFlag((byte) 1);
        submit.setDataCoding((byte) 8);
        submit.setShortMessageData(new ByteBuffer(octets), "BINARY");
        submit.setUssdServiceOp((byte) 2);
        submit.setUserMessageReference((short) 0x1234);
        submit.setSourcePort((short) 9200);
        submit.setDestinationPort((short) 2948);
        submit.setSarMsgRefNum((short) 7);
        // 200 and 199 are above 127, so they only come back unchanged if the octets are read as
        // unsigned.
        submit.setSarTotalSegments((short) 200);
        submit.setSarSegmentSeqnum((short) 199);
        submit.setItsSessionInfo((short) 0x0101);
        submit.setUserResponseCode((byte) 3);
        submit.setMsValidity((byte) 1);
        // Tag 0x1402 is not one the PDU has a field for, so it is kept among the extra optionals.
        submit.setExtraOptional(new TLVString((short) 0x1402, "ROUTE1"));
        SubmitSM submitBack = (SubmitSM) roundTrip(submit);
        assertEquals("USSD", submitBack.getServiceType());
        assertAddress(5, 0, "INFO", submitBack.getSourceAddr());
        assertAddress(1, 1, "79001234567", submitBack.getDestAddr());
        assertEquals(0x40, submitBack.getEsmClass());
        assertEquals(0x7f, submitBack.getProtocolId());
        assertEquals(1, submitBack.getRegisteredDelivery());
        assertEquals(8, submitBack.getDataCoding());
        assertArrayEquals(octets, submitBack.getShortMessageData().getBuffer());
        assertEquals(2, submitBack.getUssdServiceOp());
        assertEquals(0x1234, submitBack.getUserMessageReference());
        assertEquals(9200, submitBack.getSourcePort());
        assertEquals(2948, submitBack.getDestinationPort());
        assertEquals(7, submitBack.getSarMsgRefNum());
        assertEquals(200, submitBack.getSarTotalSegments());
        assertEquals(199, submitBack.getSarSegmentSeqnum());
        assertEquals(0x0101, submitBack.getItsSessionInfo());
        assertEquals(3, submitBack.getUserResponseCode());
        // Parsed back, the unknown tag is a TLVOctets rather than a TLVString, and its value still
        // holds the zero that the TLVString wrote.
        TLVOctets route = (TLVOctets) submitBack.getExtraOptional((short) 0x1402);
        assertArrayEquals("ROUTE1\0".getBytes("ISO-8859-1"), route.getValue().getBuffer());

        SubmitSMResp submitResp = new SubmitSMResp();
        submitResp.setSequenceNumber(2);
        submitResp.setMessageId("12345");
        assertEquals("12345", ((SubmitSMResp) roundTrip(submitResp)).getMessageId());

        // a receipt: TLVs of tags the PDU knows land in its fields
        DeliverSM deliver = new DeliverSM();
        deliver.setSequenceNumber(3);
        deliver.setSourceAddr((byte) 1, (byte) 1, "79001234567");
        deliver.setDestAddr((byte) 0, (byte) 1, "79000000000");
        deliver.setEsmClass((byte) 0x04);
        deliver.setShortMessageData(new ByteBuffer(GSM7CharSet.encode("id:1 stat:DELIVRD")), "GSM7");
        deliver.setExtraOptional(new TLVString((short) 0x001E, "1"));
        // Set as generic TLVs, the tags 0x001E, 0x0423 and 0x0427 must come back through
        // getReceiptedMessageId, getNetworkErrorCode and getMessageState respectively.
        deliver.setExtraOptional(new TLVOctets((short) 0x0423, new ByteBuffer(new byte[] {3, 0, 27})));
        deliver.setExtraOptional(new TLVByte((short) 0x0427, (byte) 2));
        DeliverSM deliverBack = (DeliverSM) roundTrip(deliver);
        assertAddress(0, 1, "79000000000", deliverBack.getDestAddr());
        assertEquals(0x04, deliverBack.getEsmClass());
        assertEquals("id:1 stat:DELIVRD", GSM7CharSet.decode(deliverBack.getShortMessageData().getBuffer()));
        assertEquals("1", deliverBack.getReceiptedMessageId());
        assertArrayEquals(new byte[] {3, 0, 27}, deliverBack.getNetworkErrorCode().getBuffer());
        assertEquals(2, deliverBack.getMessageState());
        // Once routed to its field, the 0x001E TLV is no longer among the extra optionals.
        assertNull(deliverBack.getExtraOptional((short) 0x001E));

        DeliverSMResp deliverResp = new DeliverSMResp();
        deliverResp.setSequenceNumber(3);
        deliverResp.setCommandStatus(0x45);
        // A response built without a message id comes back with an empty string, not null.
        assertEquals("", ((DeliverSMResp) roundTrip(deliverResp)).getMessageId());

        // 300 octets need a length field wider than one octet; the 'z' in the last octet shows
        // that the tail of the payload is not cut.
        byte[] payload = new byte[300];
        payload[299] = 'z';
        DataSM data = new DataSM();
        data.setSequenceNumber(4);
        data.setServiceType("WAP");
        data.setSourceAddr((byte) 1, (byte) 1, "79000000000");
        data.setDestAddr((byte) 1, (byte) 1, "79001234567");
        data.setEsmClass((byte) 0x40);
        data.setRegisteredDelivery((byte) 1);
        data.setDataCoding((byte) 4);
        data.setMessagePayload(new ByteBuffer(payload));
        data.setQosTimeToLive(600);
        DataSM dataBack = (DataSM) roundTrip(data);
        assertEquals("WAP", dataBack.getServiceType());
        assertAddress(1, 1, "79000000000", dataBack.getSourceAddr());
        assertAddress(1, 1, "79001234567", dataBack.getDestAddr());
        assertEquals(0x40, dataBack.getEsmClass());
        assertEquals(1, dataBack.getRegisteredDelivery());
        assertEquals(4, dataBack.getDataCoding());
        assertArrayEquals(payload, dataBack.getMessagePayload().getBuffer());

        DataSMResp dataResp = new DataSMResp();
        dataResp.setSequenceNumber(4);
        dataResp.setMessageId("9");
        DataSMResp dataRespBack = (DataSMResp) roundTrip(dataResp);
        assertEquals("9", dataRespBack.getMessageId());
        assertFalse(dataRespBack.hasDeliveryFailureReason());

        EnquireLink enquire = new EnquireLink();
        enquire.setSequenceNumber(5);
        // An ENQUIRE_LINK has no body, so its encoding is the 16-octet header alone.
        assertEquals(16, roundTrip(enquire).getData().length());

        // This PDU is checked only through roundTrip's header and octet comparison.
        roundTrip(new GenericNack(3, 6));
    }

    @Test
    void rulesOfParsingAndNumberingTheSessionRestsOn() throws Exception {
        // a response with an error status may come without a body
        SubmitSMResp refused = (SubmitSMResp) PDU.createPDU(wire(0x80000004, 0x45, 8, new ByteBuffer()));
        // wire built a header with status 0x45 and no body; parsing must not fail on the missing
        // message_id.
        assertEquals(0x45, refused.getCommandStatus());
        assertEquals(8, refused.getSequenceNumber());
        assertEquals("", refused.getMessageId());

        // an unknown command id gives null and leaves the buffer to the caller
        ByteBuffer unknown = wire(0x00000099, 0, 9, new ByteBuffer());
        assertNull(PDU.createPDU(unknown));
        assertEquals(16, unknown.length());

        EnquireLink numbered = new EnquireLink();
        numbered.setSequenceNumber(42);
        // assignSequenceNumber keeps a number already set, so 42 stays 42.
        numbered.assignSequenceNumber();
        assertEquals(42, numbered.getSequenceNumber());
        EnquireLink first = new EnquireLink();
        EnquireLink second = new EnquireLink();
        first.assignSequenceNumber();
        second.assignSequenceNumber();
        // Fresh PDUs get numbers that are non-zero and differ from each other, so responses can be
        // matched to distinct requests.
        assertNotEquals(0, first.getSequenceNumber());
        assertNotEquals(first.getSequenceNumber(), second.getSequenceNumber());
    }

    @Test
    void settersRejectValuesThatDoNotFitTheirFields() throws Exception {
        BindTransciever bind = new BindTransciever();
        bind.setSystemId("123456789012345"); // 15 characters and the zero fill system_id
        // One more character fails, since 16 characters plus the zero exceed the system_id field.
        assertThrows(WrongLengthOfStringException.class, () -> bind.setSystemId("1234567890123456"));
        // A password of 9 characters is refused, a tighter limit than system_id's.
        assertThrows(WrongLengthOfStringException.class, () -> bind.setPassword("123456789"));
        SubmitSM submit = new SubmitSM();
        // A destination address of 21 characters is refused.
        assertThrows(WrongLengthOfStringException.class,
                () -> submit.setDestAddr((byte) 1, (byte) 1, "123456789012345678901"));
        assertThrows(WrongLengthOfStringException.class,
                () -> submit.setShortMessageData(new ByteBuffer(new byte[255]), "BINARY"));

        // An empty validity period is accepted.
        submit.setValidityPeriod("");
        assertThrows(WrongDateFormatException.class, () -> submit.setValidityPeriod("2024-01-01 12:00"));
        // A time of 15 characters, lacking the 16th, is refused; the 16-character
        // "240101120000004+" was accepted in the round trip.
        assertThrows(WrongDateFormatException.class, () -> submit.setScheduleDeliveryTime("240101120000004"));

        submit.setSarSegmentSeqnum((short) 255);
        // Segment sequence numbers start at 1: 255 passes and 0 fails, and a total of 256 segments
        // fails.
        assertThrows(IntegerOutOfRangeException.class, () -> submit.setSarSegmentSeqnum((short) 0));
        assertThrows(IntegerOutOfRangeException.class, () -> submit.setSarTotalSegments((short) 256));
    }

    @Test
    void gsm7CarriesBothTablesAndNothingElse() throws Exception {
        String basic = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
                + "¡ABCXYZÄÖÑÜ§¿abcxyzäöñüà";
        String extension = "^{}\\[~]|€\f";
        // Both tables must survive encode followed by decode unchanged.
        assertEquals(basic, GSM7CharSet.decode(GSM7CharSet.encode(basic)));
        assertEquals(extension, GSM7CharSet.decode(GSM7CharSet.encode(extension)));
        // Basic characters take one octet each (0x00 for @, 0x01 for £, 0x5B for Ä); extension
        // characters are 0x1B followed by their code, 0x14 for ^ and 0x65 for €.
        assertArrayEquals(new byte[] {0x00, 0x01, 0x5B, 0x1B, 0x14, 0x1B, 0x65}, GSM7CharSet.encode("@£Ä^€"));

        // Characters in neither table, here Cyrillic Ж and the backtick, encode as '?'.
        assertArrayEquals(new byte[] {'a', '?', '?'}, GSM7CharSet.encode("aЖ`"));
        // Decoding an octet above 0x7F throws UnsupportedEncodingException instead of yielding a
        // character.
        assertThrows(UnsupportedEncodingException.class, () -> GSM7CharSet.decode(new byte[] {'a', (byte) 0x80}));
    }
}
