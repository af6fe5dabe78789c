// A stand-in for an SMSC, written for the tests and tries of this project.
// It is NOT a real SMSC: it speaks just enough SMPP (plus the WTS extension)
// to bind, accept submit_sm/data_sm, send receipts and mobile originated
// messages, and it prints one line for every PDU it receives and sends.
//
// Run:  java stubs/smsc/StubSmsc.java PORT SYSTEM_ID:PASSWORD [SYSTEM_ID:PASSWORD...]
// Console commands (stdin): deliver SRC DST TEXT... | data SRC DST TEXT... | wts USER_ID SERVICE | drop
// Console texts go as Latin-1 (data_coding 3), or as UCS-2 (data_coding 8) when Latin-1 can't carry them.
// Addresses: +79001234567 (ton 1 npi 1), .5.0.INFO (ton 5 npi 0), 79001234567 (ton 0 npi 1).
package smsc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs a minimal SMPP server. An accept thread starts one reader thread for each TCP connection.
 * Each reader decodes PDUs and answers binds, submit_sm/data_sm, enquire_link, unbind and the WTS
 * request/ack. Console commands push deliver_sm, data_sm and WTS requests to bound sessions.
 * Received and sent PDUs are printed and queued, so tests can wait for them with awaitLine. Unlike
 * an SMSC, it stores and routes nothing: a submitted message is only acknowledged and, when a
 * receipt is asked for, answered at once with a DELIVRD receipt.
 */
public class StubSmsc {

    public static final int RESP = 0x80000000;
    public static final int GENERIC_NACK = 0x80000000;
    public static final int BIND_RECEIVER = 0x00000001;
    public static final int BIND_TRANSMITTER = 0x00000002;
    public static final int SUBMIT_SM = 0x00000004;
    public static final int DELIVER_SM = 0x00000005;
    public static final int UNBIND = 0x00000006;
    public static final int BIND_TRANSCEIVER = 0x00000009;
    public static final int ENQUIRE_LINK = 0x00000015;
    public static final int DATA_SM = 0x00000103;
    public static final int WTS_REQUEST = 0x00010201;
    public static final int WTS_ACK = 0x80010201;

    public static final int ESME_RINVCMDLEN = 0x02;
    public static final int ESME_RINVCMDID = 0x03;
    public static final int ESME_RINVDSTADR = 0x0B;
    public static final int ESME_RINVPASWD = 0x0E;
    public static final int ESME_RINVSYSID = 0x0F;

    static final int TAG_RECEIPTED_MESSAGE_ID = 0x001E;
    static final int TAG_MESSAGE_PAYLOAD = 0x0424;
    static final int TAG_MESSAGE_STATE = 0x0427;
    static final int TAG_WTS_REF = 0x160b;
    static final int TAG_WTS_USER_DATA = 0x160c;
    static final int TAG_WTS_USER_ID = 0x1601;
    static final int TAG_WTS_SERVICE = 0x1602;
    static final int WTS_SR_COMMAND = 0x00000001;
    static final int WTS_SR_AACK = 0x80000001;
    static final int WTS_FIXED_BODY = 22; // octets before the two WTS TLVs (so apdu_start 0x16 = 16 + 22 - 16)

    // GSM 03.38 default alphabet: basic table (index = septet) and escape table (after 0x1B).
    static final String GSM_BASIC =
        "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
        + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
        + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
        + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
        + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    static final int[] GSM_ESC_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };
    static final String GSM_ESC_CHARS = "\f^{}\\[~]|\u20ac";

    private final int requestedPort;
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final List<Conn> conns = new ArrayList<Conn>();
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private ServerSocket server;
    private volatile boolean stopped;
    private int seqCounter, messageIdCounter, refCounter, connCounter;

    public StubSmsc(int port, String[] accounts) {
        this.requestedPort = port;
        for (int i = 0; i < accounts.length; i++) {
            int c = accounts[i].indexOf(':');
            if (c < 0) {
                this.accounts.put(accounts[i], "");
            } else {
                this.accounts.put(accounts[i].substring(0, c), accounts[i].substring(c + 1));
            }
        }
    }

    // ------------------------------------------------------------------ lifecycle

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(requestedPort));
        log("INFO listening on port " + server.getLocalPort());
        daemon("StubSmsc-accept", new Runnable() {
            public void run() {
                acceptLoop();
            }
        });
    }

    public int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        closeQuietly(server);
        Conn[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].close();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                final Conn c = new Conn(server.accept());
                synchronized (conns) {
                    conns.add(c);
                }
                log("INFO connection " + c.id + " from " + c.socket.getRemoteSocketAddress());
                daemon("StubSmsc-conn-" + c.id, new Runnable() {
                    public void run() {
                        c.readLoop();
                    }
                });
            } catch (IOException e) {
                if (!stopped) {
                    log("INFO accept failed: " + e);
                }
                return;
            }
        }
    }

    private Conn[] connections() {
        synchronized (conns) {
            return conns.toArray(new Conn[conns.size()]);
        }
    }

    private synchronized int nextSeq() { return ++seqCounter; }
    private synchronized int nextMessageId() { return ++messageIdCounter; }
    private synchronized String nextRef() { return "R" + (++refCounter); }
    private synchronized int nextConnId() { return ++connCounter; }

    // ------------------------------------------------------------------ printed lines

    private void log(String line) {
        synchronized (lines) {
            System.out.println(line);
            System.out.flush();
            lines.add(line);
        }
    }

    /** Waits for a printed line containing fragment (lines without it are discarded); null on timeout. */
    public String awaitLine(String fragment, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            String line;
            try {
                line = lines.poll(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (line == null || line.indexOf(fragment) >= 0) {
                return line;
            }
        }
    }

    public void clearLines() {
        lines.clear();
    }

    // ------------------------------------------------------------------ console commands

    /** Runs one console line: deliver SRC DST TEXT | data SRC DST TEXT | wts USER_ID SERVICE | drop. */
    public void command(String line) {
        line = line.trim();
        if (line.length() == 0) {
            return;
        }
        String[] w = line.split("\\s+", 4);
        String cmd = w[0].toLowerCase();
        if (cmd.equals("deliver") && w.length >= 3) {
            deliver(w[1], w[2], w.length > 3 ? w[3] : "");
        } else if (cmd.equals("data") && w.length >= 3) {
            data(w[1], w[2], w.length > 3 ? w[3] : "");
        } else if (cmd.equals("wts") && w.length >= 3) {
            wts(w[1], w.length > 3 ? w[2] + " " + w[3] : w[2]);
        } else if (cmd.equals("drop")) {
            drop();
        } else {
            log("INFO unknown command: " + line
                + " (use: deliver SRC DST TEXT | data SRC DST TEXT | wts USER_ID SERVICE | drop)");
        }
    }

    /** data_coding of a console text: 3 (Latin-1) if Latin-1 can carry it, else 8 (UCS-2). */
    static int dcsOf(String text) {
        return StandardCharsets.ISO_8859_1.newEncoder().canEncode(text) ? 3 : 8;
    }

    static byte[] encode(String text) {
        return text.getBytes(dcsOf(text) == 3 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE);
    }

    /** Sends a mobile originated deliver_sm (Latin-1 or UCS-2 text) to every bound receiver/transceiver. */
    public void deliver(String source, String dest, String text) {
        byte[] bytes = encode(text);
        Builder b = new Builder().cstr("");
        address(b, source);
        address(b, dest);
        b.u8(0).u8(0).u8(0).cstr("").cstr("").u8(0).u8(0).u8(dcsOf(text)).u8(0);
        if (bytes.length <= 254) {
            b.u8(bytes.length).bytes(bytes);
        } else {
            b.u8(0).tlv(TAG_MESSAGE_PAYLOAD, bytes);
        }
        sendToReceivers(DELIVER_SM, b.toByteArray());
    }

    /** Sends a data_sm (Latin-1 or UCS-2 text in message_payload) to every bound receiver/transceiver. */
    public void data(String source, String dest, String text) {
        Builder b = new Builder().cstr("");
        address(b, source);
        address(b, dest);
        b.u8(0).u8(0).u8(dcsOf(text)).tlv(TAG_MESSAGE_PAYLOAD, encode(text));
        sendToReceivers(DATA_SM, b.toByteArray());
    }

    private void sendToReceivers(int cmd, byte[] body) {
        Conn[] all = connections();
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].canReceive()) {
                all[i].send(cmd, 0, nextSeq(), body, describeMessage(parseMessage(cmd, body)));
                n++;
            }
        }
        if (n == 0) {
            log("INFO no bound receiver/transceiver session for " + name(cmd));
        }
    }

    /** Sends a WTS SR_COMMAND to every bound transceiver (or, if there is none, to every bound session). */
    public void wts(String userId, String service) {
        Conn[] all = connections();
        List<Conn> targets = new ArrayList<Conn>();
        for (int pass = 0; pass < 2 && targets.isEmpty(); pass++) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].systemId != null && (pass == 1 || all[i].bindType == BIND_TRANSCEIVER)) {
                    targets.add(all[i]);
                }
            }
        }
        if (targets.isEmpty()) {
            log("INFO no bound session for wts_request");
        }
        for (int i = 0; i < targets.size(); i++) {
            byte[] uid = userId.getBytes(StandardCharsets.ISO_8859_1);
            byte[] v = new byte[uid.length + 1];
            v[0] = 1; // user-id type
            System.arraycopy(uid, 0, v, 1, uid.length);
            byte[] userData = new Builder().tlv(TAG_WTS_USER_ID, v)
                .tlv(TAG_WTS_SERVICE, new Builder().cstr(service).toByteArray()).toByteArray();
            Builder b = new Builder();
            // rfu0, protocol_version 1, rfu1, packet_type 2, packet_version 1, rfu2, ssn 4, op, flags 1
            b.u32(0).u8(1).u8(0).u8(2).u8(1).u8(0).u8(4).u32(WTS_SR_COMMAND).u32(1);
            b.u16(0x16).u16(userData.length).tlv(TAG_WTS_USER_DATA, userData);
            b.tlv(TAG_WTS_REF, nextRef().getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = b.toByteArray();
            targets.get(i).send(WTS_REQUEST, 0, nextSeq(), body, describeWts(body));
        }
    }

    /** Closes every connection at once, without unbind. */
    public void drop() {
        Conn[] all = connections();
        log("INFO drop " + all.length + " connection(s)");
        for (int i = 0; i < all.length; i++) {
            all[i].close();
        }
    }

    // ------------------------------------------------------------------ one connection

    private class Conn {
        final int id = nextConnId();
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        volatile String systemId; // set once bound
        volatile int bindType;    // BIND_RECEIVER, BIND_TRANSMITTER or BIND_TRANSCEIVER
        volatile String range;
        private boolean closed;

        Conn(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        boolean canReceive() {
            return systemId != null && (bindType == BIND_RECEIVER || bindType == BIND_TRANSCEIVER);
        }

        String sys() {
            return systemId == null ? "" : " sys=" + systemId;
        }

        void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            closeQuietly(socket);
            synchronized (conns) {
                conns.remove(this);
            }
            log("INFO connection " + id + " closed" + sys());
        }

        void send(int cmd, int status, int seq, byte[] body, String details) {
            byte[] pdu = new Builder().u32(16 + body.length).u32(cmd).u32(status).u32(seq).bytes(body).toByteArray();
            boolean failed = false;
            synchronized (out) {
                try {
                    out.write(pdu);
                    out.flush();
                    log("SENT " + name(cmd) + " seq=" + seq + " status=" + (status & 0xFFFFFFFFL) + sys() + details);
                } catch (IOException e) {
                    log("INFO write of " + name(cmd) + " failed on connection " + id + ": " + e);
                    failed = true;
                }
            }
            if (failed) {
                close();
            }
        }

        void readLoop() {
            try {
                while (true) {
                    int len = in.readInt();
                    if (len < 16 || len > (1 << 20)) {
                        log("INFO bad command_length " + len + " on connection " + id + ", closing");
                        break;
                    }
                    byte[] rest = new byte[len - 4];
                    in.readFully(rest);
                    Parser h = new Parser(rest);
                    int cmd = h.u32(), status = h.u32(), seq = h.u32();
                    if (!handle(cmd, status, seq, h.bytes(rest.length - 12))) {
                        break;
                    }
                }
            } catch (IOException e) {
                // peer closed, reset, or dropped by us
            } catch (RuntimeException e) {
                log("INFO error on connection " + id + ": " + e);
            }
            close();
        }

        /** Handles one received PDU; returns false when the connection is to be closed. */
        boolean handle(int cmd, int status, int seq, byte[] body) {
            String head = "RECV " + name(cmd) + " seq=" + seq + " status=" + (status & 0xFFFFFFFFL);
            try {
                switch (cmd) {
                case BIND_RECEIVER:
                case BIND_TRANSMITTER:
                case BIND_TRANSCEIVER:
                    handleBind(head, cmd, seq, body);
                    return true;
                case SUBMIT_SM:
                case DATA_SM:
                    handleMessage(head, cmd, seq, body);
                    return true;
                case WTS_REQUEST:
                    log(head + sys() + describeWts(body));
                    byte[] ref = findTlv(new Parser(body).skip(WTS_FIXED_BODY).tlvs(), TAG_WTS_REF);
                    ref = ref == null ? new byte[0] : ref;
                    send(WTS_ACK, 0, seq, new Builder().tlv(TAG_WTS_REF, ref).toByteArray(), " ref=" + latin1(ref));
                    return true;
                case WTS_ACK:
                    byte[] r = findTlv(new Parser(body).tlvs(), TAG_WTS_REF);
                    log(head + sys() + " ref=" + (r == null ? "" : latin1(r)));
                    return true;
                case ENQUIRE_LINK:
                    log(head + sys());
                    send(ENQUIRE_LINK | RESP, 0, seq, new byte[0], "");
                    return true;
                case UNBIND:
                    log(head + sys());
                    send(UNBIND | RESP, 0, seq, new byte[0], "");
                    return false;
                case DELIVER_SM | RESP:
                case DATA_SM | RESP:
                    log(head + sys() + (body.length > 0 ? " message_id=" + new Parser(body).cstr() : ""));
                    return true;
                case GENERIC_NACK:
                case ENQUIRE_LINK | RESP:
                case UNBIND | RESP:
                    log(head + sys());
                    return true;
                default:
                    log(head + sys());
                    send(GENERIC_NACK, ESME_RINVCMDID, seq, new byte[0], "");
                    return true;
                }
            } catch (RuntimeException e) {
                log(head + sys() + " malformed: " + e.getMessage());
                send(GENERIC_NACK, ESME_RINVCMDLEN, seq, new byte[0], "");
                return true;
            }
        }

        /**
         * Accepts a bind in any session state, even on a session that is already bound, and
         * ignores interface_version and system_type. An SMSC following SMPP 3.4 refuses a second
         * bind on a bound session with ESME_RALYBND.
         */
        void handleBind(String head, int cmd, int seq, byte[] body) {
            Parser p = new Parser(body);
            String sid = p.cstr(), pwd = p.cstr(), type = p.cstr();
            int version = p.u8();
            String rangeText = p.u8() + "." + p.u8() + "." + p.cstr();
            log(head + " system_id=" + sid + " password=" + pwd + " system_type=" + type
                + " version=0x" + hex(version, 2) + " range=" + rangeText);
            int status = 0;
            if (!accounts.containsKey(sid)) {
                status = ESME_RINVSYSID;
            } else if (!accounts.get(sid).equals(pwd)) {
                status = ESME_RINVPASWD;
            } else {
                systemId = sid;
                bindType = cmd;
                range = rangeText;
            }
            // The resp carries the system_id body even when status is non-zero, whereas SMPP 3.4
            // returns no bind resp body on error.
            send(cmd | RESP, status, seq, new Builder().cstr("StubSmsc").toByteArray(), "");
        }

        /**
         * Has no bind-state check: submit_sm and data_sm are acknowledged on any connection, also
         * unbound or bound as receiver only, where SMPP 3.4 answers ESME_RINVBNDSTS. The accepted
         * message is never passed on to its destination.
         */
        void handleMessage(String head, int cmd, int seq, byte[] body) {
            Msg m = parseMessage(cmd, body);
            log(head + sys() + describeMessage(m));
            int status = 0;
            String messageId = "";
            // Only an empty destination, or a ton 1 destination that is not all digits, is
            // refused. Source address, data_coding and message length are not checked at all.
            if (m.dst.length() == 0 || (m.dstTon == 1 && !allDigits(m.dst))) {
                status = ESME_RINVDSTADR;
            } else {
                messageId = String.valueOf(nextMessageId());
            }
            // On error the resp still carries an empty message_id (one zero octet), while SMPP 3.4
            // sends no submit_sm_resp body when command_status is non-zero.
            send(cmd | RESP, status, seq, new Builder().cstr(messageId).toByteArray(), " message_id=" + messageId);
            // Any non-zero value in the two low registered_delivery bits gives an immediate
            // DELIVRD receipt. This includes value 2, which in SMPP asks for a receipt on failure
            // only, so an SMSC would send none after a successful delivery.
            if (status == 0 && (m.rd & 0x03) != 0) {
                sendReceipt(m, messageId);
            }
        }

        /** Delivery receipt to this session if it can receive, else to a receiver of the same system_id. */
        void sendReceipt(Msg m, String messageId) {
            Conn target = canReceive() ? this : null;
            Conn[] all = connections();
            for (int i = 0; i < all.length && target == null; i++) {
                if (all[i].canReceive() && all[i].systemId.equals(systemId)) {
                    target = all[i];
                }
            }
            if (target == null) {
                log("INFO no receiver session of sys=" + systemId + " for the receipt of id=" + messageId);
                return;
            }
            String date = new SimpleDateFormat("yyMMddHHmm").format(new Date());
            String text = m.text.length() > 20 ? m.text.substring(0, 20) : m.text;
            byte[] sm = gsmEncode("id:" + messageId + " sub:001 dlvr:001 submit date:" + date
                + " done date:" + date + " stat:DELIVRD err:000 text:" + text);
            Builder b = new Builder().cstr("");
            b.u8(m.dstTon).u8(m.dstNpi).cstr(m.dst).u8(m.srcTon).u8(m.srcNpi).cstr(m.src);
            b.u8(0x04).u8(0).u8(0).cstr("").cstr("").u8(0).u8(0).u8(0).u8(0);
            b.u8(Math.min(sm.length, 254)).bytes(sm, Math.min(sm.length, 254));
            b.tlv(TAG_RECEIPTED_MESSAGE_ID, new Builder().cstr(messageId).toByteArray());
            b.tlv(TAG_MESSAGE_STATE, new byte[] { 2 }); // DELIVERED
            byte[] body = b.toByteArray();
            target.send(DELIVER_SM, 0, nextSeq(), body,
                " receipt id=" + messageId + describeMessage(parseMessage(DELIVER_SM, body)));
        }
    }

    // ------------------------------------------------------------------ message decoding

    static class Tlv { int tag; byte[] value; }

    static class Msg {
        int cmd, srcTon, srcNpi, dstTon, dstNpi, esm, pid, rd, dcs;
        String serviceType, src, dst, udh, text;
        List<Tlv> tlvs;
    }

    /** Decodes the body of a submit_sm, deliver_sm or data_sm. */
    static Msg parseMessage(int cmd, byte[] body) {
        Parser p = new Parser(body);
        Msg m = new Msg();
        m.cmd = cmd;
        m.serviceType = p.cstr();
        m.srcTon = p.u8(); m.srcNpi = p.u8(); m.src = p.cstr();
        m.dstTon = p.u8(); m.dstNpi = p.u8(); m.dst = p.cstr();
        m.esm = p.u8();
        byte[] data = new byte[0];
        if (cmd == DATA_SM) {
            m.rd = p.u8();
            m.dcs = p.u8();
        } else {
            m.pid = p.u8();
            p.u8(); p.cstr(); p.cstr(); // priority_flag, schedule_delivery_time, validity_period
            m.rd = p.u8();
            p.u8();                     // replace_if_present_flag
            m.dcs = p.u8();
            p.u8();                     // sm_default_msg_id
            data = p.bytes(p.u8());
        }
        m.tlvs = p.tlvs();
        byte[] payload = findTlv(m.tlvs, TAG_MESSAGE_PAYLOAD);
        if (data.length == 0 && payload != null) {
            data = payload;
        }
        int off = 0;
        if ((m.esm & 0x40) != 0 && data.length > 0) {
            off = Math.min((data[0] & 0xFF) + 1, data.length);
            m.udh = hex(data, 0, off);
        }
        m.text = decodeText(m.dcs, data, off, data.length - off);
        return m;
    }

    static String describeMessage(Msg m) {
        StringBuffer sb = new StringBuffer();
        sb.append(" src=").append(m.srcTon).append('.').append(m.srcNpi).append('.').append(m.src);
        sb.append(" dst=").append(m.dstTon).append('.').append(m.dstNpi).append('.').append(m.dst);
        sb.append(" service_type=").append(m.serviceType).append(" esm=0x").append(hex(m.esm, 2));
        if (m.cmd != DATA_SM) {
            sb.append(" pid=").append(m.pid);
        }
        sb.append(" dcs=0x").append(hex(m.dcs, 2)).append(" rd=").append(m.rd);
        for (int i = 0; i < m.tlvs.size(); i++) {
            Tlv t = m.tlvs.get(i);
            sb.append(" 0x").append(hex(t.tag, 4)).append('=').append(tlvValue(t.value));
        }
        if (m.udh != null) {
            sb.append(" udh=").append(m.udh);
        }
        return sb.append(" text=").append(printable(m.text)).toString();
    }

    /** Describes a WTS request body: op, ref, then user/service (SR_COMMAND) or error (SR_AACK). */
    static String describeWts(byte[] body) {
        Parser p = new Parser(body).skip(10); // rfu0, protocol_version, rfu1, packet_type, packet_version, rfu2, ssn
        int op = p.u32();
        List<Tlv> tlvs = p.skip(8).tlvs();     // flags, apdu_start, apdu_length; then the TLVs in either order
        byte[] ref = findTlv(tlvs, TAG_WTS_REF);
        byte[] ud = findTlv(tlvs, TAG_WTS_USER_DATA);
        ud = ud == null ? new byte[0] : ud;
        StringBuffer sb = new StringBuffer(" op=0x" + hex(op, 8) + " ref=" + (ref == null ? "" : latin1(ref)));
        if (op == WTS_SR_COMMAND) {
            List<Tlv> inner = new Parser(ud).tlvs();
            byte[] user = findTlv(inner, TAG_WTS_USER_ID);
            byte[] service = findTlv(inner, TAG_WTS_SERVICE);
            String s = service == null ? "" : latin1(service);
            if (s.indexOf('\0') >= 0) {
                s = s.substring(0, s.indexOf('\0'));
            }
            sb.append(" user=").append(user == null || user.length == 0 ? "" : latin1(user).substring(1));
            sb.append(" service=").append(s);
        } else if (op == WTS_SR_AACK) {
            sb.append(" error=").append(ud.length >= 4 ? new Parser(ud).u32() : 0);
        } else {
            sb.append(" data=").append(hex(ud, 0, ud.length));
        }
        return sb.toString();
    }

    /** Text by data_coding: 0 GSM 7-bit (unpacked), 3 Latin-1, 8 UCS-2; anything else as hex. */
    static String decodeText(int dcs, byte[] b, int off, int len) {
        if (dcs == 3) {
            return new String(b, off, len, StandardCharsets.ISO_8859_1);
        } else if (dcs == 8) {
            return new String(b, off, len, StandardCharsets.UTF_16BE);
        } else if (dcs != 0) {
            return hex(b, off, len);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < off + len; i++) {
            int c = b[i] & 0xFF;
            if (c == 0x1B && i + 1 < off + len) {
                int e = b[++i] & 0xFF;
                char ch = e < 128 ? GSM_BASIC.charAt(e) : '?';
                for (int k = 0; k < GSM_ESC_CODES.length; k++) {
                    if (GSM_ESC_CODES[k] == e) {
                        ch = GSM_ESC_CHARS.charAt(k);
                    }
                }
                sb.append(ch);
            } else {
                sb.append(c == 0x1B ? ' ' : c < 128 ? GSM_BASIC.charAt(c) : '?');
            }
        }
        return sb.toString();
    }

    static byte[] gsmEncode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int k = GSM_BASIC.indexOf(s.charAt(i));
            int e = GSM_ESC_CHARS.indexOf(s.charAt(i));
            if (k >= 0 && k != 0x1B) {
                out.write(k);
            } else if (e >= 0) {
                out.write(0x1B);
                out.write(GSM_ESC_CODES[e]);
            } else {
                out.write('?');
            }
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ small helpers

    /** +DIGITS -> 1.1, .TON.NPI.ADDR as given, plain digits -> 0.1, anything else -> 5.0 (alphanumeric). */
    static void address(Builder b, String a) {
        if (a.startsWith("+")) {
            b.u8(1).u8(1).cstr(a.substring(1));
        } else if (a.startsWith(".")) {
            String[] p = a.substring(1).split("\\.", 3);
            int ton = p[0].length() > 0 ? Integer.parseInt(p[0]) : 0;
            int npi = p.length > 1 && p[1].length() > 0 ? Integer.parseInt(p[1]) : 0;
            b.u8(ton).u8(npi).cstr(p.length > 2 ? p[2] : "");
        } else {
            b.u8(allDigits(a) ? 0 : 5).u8(allDigits(a) ? 1 : 0).cstr(a);
        }
    }

    static boolean allDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return s.length() > 0;
    }

    static byte[] findTlv(List<Tlv> tlvs, int tag) {
        for (int i = 0; i < tlvs.size(); i++) {
            if (tlvs.get(i).tag == tag) {
                return tlvs.get(i).value;
            }
        }
        return null;
    }

    /** "quoted" if all printable ASCII (one trailing zero octet dropped), else lower-case hex. */
    static String tlvValue(byte[] v) {
        int n = v.length > 0 && v[v.length - 1] == 0 ? v.length - 1 : v.length;
        for (int i = 0; i < n; i++) {
            if (v[i] < 0x20 || v[i] > 0x7E) {
                return hex(v, 0, v.length);
            }
        }
        return "\"" + new String(v, 0, n, StandardCharsets.ISO_8859_1) + "\"";
    }

    /** Keeps the printed line one line: CR, LF and other control characters are escaped. */
    static String printable(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') {
                sb.append(c == '\n' ? "\\n" : "\\r");
            } else if (c < 0x20) {
                sb.append("\\x").append(hex(c, 2));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String latin1(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String hex(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < off + len; i++) {
            sb.append(hex(b[i] & 0xFF, 2));
        }
        return sb.toString();
    }

    static String hex(int v, int digits) {
        String s = Long.toHexString(v & 0xFFFFFFFFL);
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    static String name(int cmd) {
        switch (cmd) {
        case GENERIC_NACK: return "generic_nack";
        case BIND_RECEIVER: return "bind_receiver";
        case BIND_RECEIVER | RESP: return "bind_receiver_resp";
        case BIND_TRANSMITTER: return "bind_transmitter";
        case BIND_TRANSMITTER | RESP: return "bind_transmitter_resp";
        case BIND_TRANSCEIVER: return "bind_transceiver";
        case BIND_TRANSCEIVER | RESP: return "bind_transceiver_resp";
        case SUBMIT_SM: return "submit_sm";
        case SUBMIT_SM | RESP: return "submit_sm_resp";
        case DELIVER_SM: return "deliver_sm";
        case DELIVER_SM | RESP: return "deliver_sm_resp";
        case DATA_SM: return "data_sm";
        case DATA_SM | RESP: return "data_sm_resp";
        case UNBIND: return "unbind";
        case UNBIND | RESP: return "unbind_resp";
        case ENQUIRE_LINK: return "enquire_link";
        case ENQUIRE_LINK | RESP: return "enquire_link_resp";
        case WTS_REQUEST: return "wts_request";
        case WTS_ACK: return "wts_ack";
        default: return "unknown_0x" + hex(cmd, 8);
        }
    }

    /** Reads big-endian fields; throws IllegalArgumentException when the PDU is too short. */
    static class Parser {
        private final byte[] b;
        private int p;

        Parser(byte[] b) { this.b = b; }

        private void need(int n) {
            if (p + n > b.length) {
                throw new IllegalArgumentException("PDU body too short at octet " + p);
            }
        }

        Parser skip(int n) { need(n); p += n; return this; }
        int u8() { need(1); return b[p++] & 0xFF; }
        int u16() { return (u8() << 8) | u8(); }
        int u32() { return (u16() << 16) | u16(); }

        byte[] bytes(int n) {
            need(n);
            byte[] v = new byte[n];
            System.arraycopy(b, p, v, 0, n);
            p += n;
            return v;
        }

        String cstr() {
            int z = p;
            while (z < b.length && b[z] != 0) {
                z++;
            }
            if (z >= b.length) {
                throw new IllegalArgumentException("C-Octet string without terminating zero at octet " + p);
            }
            String s = new String(b, p, z - p, StandardCharsets.ISO_8859_1);
            p = z + 1;
            return s;
        }

        /** Reads TLVs up to the end of the body (a tail shorter than a TLV header is ignored). */
        List<Tlv> tlvs() {
            List<Tlv> list = new ArrayList<Tlv>();
            while (b.length - p >= 4) {
                Tlv t = new Tlv();
                t.tag = u16();
                t.value = bytes(u16());
                list.add(t);
            }
            return list;
        }
    }

    /** Writes big-endian fields. */
    static class Builder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Builder u8(int v) { out.write(v); return this; }
        Builder u16(int v) { return u8(v >>> 8).u8(v); }
        Builder u32(int v) { return u16(v >>> 16).u16(v); }
        Builder bytes(byte[] v) { return bytes(v, v.length); }
        Builder bytes(byte[] v, int n) { out.write(v, 0, n); return this; }
        Builder cstr(String s) { return bytes(s.getBytes(StandardCharsets.ISO_8859_1)).u8(0); }
        Builder tlv(int tag, byte[] value) { return u16(tag).u16(value.length).bytes(value); }
        byte[] toByteArray() { return out.toByteArray(); }
    }

    // ------------------------------------------------------------------ program

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/smsc/StubSmsc.java PORT SYSTEM_ID:PASSWORD [SYSTEM_ID:PASSWORD...]");
            System.exit(1);
        }
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        StubSmsc smsc = new StubSmsc(Integer.parseInt(args[0]), accounts);
        smsc.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            smsc.command(line);
        }
        while (true) { // stdin ended (e.g. </dev/null): keep serving until killed
            Thread.sleep(60000L);
        }
    }
}
