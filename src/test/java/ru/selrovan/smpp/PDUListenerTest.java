/*
 * Feeds PDUs directly into the PDU listener of a connector connected to a StubSmsc, for cases the
 * stub does not produce. Each test gets a new listener from ConnectorImpl.createPDUListener(),
 * calls handleEvent with a ServerPDUEvent built here, then reads what reached the application
 * through app.message() or app.response(). PDUs carrying extra TLVs are first passed through
 * wire(), so the listener gets them as a session would. The address-splitting test uses
 * stub.deliver instead, so those PDUs come over the connection.
 */
package ru.selrovan.smpp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimedex.smpp.GSM7CharSet;
import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.DataSMResp;
import com.mimedex.smpp.pdu.DeliverSM;
import com.mimedex.smpp.pdu.tlv.TLVByte;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.pdu.tlv.TLVString;
import com.mimedex.smpp.util.ByteBuffer;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import smsc.StubSmsc;

/**
 * Branches of SMPPPDUListenerImpl that the SMSC stand-in does not take: the
 * listener of a connector bound to the stand-in is fed PDUs built here.
 */
public class PDUListenerTest {
    private StubSmsc stub;
    private TestApplication app;

    @BeforeEach
    void startSmsc() throws Exception {
        // Two accounts, because the receipt test also binds smsc2.
        stub = new StubSmsc(0, new String[] {"smsc1:secret", "smsc2:secret"});
        stub.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (app != null) {
            // app is null when a test has already stopped the application itself.
            app.stop();
        }
        stub.stop();
    }

    private Properties config(String cls) {
        return TestApplication.connector(cls, stub.getPort());
    }

    /** Connects the app and gives a new listener of connector smsc1. */
    private ServerPDUEventListener connect(Properties config) throws Exception {
        app = new TestApplication();
        app.connect(config);
        return listener("smsc1");
    }

    private ServerPDUEventListener listener(String name) {
        // Each call makes a new listener of the named connector; it is cast to ConnectorImpl
        // because createPDUListener is called on that class.
        return ((ConnectorImpl) app.multiplexor.lookupConnectorByName(name)).createPDUListener();
    }

    /** A deliver_sm from +79001234567 to +79000000000. */
    private static DeliverSM deliver(int seq, int esm, int dcs, byte[] text) throws Exception {
        DeliverSM pdu = new DeliverSM();
        pdu.setSequenceNumber(seq);
        pdu.setSourceAddr((byte) 1, (byte) 1, "79001234567");
        pdu.setDestAddr((byte) 1, (byte) 1, "79000000000");
        pdu.setEsmClass((byte) esm);
        pdu.setDataCoding((byte) dcs);
        pdu.setShortMessageData(new ByteBuffer(text), "BINARY");
        return pdu;
    }

    /** The PDU as the session gives it after it went on the wire: extra TLVs of known tags land in fields. */
    private static com.mimedex.smpp.pdu.PDU wire(com.mimedex.smpp.pdu.PDU pdu) throws Exception {
        return com.mimedex.smpp.pdu.PDU.createPDU(pdu.getData());
    }

    @Test
    void receiptWithoutTlvsTakesIdAndStateFromItsTextOnlyWhenCorrectReceiptIsSet() throws Exception {
        Properties config = config(ConnectorImpl.class.getName());
        // Only smsc1 corrects receipts, so smsc2 shows the behaviour without it.
        config.setProperty("smpp.connector.smsc1.correctReceipt", "true");
        TestApplication.connector(config, "smsc2", ConnectorImpl.class.getName(), stub.getPort());
        ServerPDUEventListener corrected = connect(config);
        // Also waits for smsc2 to connect before its listener gets a PDU.
        assertNotNull(app.connected.poll(5, TimeUnit.SECONDS), "smsc2 not connected");
        // A receipt text with id, stat and err fields, GSM 7-bit encoded to match data coding 0.
        byte[] text = GSM7CharSet.encode("id:77 sub:001 dlvr:000 submit date:2401011200"
                + " done date:2401011201 stat:UNDELIV err:001 text:Hi");

        // esm_class 0x04 marks a receipt, and with no TLVs id 77 and state UNDELIV come from the
        // text.
        corrected.handleEvent(new ServerPDUEvent(deliver(11, 0x04, 0, text)));
        Message msg = app.message();
        assertTrue(msg.isReceipt());
        assertEquals("77", msg.getReceiptedMessageId());
        assertEquals(Message.MSG_STATE_UNDELIVERABLE, msg.getMessageState());

        // the TLVs win over the text
        DeliverSM withTlvs = deliver(12, 0x04, 0, text);
        // Tag 0x001E carries the receipted message id and 0x0427 the message state; passing
        // through wire() lets the listener see them.
        withTlvs.setExtraOptional(new TLVString((short) 0x001E, "88"));
        withTlvs.setExtraOptional(new TLVByte((short) 0x0427, Message.MSG_STATE_DELIVERED));
        corrected.handleEvent(new ServerPDUEvent(wire(withTlvs)));
        msg = app.message();
        assertEquals("88", msg.getReceiptedMessageId());
        assertEquals(Message.MSG_STATE_DELIVERED, msg.getMessageState());

        // Without correctReceipt the PDU is still a receipt by its esm_class, but it gets no id
        // and no state.
        listener("smsc2").handleEvent(new ServerPDUEvent(deliver(13, 0x04, 0, text)));
        msg = app.message();
        assertTrue(msg.isReceipt());
        assertNull(msg.getReceiptedMessageId());
        assertFalse(msg.hasMessageState());
    }

    @Test
    void dataSmRespReachesResponseListenerWithItsTlvs() throws Exception {
        ServerPDUEventListener listener = connect(config(ConnectorImpl.class.getName()));
        DataSMResp resp = new DataSMResp();
        resp.setSequenceNumber(21);
        // Each TLV below must come back through its own getter on the DataResponse.
        resp.setCommandStatus(0x45);
        resp.setMessageId("9");
        resp.setExtraOptional(new TLVByte((short) 0x0425, (byte) 1));
        resp.setExtraOptional(new TLVOctets((short) 0x0423, new ByteBuffer(new byte[] {3, 0, 27})));
        resp.setExtraOptional(new TLVString((short) 0x001D, "absent subscriber"));
        resp.setExtraOptional(new TLVByte((short) 0x0420, (byte) 1));
        listener.handleEvent(new ServerPDUEvent(wire(resp)));

        DataResponse got = (DataResponse) app.response();
        // The response bit 0x80000000 set on data_sm's type 0x103.
        assertEquals(0x80000103, got.getType());
        assertEquals(21, got.getSequenceNumber());
        assertEquals(0x45, got.getStatus());
        assertEquals("9", got.getMessageId());
        assertEquals(1, got.getDeliveryFailureReason());
        assertArrayEquals(new byte[] {3, 0, 27}, got.getNetworkErrorCode());
        assertEquals("absent subscriber", got.getAdditionalStatusInfoText());
        assertEquals(1, got.getDpfResult());
    }

    @Test
    void cutTonNpiTrIdSplitsPrefixAndTransactionIdOffTheAddresses() throws Exception {
        Properties config = config(ConnectorImpl.class.getName());
        config.setProperty("smpp.connector.smsc1.cutTonNpiTrID", "true");
        connect(config);

        // The destination .5.0.INFO#T1 splits into prefix .5.0., address INFO and transaction id
        // T1. The reply's source is this destination, so the id belongs in the source address.
        stub.deliver("+79001234567", ".5.0.INFO#T1", "hi");
        Message msg = app.message();
        assertEquals(".5.0.", msg.getAddressPrefix());
        assertEquals("INFO", msg.getDestinationAddress());
        assertEquals("+79001234567", msg.getSourceAddress());
        assertEquals("T1", msg.getTransactionId());
        assertEquals(Message.TRID_IN_SOURCE_ADDRESS, msg.getTransactionIdPlace()); // of the reply

        // Here the id is on the source, so the reply carries it in its destination, and ton 1 npi
        // 1 give the prefix .1.1.
        stub.deliver("+79001234567#S7", "+79000000000", "Привет"); // goes as UCS-2
        msg = app.message();
        assertEquals("Привет", msg.getMessageString());
        assertEquals(".1.1.", msg.getAddressPrefix());
        assertEquals("79000000000", msg.getDestinationAddress());
        assertEquals("+79001234567", msg.getSourceAddress());
        assertEquals("S7", msg.getTransactionId());
        assertEquals(Message.TRID_IN_DEST_ADDRESS, msg.getTransactionIdPlace());
    }

    @Test
    void bercutItsSessionInfoBecomesUssdServiceOpWithCp1251Text() throws Exception {
        ServerPDUEventListener listener = connect(config(BercutConnectorImpl.class.getName()));
        // Bercut decodes data coding 4 as Cp1251 text.
        DeliverSM begin = deliver(31, 0, 4, "Баланс 10 руб".getBytes("Cp1251"));
        // its_session_info 0 becomes USSD_OP_SS_REQUEST_CONF, 1 becomes USSD_OP_SS_NOTIFY_CONF,
        // and the session info itself is not kept on the message.
        begin.setItsSessionInfo((short) 0);
        listener.handleEvent(new ServerPDUEvent(begin));
        Message msg = app.message();
        assertEquals("Баланс 10 руб", msg.getMessageString());
        assertEquals(Message.USSD_OP_SS_REQUEST_CONF, msg.getUssdServiceOp());
        assertFalse(msg.hasItsSessionInfo());

        DeliverSM end = deliver(32, 0, 4, "Да".getBytes("Cp1251"));
        end.setItsSessionInfo((short) 1);
        listener.handleEvent(new ServerPDUEvent(end));
        msg = app.message();
        assertEquals("Да", msg.getMessageString());
        assertEquals(Message.USSD_OP_SS_NOTIFY_CONF, msg.getUssdServiceOp());

        byte[] text = "Привет".getBytes("Cp1251");
        byte[] data = new byte[6 + text.length];
        // A six-octet UDH in front of the Cp1251 text, with esm_class 0x40: the UDH is split off
        // before the text is decoded.
        System.arraycopy(new byte[] {5, 0, 3, 0x2a, 2, 1}, 0, data, 0, 6);
        System.arraycopy(text, 0, data, 6, text.length);
        listener.handleEvent(new ServerPDUEvent(deliver(33, 0x40, 4, data)));
        msg = app.message();
        assertTrue(msg.hasUDH());
        assertEquals("Привет", msg.getMessageString());
    }

    /** Each UDH element is tag, length and data: the concatenation element may come second, or not at all. */
    @Test
    void messageFindsConcatInfoBehindAnotherUdhElementAndPrintsWithoutText() throws Exception {
        ServerPDUEventListener listener = connect(config(ConnectorImpl.class.getName()));
        // UDH length 8: element 0x24 of length 1, then element 0 of length 3 with reference 0x2a,
        // total 2, sequence 1; 0x48 after it is the text.
        listener.handleEvent(new ServerPDUEvent(deliver(34, 0x40, 0, new byte[] {8, 0x24, 1, 0, 0, 3, 0x2a, 2, 1, 0x48})));
        Message msg = app.message();
        assertTrue(msg.hasConcatInfo());
        ConcatInfo info = msg.getConcatInfo();
        assertEquals("0x2a 2 1", "0x" + Integer.toHexString(info.getMr()) + " " + info.getTotal() + " " + info.getSeq());

        // UDH length 6 with elements 0x24 and 0x25 of one octet each and no concatenation element,
        // so no ConcatInfo is found.
        listener.handleEvent(new ServerPDUEvent(deliver(35, 0x40, 0, new byte[] {6, 0x24, 1, 0, 0x25, 1, 0, 0x48})));
        msg = app.message();
        assertFalse(msg.hasConcatInfo());
        assertNull(msg.getConcatInfo());
        // A Message with nothing set prints as the empty string.
        assertEquals("", new Message().toString());
    }

    @Test
    void pduOnConnectorThatIsNotConnectedIsIgnored() throws Exception {
        ServerPDUEventListener listener = connect(config(ConnectorImpl.class.getName()));
        // The local keeps the stopped application so its message queue can still be read.
        TestApplication stopped = app;
        app = null; // stopping a multiplexor twice hangs
        stopped.stop();

        // A deliver_sm on the listener of a stopped connector must not reach the application.
        listener.handleEvent(new ServerPDUEvent(deliver(41, 0, 3, "late".getBytes("ISO-8859-1"))));
        assertTrue(stopped.messages.isEmpty());
    }
}
