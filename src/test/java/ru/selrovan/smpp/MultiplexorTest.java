/*
 * Runs the Multiplexor end to end through TestApplication against a StubSmsc that is started on a
 * free port before each test and stopped after it, together with a second stub when a test makes
 * one. Each test builds connector Properties with config and add, then starts the application,
 * either through connect or directly. It checks two things: what the stub logged, which line waits
 * up to five seconds to fetch, and what reached the application, through app.response(),
 * app.message() and the app.connected queue. Tests that stop the application themselves set
 * stopped, so the teardown skips app.stop().
 */
package ru.selrovan.smpp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimedex.smpp.GSM7CharSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import smsc.StubSmsc;

/**
 * The jobs of the Multiplexor as an application uses it: connect, send,
 * receive, keep alive, reconnect and shut down, against the SMSC stand-in.
 */
public class MultiplexorTest {
    /**
     * Connector class used by most tests; the later tests pass the other connector classes by
     * name.
     */
    static final String IMPL = "ru.selrovan.smpp.ConnectorImpl";
    /**
     * system_id:password pairs the stub accepts, so connectors smsc1 to smsc3 bind with password
     * secret; the wrong-password test swaps the password and expects a refusing status.
     */
    static final String[] ACCOUNTS = { "smsc1:secret", "smsc2:secret", "smsc3:secret" };

    StubSmsc stub;
    /**
     * Stays null unless a test needs a second SMSC; the teardown stops it only then.
     */
    StubSmsc stub2;
    TestApplication app;
    /**
     * Set by a test that stops the application itself, so the teardown does not stop the same
     * multiplexor again.
     */
    boolean stopped;

    @BeforeEach
    void startSmsc() throws Exception {
        // Port 0 lets the stub take any free port, which the helpers read back with getPort().
        stub = new StubSmsc(0, ACCOUNTS);
        stub.start();
    }

    @AfterEach
    void stopAll() throws Exception {
        // The stubs are stopped in finally so that a failing app.stop() still frees their ports.
        try {
            if (app != null && !stopped) {
                app.stop();
            }
        } finally {
            stub.stop();
            if (stub2 != null) {
                stub2.stop();
            }
        }
    }

    // ------------------------------------------------------------ helpers

    /** Connector smsc1 of class cls, serving +7900???????. */
    Properties config(String cls) {
        // Every connector made by the helpers points at the same stub port, so the stub logs all
        // their traffic and the sys= field tells the connectors apart.
        return TestApplication.connector(cls, stub.getPort());
    }

    /** Adds connector name of class cls, serving masks, on the same stand-in. */
    Properties add(Properties config, String name, String cls, String masks) {
        TestApplication.connector(config, name, cls, stub.getPort());
        // The masks decide which connector a destination goes to; config's smsc1 serves
        // +7900???????, so added connectors take other prefixes.
        config.setProperty("smpp.connector." + name + ".masks", masks);
        return config;
    }

    /**
     * Starts the application and waits until every connector of config is
     * connected (isConnected() waits for a connect() under way to end).
     */
    void connect(Properties config) throws Exception {
        app = new TestApplication();
        app.start(config);
        // One five-second deadline is shared by all connectors, not given to each of them.
        long deadline = System.currentTimeMillis() + 5000;
        for (Enumeration e = config.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Picks only keys of the form smpp.connector.NAME, one per connector: "smpp.connector"
            // is 14 characters, so for smpp.connector.smsc1 the last dot is at 14, while for
            // smpp.connector.smsc1.masks it is at 20 and the key is skipped.
            if (key.startsWith("smpp.connector.") && key.lastIndexOf('.') == "smpp.connector".length()) {
                Connector con = app.multiplexor.lookupConnectorByName(key.substring("smpp.connector.".length()));
                while (!con.isConnected()) {
                    assertTrue(System.currentTimeMillis() < deadline, con.getName() + " not connected");
                    Thread.sleep(10);
                }
            }
        }
        // Drops the connect events of this start, so a later poll on app.connected only succeeds
        // on a new connect, as the reconnect tests need.
        app.connected.clear();
    }

    String line(String fragment) {
        // Null means the stub logged no line with the fragment within five seconds; the assertion
        // turns that into a failure that names the fragment.
        String line = stub.awaitLine(fragment, 5000);
        assertNotNull(line, "the SMSC printed no line with " + fragment);
        return line;
    }

    static void assertHas(String line, String... parts) {
        assertNotNull(line, "no line");
        for (int i = 0; i < parts.length; i++) {
            assertTrue(line.indexOf(parts[i]) >= 0, line + "\n  lacks: " + parts[i]);
        }
    }

    static void assertLacks(String line, String part) {
        assertTrue(line.indexOf(part) < 0, line + "\n  has: " + part);
    }

    Message send(String dest, String text) throws SMPPException {
        Message msg = TestApplication.message(dest, text);
        app.multiplexor.sendMessage(msg);
        return msg;
    }

    String messageIdOf(String respLine) {
        // Takes everything after message_id= to the end of the line, so it expects message_id to
        // be the last field the stub prints on a response line.
        return respLine.substring(respLine.indexOf("message_id=") + "message_id=".length());
    }

    // ------------------------------------------------------------ connect

    @Test
    void connectorBindsAndTellsTheConnectedListener() throws Exception {
        app = new TestApplication();
        // app.connect starts the application and must return only once smsc1 is connected, since
        // the assertions below check the state at once.
        app.connect(config(IMPL));
        Connector con = app.multiplexor.lookupConnectorByName("smsc1");
        assertTrue(con.isConnected());
        assertTrue(con.getConnectorThread().isAlive());
        assertHas(line("RECV bind_transceiver"), "system_id=smsc1 password=secret system_type=SME version=0x34 range=1.1.7900");
        assertHas(line("SENT bind_transceiver_resp"), "status=0");
    }

    @Test
    void wrongPasswordKeepsTheConnectorUnconnectedAndRetrying() throws Exception {
        Properties config = config(IMPL);
        config.setProperty("smpp.connector.smsc1.password", "wrong");
        app = new TestApplication();
        // start rather than the connect helper, which would fail after five seconds because the
        // bind never succeeds.
        app.start(config);
        // Two refused binds in a row show that the connector tries again after the first refusal.
        assertHas(line("SENT bind_transceiver_resp"), "status=14");
        assertHas(line("SENT bind_transceiver_resp"), "status=14");
        assertFalse(app.multiplexor.lookupConnectorByName("smsc1").isConnected());
        // The connected listener must never have heard of smsc1.
        assertTrue(app.connected.isEmpty());
    }

    // ------------------------------------------------------------ send

    @Test
    void sendGoesByTheMasksWithTheOptionalFieldsAndTheResponseComesBack() throws Exception {
        connect(config(IMPL));
        Message msg = TestApplication.message("+79001234567", "Hello");
        // Every optional field set here must show up on the stub's line as tag=value in hex, for
        // example user message reference 7 as 0x0204=0007 and destination port 0x0b84 as
        // 0x020b=0b84.
        msg.setUssdServiceOp(Message.USSD_OP_SS_REQUEST_REQ);
        msg.setUserMessageReference(7);
        msg.setSourcePort((short) 0x1234);
        msg.setDestinationPort((short) 0x0b84);
        msg.setSarMsgRefNum((short) 0x0102);
        msg.setSarTotalSegments((short) 3);
        msg.setSarSegmentSeqnum((short) 1);
        msg.setItsSessionInfo(0x0a01);
        msg.setDialogDirective(PORTAL_TLVs.BACK_T0_STATMENU);
        msg.setLifeChargingId(LifeComUA_TLVs.CHARGE_NO);
        msg.setImsi("250011234567890");
        msg.setMscAddress("79000000001");
        msg.setSdpResponseType(SDP_TLVs.USSD_RESPONSE);
        msg.setDeliverRoute("ROUTE1");
        app.multiplexor.sendMessage(msg);

        assertHas(line("RECV submit_sm"),
            "sys=smsc1 src=1.1.79000000000 dst=1.1.79001234567 service_type=USSD ",
            " 0x0501=02", " 0x0204=0007", " 0x020a=1234", " 0x020b=0b84", " 0x020c=0102",
            " 0x020e=03", " 0x020f=01", " 0x1383=0a01", " 0x4910=02", " 0x2010=01",
            " 0x4102=\"250011234567890\"", " 0x4103=\"79000000001\"", " 0x3e80=02",
            " 0x1402=\"ROUTE1\"", " text=Hello");
        // The id the stub handed out must come back in the SubmitResponse, which is matched to the
        // message by its sequence number.
        String id = messageIdOf(line("SENT submit_sm_resp"));
        SubmitResponse resp = assertInstanceOf(SubmitResponse.class, app.response());
        assertEquals(msg.getSequenceNumber(), resp.getSequenceNumber());
        assertEquals(id, resp.getMessageId());
        assertEquals("smsc1", resp.getConnectionName());
        assertEquals(0, resp.getStatus());
        assertEquals(0, resp.getStatusClass());
    }

    @Test
    void sendGoesToTheConnectorOfTheMaskOrOfTheNameAndNowhereElse() throws Exception {
        // smsc1 serves +7900??????? and smsc2 serves +7911???????.
        connect(add(config(IMPL), "smsc2", IMPL, "+7911???????"));
        send("+79111234567", "by mask");
        assertHas(line("RECV submit_sm"), "sys=smsc2", "text=by mask");
        assertEquals("smsc2", ((AbstractPDU) app.response()).getConnectionName());

        // A connector name overrides the masks: this +7900 destination would go to smsc1 by mask
        // but goes to smsc2.
        app.multiplexor.sendMessage(TestApplication.message("+79001234567", "by name"), "smsc2");
        assertHas(line("RECV submit_sm"), "sys=smsc2", "dst=1.1.79001234567", "text=by name");
        assertEquals("smsc2", ((AbstractPDU) app.response()).getConnectionName());

        // smsc9 names no connector, so the masks decide and +7911 picks smsc2.
        app.multiplexor.sendMessage(TestApplication.message("+79111234567", "no such name"), "smsc9");
        assertHas(line("RECV submit_sm"), "sys=smsc2", "text=no such name");

        // +7922 matches no mask, so sendMessage throws at once with error code 34 instead of
        // sending.
        SMPPUserException e = assertThrows(SMPPUserException.class, () -> send("+79221234567", "nowhere"));
        assertEquals(34, e.getErrorCode());
    }

    @Test
    void sendMessageSyncReturnsOnTheResponseAndThrowsItsErrorStatus() throws Exception {
        connect(config(IMPL));
        Message ok = TestApplication.message("+79001234567", "sync");
        // Blocks until the response comes or 5000 ms pass, and stores the response status in the
        // message.
        app.multiplexor.sendMessageSync(ok, 5000);
        assertEquals(0, ok.getStatus());
        assertHas(line("SENT submit_sm_resp"), "status=0");

        // The stub answers a destination with letters in it with an error status, which
        // sendMessageSync throws as error code 11.
        final Message bad = TestApplication.message("+7900abcdefg", "not a number");
        SMPPUserException e = assertThrows(SMPPUserException.class,
            () -> app.multiplexor.sendMessageSync(bad, 5000));
        assertEquals(11, e.getErrorCode());
        // Responses that sendMessageSync waits for go to the waiting caller and not to the
        // ResponseListener.
        assertTrue(app.responses.isEmpty(), "a response waited for reached the ResponseListener");
    }

    /** Status class: 0 success, 1 a code of tempErrorCodes, 2 any other error; sync or not. */
    @Test
    void statusClassFollowsTheTempErrorCodes() throws Exception {
        Properties config = add(config(IMPL), "smsc2", IMPL, "+7911???????");
        // Only smsc1 counts codes 8 and 11 as temporary, so the same code 11 response is class 1
        // on smsc1 and class 2 on smsc2, which lists none.
        config.setProperty("smpp.connector.smsc1.tempErrorCodes", "8, 11");
        connect(config);
        send("+7900abcdefg", "temporary");
        assertEquals(1, app.response().getStatusClass());
        send("+7911abcdefg", "permanent");
        assertEquals(2, app.response().getStatusClass());

        final Message sync = TestApplication.message("+7900abcdefg", "temporary");
        assertThrows(SMPPUserException.class, () -> app.multiplexor.sendMessageSync(sync, 5000));
        // The class is set on the message even though sendMessageSync throws.
        assertEquals(1, sync.getStatusClass());
    }

    @Test
    void dataSmGoesOutAsDataSmAndComesInAsType0x103() throws Exception {
        connect(config(IMPL));
        Message msg = TestApplication.message("+79001234567", "Hi data");
        // Type 0x103 makes the connector send data_sm instead of submit_sm.
        msg.setType(0x103);
        app.multiplexor.sendMessage(msg);
        assertHas(line("RECV data_sm"), "src=1.1.79000000000 dst=1.1.79001234567", " 0x0424=", " text=Hi data");
        String id = messageIdOf(line("SENT data_sm_resp"));
        DataResponse resp = assertInstanceOf(DataResponse.class, app.response());
        assertEquals(id, resp.getMessageId());
        assertEquals(0, resp.getStatus());

        // A data_sm from the SMSC comes to the application as a message of type 0x103 and is
        // answered with a data_sm_resp.
        stub.data("+79001234567", "1234", "hi back");
        Message in = app.message();
        assertEquals(0x103, in.getType());
        assertEquals("hi back", in.getMessageString());
        assertHas(line("RECV data_sm_resp"), "status=0");
    }

    // ------------------------------------------------------------ receive

    @Test
    void receivedMessageIsAnsweredWithItsStatusAndAForeignSourceIsRefused() throws Exception {
        Properties config = config(IMPL);
        // Status the connector answers with when the source of an incoming message is outside its
        // masks.
        config.setProperty("smpp.connector.smsc1.messageRejectedByMaskErrorCode", "69");
        connect(config);
        // The status TestApplication's message listener returns, which the connector puts into the
        // deliver_sm_resp.
        app.responseStatus = 20;
        stub.deliver("+79001234567", "1234", "hi");
        Message msg = app.message();
        assertEquals("smsc1", msg.getConnectionName());
        assertEquals("+79001234567", msg.getSourceAddress());
        assertEquals("1234", msg.getDestinationAddress());
        assertEquals("hi", msg.getMessageString());
        assertHas(line("RECV deliver_sm_resp"), "status=20");

        // +7911 is outside smsc1's +7900 mask: the SMSC gets status 69 and the application gets
        // nothing.
        stub.deliver("+79111234567", "1234", "not ours");
        assertHas(line("RECV deliver_sm_resp"), "status=69");
        assertTrue(app.messages.isEmpty(), "a message from outside the masks reached the application");
    }

    @Test
    void receiptArrivesWithTheMessageIdOfTheSubmitResponse() throws Exception {
        connect(config(IMPL));
        Message msg = TestApplication.message("+79001234567", "with receipt");
        // The stub answers a receipt request with a receipt that carries the message_id of its
        // submit_sm_resp.
        msg.setReceiptRequested(Message.RCPT_MC_FINAL_ALL);
        app.multiplexor.sendMessage(msg);
        SubmitResponse resp = assertInstanceOf(SubmitResponse.class, app.response());
        Message receipt = app.message();
        assertTrue(receipt.isReceipt());
        assertEquals(resp.getMessageId(), receipt.getReceiptedMessageId());
        assertEquals(Message.MSG_STATE_DELIVERED, receipt.getMessageState());
    }

    // ------------------------------------------------------------ keep-alive, reconnect, shutdown

    @Test
    void idleConnectorSendsEnquireLink() throws Exception {
        Properties config = config(IMPL);
        // A short inactivity timeout makes the idle connector send enquire_link within the five
        // seconds line waits.
        config.setProperty("inactivity.timeout", "300");
        connect(config);
        assertHas(line("RECV enquire_link seq"), "sys=smsc1");
        assertTrue(app.multiplexor.lookupConnectorByName("smsc1").isConnected());
    }

    @Test
    void connectorReconnectsAfterTheSmscDropsIt() throws Exception {
        connect(config(IMPL));
        // Removes the first bind from the log, so the bind awaited below can only be the one made
        // after the drop.
        stub.clearLines();
        stub.drop();
        assertHas(line("RECV bind_transceiver"), "system_id=smsc1");
        // connect cleared app.connected, so an entry here means the connector connected again.
        assertNotNull(app.connected.poll(5, TimeUnit.SECONDS), "not connected again");
    }

    @Test
    void afterADropTheNextAttemptGoesToTheSecondSmsc() throws Exception {
        stub2 = new StubSmsc(0, ACCOUNTS);
        stub2.start();
        Properties config = config(IMPL);
        // host1 and port1 give smsc1 a second address, that of stub2.
        config.setProperty("smpp.connector.smsc1.host1", "localhost");
        config.setProperty("smpp.connector.smsc1.port1", String.valueOf(stub2.getPort()));
        connect(config);
        // Consumes the first bind, which went to the first stub.
        line("RECV bind_transceiver");
        stub.drop();
        // The bind after the drop must reach stub2, not stub.
        assertHas(stub2.awaitLine("RECV bind_transceiver", 5000), "system_id=smsc1");
        assertNotNull(app.connected.poll(5, TimeUnit.SECONDS), "not connected to the second SMSC");
    }

    @Test
    void shutdownUnbindsEveryConnectorAndStopsItsThread() throws Exception {
        // smsc2 uses the SMPP 3.3 class, which binds a receiver and a transmitter session, so
        // three unbinds are expected.
        connect(add(config(IMPL), "smsc2", "ru.selrovan.smpp.Smpp33ConnectorImpl", "+7911???????"));
        // Set before stop so the teardown does not stop the multiplexor a second time.
        stopped = true;
        app.stop();
        StringBuffer unbinds = new StringBuffer();
        for (int i = 0; i < 3; i++) { // smsc1, and smsc2's receiver and transmitter
            unbinds.append(line("RECV unbind seq")).append('\n');
        }
        // The newline after each name ends the fragment at the end of its line, so sys=smsc1
        // cannot match the start of a longer name.
        assertHas(unbinds.toString(), "sys=smsc1\n", "sys=smsc2\n");
        String[] names = { "smsc1", "smsc2" };
        for (int i = 0; i < names.length; i++) {
            Connector con = app.multiplexor.lookupConnectorByName(names[i]);
            // Waits up to two seconds for the thread to end before checking it.
            con.getConnectorThread().join(2000);
            assertFalse(con.getConnectorThread().isAlive(), names[i] + " thread alive");
            assertFalse(con.isConnected(), names[i] + " connected");
        }
    }

    // ------------------------------------------------------------ the connector classes

    @Test
    void smpp33BindsReceiverAndTransmitterAndTheReceiptComesOnTheReceiver() throws Exception {
        connect(config("ru.selrovan.smpp.Smpp33ConnectorImpl"));
        // The 3.3 class binds as receiver and as transmitter, each with interface version 0x33.
        assertHas(line("RECV bind_receiver"), "system_id=smsc1", "version=0x33");
        assertHas(line("RECV bind_transmitter"), "system_id=smsc1", "version=0x33");
        Message msg = TestApplication.message("+79001234567", "on 3.3");
        msg.setReceiptRequested(Message.RCPT_MC_FINAL_ALL);
        app.multiplexor.sendMessage(msg);
        assertHas(line("RECV submit_sm"), "text=on 3.3");
        SubmitResponse resp = assertInstanceOf(SubmitResponse.class, app.response());
        // The receipt comes on the receiver session while the submit went on the transmitter, and
        // both must link up through the message id.
        Message receipt = app.message();
        assertTrue(receipt.isReceipt());
        assertEquals(resp.getMessageId(), receipt.getReceiptedMessageId());
    }

    /** An SMPP 3.3 SMSC may send enquire_link on the transmitter session: it is answered there. */
    @Test
    void smpp33AnswersEnquireLinkOnTheSessionItCameIn() throws Exception {
        // A bare server socket instead of the stub, so the test decides which session the
        // enquire_link comes in on.
        ServerSocket smsc = new ServerSocket(0);
        app = new TestApplication();
        app.start(TestApplication.connector("ru.selrovan.smpp.Smpp33ConnectorImpl", smsc.getLocalPort()));
        Socket[] sockets = new Socket[2];
        for (int i = 0; i < 2; i++) { // the receiver binds, then the transmitter
            sockets[i] = smsc.accept();
            sockets[i].setSoTimeout(5000);
            int[] bind = readPdu(sockets[i]);
            // A response's command_id is the request's with the high bit set, for example
            // 0x00000002 becomes 0x80000002; the sequence number is echoed, and the single zero
            // octet is the terminator of an empty system_id.
            writePdu(sockets[i], 0x80000000 | bind[0], bind[1], 1); // empty system_id
        }
        assertTrue(app.multiplexor.lookupConnectorByName("smsc1").isConnected()); // waits for connect() to end
        // enquire_link (0x15) goes on the transmitter socket, and the answer must come on that
        // same socket with 0x80000015 and sequence number 7777.
        writePdu(sockets[1], 0x15, 7777, 0);
        assertArrayEquals(new int[] { 0x80000015, 7777 }, readPdu(sockets[1]));
        for (int i = 0; i < 2; i++) {
            sockets[i].close();
        }
        smsc.close();
    }

    /** command_id and sequence_number of the next PDU. */
    static int[] readPdu(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // command_length counts the whole PDU, including its 16 header octets.
        int length = in.readInt();
        int[] pdu = { in.readInt(), in.readInt(), in.readInt() };
        // Skips the body, so the next readPdu starts at the next header.
        in.skipBytes(length - 16);
        // Returns command_id and sequence_number; command_status is read but dropped.
        return new int[] { pdu[0], pdu[2] };
    }

    /**
     * Writes a PDU with command_status 0 and a body of zeroOctets zero octets, with command_length
     * 16 + zeroOctets.
     */
    static void writePdu(Socket socket, int cmd, int seq, int zeroOctets) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(16 + zeroOctets);
        out.writeInt(cmd);
        out.writeInt(0);
        out.writeInt(seq);
        out.write(new byte[zeroOctets]);
        out.flush();
    }

    /** ussd_service_op 0x02 goes as its_session_info 0; Bercut sends the text in Cp1251, BercutBe as it is. */
    @Test
    void bercutConnectorsSendUssdOpAsSessionInfo() throws Exception {
        // smsc1 uses the Bercut class and smsc2 the BercutBe class, which serves +7911.
        connect(add(config("ru.selrovan.smpp.BercutConnectorImpl"), "smsc2",
            "ru.selrovan.smpp.BercutBeConnectorImpl", "+7911???????"));
        // Non-Latin text, so the two classes' encodings give different lines.
        String text = "\u041f\u0440\u0438\u0432\u0435\u0442";
        String[] dests = { "+79001234567", "+79111234567" };
        String[] lines = new String[2];
        for (int i = 0; i < 2; i++) {
            Message msg = TestApplication.message(dests[i], text);
            msg.setUssdServiceOp(Message.USSD_OP_SS_REQUEST_REQ);
            app.multiplexor.sendMessage(msg);
            lines[i] = line("RECV submit_sm");
            // Both classes send the USSD operation as tag 0x1383 with value 0000 and leave out tag
            // 0x0501.
            assertHas(lines[i], " 0x1383=0000");
            assertLacks(lines[i], " 0x0501=");
        }
        // smsc1 sends data coding 0x04 and the stub prints its octets in hex, while smsc2 sends
        // 0x08 and the stub prints the text itself.
        assertHas(lines[0], "sys=smsc1", "dcs=0x04", "text=cff0e8e2e5f2");
        assertHas(lines[1], "sys=smsc2", "dcs=0x08", "text=" + text);
    }

    @Test
    void backCellConnectorsSendFromTheDefaultAddressAndMarRewritesTheAddresses() throws Exception {
        Properties config = add(config("ru.selrovan.smpp.BackCellConnectorImpl"), "smsc2",
            "ru.selrovan.smpp.BackCell33ConnectorImpl", "+7911???????");
        // smsc1 uses BackCell, smsc2 BackCell33 (+7911) and smsc3 MAR (+7922).
        connect(add(config, "smsc3", "ru.selrovan.smpp.MARConnectorImpl", "+7922???????"));
        String[] dests = { "+79001234567", "+79111234567" };
        for (int i = 0; i < 2; i++) {
            Message msg = TestApplication.message(dests[i], "back");
            // Both BackCell classes replace this source with the default address 1.1.79000000000.
            msg.setSourceAddress(".5.0.INFO");
            app.multiplexor.sendMessage(msg);
            assertHas(line("RECV submit_sm"), "sys=smsc" + (i + 1) + " src=1.1.79000000000 ");
        }
        // A destination without a plus: the MAR line shows the source with ton 0 and the
        // destination with ton 1.
        send("79221234567", "mar");
        assertHas(line("RECV submit_sm"), "sys=smsc3 src=0.1.79000000000 dst=1.1.79221234567 ");
    }

    @Test
    void appletConnectorSendsDataCodingAndOctetsAsGiven() throws Exception {
        connect(config("ru.selrovan.smpp.AppletConnectorImpl"));
        Message binary = TestApplication.message("+79001234567", "");
        // Octets and data coding 0xf5 given by the caller go out unchanged, and the stub prints
        // them in hex.
        binary.setMessage(new byte[] { 0x00, 0x7f, (byte) 0xff }, 0xf5);
        app.multiplexor.sendMessage(binary);
        assertHas(line("RECV submit_sm"), " dcs=0xf5 ", " text=007fff");
        // Text given as a string goes out with data coding 0x03 on this class.
        send("+79001234567", "H\u00e9");
        assertHas(line("RECV submit_sm"), " dcs=0x03 ", " text=H\u00e9");
        assertEquals(0, app.response().getStatus());
    }

    @ParameterizedTest
    @ValueSource(strings = { "ru.selrovan.smpp.MegaPiterConnectorImpl", "ru.selrovan.smpp.BeePartnerConnectorImpl" })
    void plainConnectorsSendAndReceive(String cls) throws Exception {
        connect(config(cls));
        send("+79001234567", "out");
        assertHas(line("RECV submit_sm"), "text=out");
        assertEquals(0, app.response().getStatus());
        stub.deliver("+79001234567", "1234", "in");
        assertEquals("in", app.message().getMessageString());
        assertHas(line("RECV deliver_sm_resp"), "status=0");
    }

    // ------------------------------------------------------------ conversions on the way out

    @Test
    void textIsConvertedToWhatTheConnectorTakes() throws Exception {
        // smsc2 declares Latin-1 as its default alphabet, while smsc1 keeps the default settings.
        Properties config = add(config(IMPL), "smsc2", IMPL, "+7911???????");
        config.setProperty("smpp.connector.smsc2.defaultIsLatin1", "true");
        config.setProperty("smpp.connector.smsc2.latin1Supported", "true");
        connect(config);
        send("+79001234567", "Hello @\u00e9");
        // smsc1 sends dcs 0x00 and the stub prints the text as given.
        assertHas(line("RECV submit_sm"), "sys=smsc1", " dcs=0x00 ", " text=Hello @\u00e9");

        Message gsm = TestApplication.message("+79111234567", "");
        gsm.setMessage(GSM7CharSet.encode("a@$_"), Message.ENCODING_7BIT);
        app.multiplexor.sendMessage(gsm);
        // Latin-1 octets 61 40 24 5f, which the stand-in reads as GSM 7-bit (dcs 0)
        assertHas(line("RECV submit_sm"), "sys=smsc2", " dcs=0x00 ", " text=a\u00a1\u00a4\u00a7");

        // a UDH stays whole, length octet included, in front of the recoded text
        Message udh = TestApplication.message("+79001234567", "");
        // Six UDH octets, a length 5 followed by five more, then Latin-1 text; esm_class 0x40 says
        // the message starts with a UDH.
        udh.setMessage(new byte[] { 5, 0, 3, 0x2a, 2, 1, 'G', 'r', (byte) 0xfc, (byte) 0xdf, 'e' }, Message.ENCODING_LATIN1);
        udh.setEsmClass((byte) 0x40);
        app.multiplexor.sendMessage(udh);
        assertHas(line("RECV submit_sm"), "sys=smsc1", " esm=0x40 ", " dcs=0x00 ", " udh=0500032a0201 text=Gr\u00fc\u00dfe");

        StringBuffer longText = new StringBuffer();
        // Appends 10 characters at a time until 300, more than the 254 octets short_message can
        // hold; the line shows the text in TLV 0x0424 as well.
        while (longText.length() < 300) {
            longText.append("long text ");
        }
        send("+79001234567", longText.toString());
        assertHas(line("RECV submit_sm"), " 0x0424=\"" + longText + "\"", " text=" + longText);
    }

    @Test
    void sibincoTlvsGoOnlyWhereNotCutAndTheChargeMappingReplacesTheSource() throws Exception {
        Properties config = add(config(IMPL), "smsc2", IMPL, "+7911???????");
        // The mapping file is loaded by name and, as lines[1] shows, gives source 79009999999 to
        // this destination's CONTENT messages on smsc1.
        config.setProperty("smpp.connector.smsc1.charge.mapping", "MultiplexorTest-charge.properties");
        // smsc2 keeps the TLVs 0x4901 to 0x4905, which smsc1 cuts by default.
        config.setProperty("smpp.connector.smsc2.cutSibincoExtraTLVs", "false");
        connect(config);
        // smsc2 with CONTENT, then smsc1 with CONTENT and smsc1 with OTHER.
        String[] dests = { "+79111234567", "+79001234567", "+79001234567" };
        String[] types = { "CONTENT", "CONTENT", "OTHER" };
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
            Message msg = TestApplication.message(dests[i], "paid");
            msg.setChargingType(CBB_TLVs.CHARGE_YES);
            msg.setMessageTransportType(CBB_TLVs.TT_SMS);
            msg.setMessageContentType(types[i]);
            msg.setExpectedMessageTransportType(CBB_TLVs.TT_USSD);
            msg.setExpectedMessageContentType("TEXT");
            app.multiplexor.sendMessage(msg);
            lines[i] = line("RECV submit_sm");
        }
        assertHas(lines[0], "sys=smsc2 src=1.1.79000000000 ", " 0x4901=01", " 0x4902=02",
            " 0x4903=\"CONTENT\"", " 0x4904=01", " 0x4905=\"TEXT\"");
        // smsc1 with CONTENT: the mapping replaces the source and no 0x490x TLV goes out.
        assertHas(lines[1], "sys=smsc1 src=1.1.79009999999 ");
        assertLacks(lines[1], " 0x490");
        // smsc1 with OTHER: the mapping does not apply and the source stays.
        assertHas(lines[2], "sys=smsc1 src=1.1.79000000000 ");
    }

    @Test
    void inKorRouteComesFromTheMappingUnlessTheMessageHasOne() throws Exception {
        connect(config(IMPL));
        // The mapping in effect gives route ROUTE7 to +79005551234.
        send("+79005551234", "mapped");
        assertHas(line("RECV submit_sm"), " 0x1402=\"ROUTE7\"");
        Message own = TestApplication.message("+79005551234", "own route");
        own.setDeliverRoute("OWN");
        app.multiplexor.sendMessage(own);
        // A route set on the message wins over the mapping.
        assertHas(line("RECV submit_sm"), " 0x1402=\"OWN\" ");
        send("+79001234567", "unmapped");
        // No mapping for this destination, so no 0x1402 TLV is sent.
        assertLacks(line("RECV submit_sm"), " 0x1402=");
    }

    @Test
    void cutTonNpiTrIdMovesThePrefixAndTheTransactionIdIntoTheAddresses() throws Exception {
        Properties config = config(IMPL);
        config.setProperty("smpp.connector.smsc1.cutTonNpiTrID", "true");
        connect(config);
        Message info = TestApplication.message("+79001234567", "info");
        // The prefix .5.0. becomes ton 5 and npi 0, and the transaction id is appended to the
        // source after '#'.
        info.setAddressPrefix(".5.0.");
        info.setSourceAddress("INFO");
        info.setTransactionId("77");
        info.setTransactionIdPlace(Message.TRID_IN_SOURCE_ADDRESS);
        app.multiplexor.sendMessage(info);
        assertHas(line("RECV submit_sm"), " src=5.0.INFO#77 dst=1.1.79001234567 ");

        Message number = TestApplication.message("+79001234567", "number");
        number.setAddressPrefix(".1.1.");
        number.setSourceAddress("79000000000");
        number.setTransactionId("78");
        number.setTransactionIdPlace(Message.TRID_IN_DEST_ADDRESS);
        app.multiplexor.sendMessage(number);
        // TRID_IN_DEST_ADDRESS puts #78 after the destination instead.
        assertHas(line("RECV submit_sm"), " src=1.1.79000000000 dst=1.1.79001234567#78 ");
    }
}
