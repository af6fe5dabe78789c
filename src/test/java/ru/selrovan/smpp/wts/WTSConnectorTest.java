/*
 * Drives the WTS extension end to end; each test gets a StubSmsc and a TestApplication with one
 * WTSConnector for smsc1, set up in connect and torn down in stop. Outgoing requests are built by
 * request and sent through the Multiplexor, and the test reads the StubSmsc's log line of what it
 * received. Incoming requests come from the StubSmsc or, in the last test, are fed straight into
 * the connector's PDU listener. Received messages and responses come from the TestApplication
 * queues.
 */
package ru.selrovan.smpp.wts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.PDU;
import com.mimedex.smpp.pdu.WTSAAck;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.TestApplication;
import smsc.StubSmsc;

/**
 * The WTS extension through Multiplexor and a WTSConnector bound to the
 * SMSC stand-in.
 */
public class WTSConnectorTest {
    private StubSmsc stub;
    private TestApplication app;

    @BeforeEach
    void connect() throws Exception {
        stub = new StubSmsc(0, new String[] {"smsc1:secret"});
        stub.start();
        app = new TestApplication();
        app.connect(TestApplication.connector(WTSConnector.class.getName(), stub.getPort()));
    }

    @AfterEach
    void stop() throws Exception {
        app.stop();
        stub.stop();
    }

    /** A WTS request of the operation to +79001234567, which routes to the connector. */
    private static Message request(int operation, String reference) {
        Message msg = new Message();
        msg.setType(0x00010201);
        // The destination falls under the +7900??????? mask set by TestApplication.connector, so
        // the Multiplexor routes the request to smsc1.
        msg.setDestinationAddress("+79001234567");
        msg.setWtsOperationCode(operation);
        msg.setWtsRequestReference(reference);
        return msg;
    }

    private String received(String fragment) {
        // Waits up to 5 s for a StubSmsc log line containing fragment; the failure message names
        // the fragment when none comes.
        String line = stub.awaitLine(fragment, 5000);
        assertNotNull(line, "the SMSC got no " + fragment);
        return line;
    }

    @Test
    void sendsSrCommandAndGetsItsSrAck() throws Exception {
        Message msg = request(1, "REF1");
        msg.setWTSUserId("u123");
        msg.setWTSServiceName("SVC");
        app.multiplexor.sendMessage(msg);

        String line = received("RECV wts_request");
        assertTrue(line.endsWith(" op=0x00000001 ref=REF1 user=u123 service=SVC"), line);
        // The acknowledgement arrives as a response, matched to the request by sequence number and
        // carrying its reference.
        Message ack = (Message) app.response();
        assertEquals(0x80010201, ack.getType());
        assertEquals(msg.getSequenceNumber(), ack.getSequenceNumber());
        assertEquals("REF1", ack.getWtsRequestReference());
    }

    @Test
    void sendsSrAackWithItsErrorCode() throws Exception {
        Message msg = request(0x80000001, "REF2");
        msg.setWTSErrorCode(21);
        app.multiplexor.sendMessage(msg);

        String line = received("RECV wts_request");
        assertTrue(line.endsWith(" op=0x80000001 ref=REF2 error=21"), line);
    }

    @Test
    void receivesSrCommandAndAnswersItWithSrAck() throws Exception {
        // Set before the StubSmsc sends, so TestApplication answers with status 5, which the ack
        // line must show.
        app.responseStatus = 5;
        // The StubSmsc sends a request with reference R1, which the asserts below expect.
        stub.wts("u123", "SVC");

        Message msg = app.message();
        assertEquals(0x00010201, msg.getType());
        assertEquals(1, msg.getWtsOperationCode());
        assertEquals("u123", msg.getWTSUserId());
        assertEquals("SVC", msg.getWTSServiceName());
        assertEquals("R1", msg.getWtsRequestReference());
        String ack = received("RECV wts_ack");
        assertTrue(ack.startsWith("RECV wts_ack seq=" + msg.getSequenceNumber() + " status=5 "), ack);
        assertTrue(ack.endsWith(" ref=R1"), ack);
    }

    @Test
    void receivesSrAackWithTheErrorStatusOfItsCode() throws Exception {
        // Feeds acknowledgements into the listener the connector creates, bypassing the StubSmsc.
        // getData followed by PDU.createPDU gives a PDU decoded from bytes, as one read from the
        // connection would be.
        WTSConnector connector = (WTSConnector) app.multiplexor.lookupConnectorByName("smsc1");
        ServerPDUEventListener listener = connector.createPDUListener();
        long[] codes = {0, 21, 3};
        int[] statuses = {0, 1, 2}; // success, temporary, permanent
        for (int i = 0; i < codes.length; i++) {
            WTSAAck aack = new WTSAAck();
            aack.setErrorCode(codes[i]);
            aack.setRequestReference("A" + i);
            aack.setSequenceNumber(100 + i);
            listener.handleEvent(new ServerPDUEvent(PDU.createPDU(aack.getData())));

            Message msg = app.message();
            assertEquals(0x00010201, msg.getType());
            assertEquals(0x80000001, msg.getWtsOperationCode());
            // The message keeps the PDU's sequence number and reference, and each error code must
            // map to the status at the same index.
            assertEquals(100 + i, msg.getSequenceNumber());
            assertEquals("A" + i, msg.getWtsRequestReference());
            assertEquals(codes[i], msg.getWTSErrorCode());
            assertEquals(statuses[i], msg.getWtsErrorStatus(), "error status of code " + codes[i]);
        }
    }
}
