/*
 * Binds to an SMSC over SMPP 3.4 and turns transport-independent Message objects into SUBMIT_SM or
 * DATA_SM PDUs, then answers PDUs the SMSC sends back. init must run first: it reads the hosts,
 * credentials, address range, encoding flags and an optional charge mapping from Properties keys
 * under a prefix. connect then binds one Session through connectSession, which alternates between
 * the main host and an optional second host on successive attempts. That one session is used both
 * to submit and to respond, with a listener from createPDUListener receiving incoming PDUs and a
 * termination listener calling shutdown. The connected and shuttingDown flags are shared across
 * threads under isShuttingGuard, while sequence numbering, responses and enquire links lock on the
 * session object.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.Connection;
import com.mimedex.smpp.GSM7CharSet;
import com.mimedex.smpp.ReceiverTerminatedListener;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.Session;
import com.mimedex.smpp.TCPIPConnection;
import com.mimedex.smpp.WrongSessionStateException;
import com.mimedex.smpp.pdu.AddressRange;
import com.mimedex.smpp.pdu.BindReceiver;
import com.mimedex.smpp.pdu.BindRequest;
import com.mimedex.smpp.pdu.BindResponse;
import com.mimedex.smpp.pdu.BindTransciever;
import com.mimedex.smpp.pdu.DataSM;
import com.mimedex.smpp.pdu.DataSMResp;
import com.mimedex.smpp.pdu.DeliverSMResp;
import com.mimedex.smpp.pdu.EnquireLink;
import com.mimedex.smpp.pdu.EnquireLinkResp;
import com.mimedex.smpp.pdu.IntegerOutOfRangeException;
import com.mimedex.smpp.pdu.Response;
import com.mimedex.smpp.pdu.SubmitSM;
import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.pdu.WrongDateFormatException;
import com.mimedex.smpp.pdu.WrongLengthOfStringException;
import com.mimedex.smpp.pdu.tlv.TLVByte;
import com.mimedex.smpp.pdu.tlv.TLVException;
import com.mimedex.smpp.pdu.tlv.TLVOctets;
import com.mimedex.smpp.pdu.tlv.TLVString;
import com.mimedex.smpp.util.ByteBuffer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Category;

/**
 * ConnectorImpl class implements an SMPP connector.
 * It binds to an SMSC as transciever or receiver, sends SUBMIT_SM
 * and DATA_SM messages and responds to PDUs delivered by the SMSC.
 */
public class ConnectorImpl extends AbstractConnector {

    /*
     * Override name of my logger...
     */
    protected static Category logger =
            Category.getInstance(ConnectorImpl.class);
    /*
     * SMPP session object for communication with SMSC.
     */
    protected Session session = null;
    /*
     * SMSC host name.
     */
    protected String smscHost = null;
    /*
     * SMSC port number.
     */
    protected int smscPort = -1;
    /*
     * Account name given to bind to SMSC.
     */
    protected String systemId = null;
    /*
     * Password given to bind to SMSC.
     */
    protected String password = null;
    /*
     * System type given to bind to SMSC.
     */
    protected String systemType = null;
    /*
     * Interface version I use. Reported to SMSC in bind PDU.
     */
    protected byte interfaceVersion = (byte) -1;
    /*
     * Address range I accept. Reported to SMSC in bind PDU.
     */
    protected AddressRange addressRange = null;
    /*
     * Flag set in shutdown().
     */
    protected boolean shuttingDown = false;

    /*
     * if true bind as tranciever.
     */
    protected boolean bindAsTransciever = true;

    /**
     * Returned by getMessageRejectedByMaskErrorCode; init replaces 102 only with a
     * messageRejectedByMaskErrorCode value that parses as an int, and logs and ignores a value
     * that does not.
     */
    protected int messageRejectedByMaskErrorCode = 102;

    /**
     * Filled from the operator.name key by init, with "-" when the key is absent.
     */
    protected String operatorName = null;
    /**
     * When true, prepareAddresses folds the address prefix and the transaction id into the message
     * addresses before a PDU is built; init turns it on for 1, yes or true.
     */
    protected boolean cutTonNpiTrID = false;
    /**
     * While true, the charging, transport-type and content-type TLVs tagged by CBB_TLVs are left
     * out of outgoing PDUs; only 0, no or false in the config clear it.
     */
    protected boolean cutSibincoExtraTLVs = true;

    /**
     * Content type to charge number table, keyed as contentType.charge.number; null keeps the
     * prepare methods on the content-type TLV path. If loading fails after the Properties object
     * is created, it stays non-null but may hold fewer keys or none.
     */
    protected Properties mapping = null;
    /**
     * Exposed through isReceiptCorrectionEnabled; init sets it for 1, yes or true.
     */
    protected boolean correctReceipt = false;
    /**
     * Flipped by connectSession on every bind attempt: true sends the next attempt to the main
     * host, false sends it to host1/port1 when both are configured.
     */
    private boolean useMainHostPort = true;
    /**
     * Optional second SMSC, used only when host1 is set and port1 is zero or more; port1 defaults
     * to -1, which keeps every attempt on the main host.
     */
    protected String smscHost1 = null;
    protected int smscPort1 = -1;

    /*
     * Guards the connected and shuttingDown state.
     */
    Object isShuttingGuard = new Object();

    /**
     * Reads the connector settings under prefix. The six required keys are checked before any
     * connection field is assigned, so a missing key throws SMPPException and leaves host, port
     * and credentials as they were. The port goes through Integer.decode, so 0x1F90 gives 8080 and
     * a leading 0 is read as octal; a non-numeric port throws NumberFormatException instead of
     * SMPPException.
     */
    public void init(Properties config, String prefix) throws SMPPException {
        super.init(config, prefix);

        // A session left over from an earlier bind that is still bound keeps the connector marked
        // connected across a second init.
        connected = (session != null && session.isBound());

        if (!config.containsKey(prefix + ".host")) {
            throw new SMPPException("smsc host not specified");
        }
        if (!config.containsKey(prefix + ".port")) {
            throw new SMPPException("smsc port not specified");
        }
        if (!config.containsKey(prefix + ".systemId")) {
            throw new SMPPException("system ID not specified");
        }
        if (!config.containsKey(prefix + ".password")) {
            throw new SMPPException("password not specified");
        }
        if (!config.containsKey(prefix + ".systemType")) {
            throw new SMPPException("system type not specified");
        }
        if (!config.containsKey(prefix + ".addressRange")) {
            throw new SMPPException("address range not specified");
        }

        // Each of these four flags is true only when its property equals true ignoring case;
        // unlike the flags parsed further down, the value is not trimmed and 1 or yes count as
        // false.
        defaultDCSLatin1 = config.getProperty(prefix + ".defaultIsLatin1") != null ?
                config.getProperty(prefix + ".defaultIsLatin1").equalsIgnoreCase("true") : false;
        latin1Supported = config.getProperty(prefix + ".latin1Supported") != null ?
                config.getProperty(prefix + ".latin1Supported").equalsIgnoreCase("true") : false;
        useMessagePayloadInSubmitSM = config.getProperty(prefix + ".useMessagePayloadInSubmitSM") != null ?
                config.getProperty(prefix + ".useMessagePayloadInSubmitSM").equalsIgnoreCase("true") : false;
        transitMode = config.getProperty(prefix + ".transitMode") != null ?
                config.getProperty(prefix + ".transitMode").equalsIgnoreCase("true") : false;

        smscHost = config.getProperty(prefix + ".host");
        smscPort = Integer.decode(config.getProperty(prefix + ".port")).intValue();
        systemId = config.getProperty(prefix + ".systemId");
        password = config.getProperty(prefix + ".password");
        systemType = config.getProperty(prefix + ".systemType");
        smscHost1 = config.getProperty(prefix + ".host1", null);
        // parseInt, unlike decode above, accepts only decimal, and a non-numeric port1 throws
        // NumberFormatException out of init.
        smscPort1 = Integer.parseInt(config.getProperty(prefix + ".port1", "-1"));

        // SMPP 3.4
        interfaceVersion = 0x34;

        // Address splits the range text into ton, npi and digits; AddressRange rejects digits that
        // are too long, and that failure is rethrown with the raw property text.
        Address address =
                new Address(config.getProperty(prefix + ".addressRange"));
        try {
            addressRange = new AddressRange(address.getTon(),
                    address.getNpi(),
                    address.getAddress());
        } catch (WrongLengthOfStringException e) {
            throw new SMPPException("Incorrect addres range \"" +
                    config.getProperty(prefix + ".addressRange") + "\"", e);
        }

        // The key is known present here, so the 102 fallback inside getProperty is not reached; on
        // a parse error the field keeps the value it held, 102 on the first init.
        if (config.containsKey(prefix + ".messageRejectedByMaskErrorCode")) {
            try {
                messageRejectedByMaskErrorCode = Integer.parseInt(config.getProperty(prefix + ".messageRejectedByMaskErrorCode", "102"));
            } catch (NumberFormatException e) {
                logger.warn("Error code for messages rejected by mask is invalid: " +
                        config.getProperty(prefix + ".messageRejectedByMaskErrorCode") +
                        "; use 102 by default.", e);
            }
        }
        // The operator name is only stored here and read through getOperatorName.
        operatorName = config.getProperty(prefix + ".operator.name", "-");

        // The value is trimmed and compared ignoring case, so " YES " turns the flag on. init only
        // ever sets this flag to true, so a later init with the key removed does not clear it.
        if (config.getProperty(prefix + ".cutTonNpiTrID") != null &&
                (config.getProperty(prefix + ".cutTonNpiTrID").trim().equalsIgnoreCase("1") ||
                        config.getProperty(prefix + ".cutTonNpiTrID").trim().equalsIgnoreCase("yes") ||
                        config.getProperty(prefix + ".cutTonNpiTrID").trim().equalsIgnoreCase("true"))) {
            cutTonNpiTrID = true;
        }

        // Only 0, no or false, trimmed and ignoring case, clear the default of true, and no later
        // init sets it back to true.
        if (config.getProperty(prefix + ".cutSibincoExtraTLVs") != null &&
                (config.getProperty(prefix + ".cutSibincoExtraTLVs").trim().equalsIgnoreCase("0") ||
                        config.getProperty(prefix + ".cutSibincoExtraTLVs").trim().equalsIgnoreCase("no") ||
                        config.getProperty(prefix + ".cutSibincoExtraTLVs").trim().equalsIgnoreCase("false"))) {
            cutSibincoExtraTLVs = false;
        }

        // Same rule as cutTonNpiTrID: 1, yes or true switch receipt correction on, and init never
        // switches it off again.
        if (config.getProperty(prefix + ".correctReceipt") != null &&
                (config.getProperty(prefix + ".correctReceipt").trim().equalsIgnoreCase("1") ||
                        config.getProperty(prefix + ".correctReceipt").trim().equalsIgnoreCase("yes") ||
                        config.getProperty(prefix + ".correctReceipt").trim().equalsIgnoreCase("true"))) {
            correctReceipt = true;
        }
        // An absent or empty charge.mapping leaves mapping untouched, which is null on the first
        // init.
        if (!config.getProperty(prefix + ".charge.mapping", "").equals("")) {
            loadChargeMapping(config.getProperty(prefix + ".charge.mapping"));
        }
        // Resets the shutdown flag, so a connector whose shutdown left it set can be connected
        // again.
        shuttingDown = false;
    }

    /**
     * Loads the mapping as a class path resource, not as a file. A missing resource makes load
     * throw on the null stream, and that and every other exception is logged and swallowed, so
     * init goes on with mapping empty or partly filled.
     */
    private void loadChargeMapping(String mappingFile) {
        try {
            mapping = new Properties();
            InputStream in = getClass().getClassLoader().getResourceAsStream(mappingFile);
            try { mapping.load(in); } finally { in.close(); }
            // Each loaded pair is logged at info level so the active content type to charge number
            // table shows up in the log.
            Enumeration enumeration = mapping.keys();
            String key;
            while (enumeration.hasMoreElements()) {
                key = (String) enumeration.nextElement();
                if (logger.isInfoEnabled()) {
                    logger.info("Loaded charge mapping: " + key +
                            '=' + mapping.getProperty(key));
                }
            }
        } catch (Exception e) {
            logger.error("Could not load charge mapping from " + mappingFile, e);
        }
    }

    /**
     * Creates SMSC session.
     *
     * @throws SMPPException
     */
    public synchronized void connect() throws ru.selrovan.smpp.SMPPException {

        // The already-connected check takes isShuttingGuard, the lock connectInternal and
        // shutdownInternal use to change connected; connect itself is synchronized on this, so two
        // connect calls cannot bind at the same time.
        synchronized (isShuttingGuard) {
            if (connected) {
                throw new AlreadyConnectedException("Connector " + getName() +
                        " already connected");
            }
        }

        markActivity();

        try {
            connectInternal();
            markActivity();
        } catch (SMPPException ex) {
            // connected is still false after a failed bind, so this shutdown ends in
            // NotConnectedException, which shutdown logs; the disconnected listener is not called
            // and the original SMPPException reaches the caller.
            shutdown();
            throw ex;
        }
    }

    /**
     * Picks the bind PDU by bindAsTransciever: a transceiver bind by default, otherwise a
     * receiver-only bind.
     */
    protected void connectInternal() throws ru.selrovan.smpp.SMPPException {
        BindRequest req = null;

        if (bindAsTransciever) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating transciever session");
            }
            req = new BindTransciever();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating receiver session");
            }
            req = new BindReceiver();
        }
        // connectSession throws on any bind failure, so on failure neither session nor connected
        // changes; connected becomes true only after session holds the new bound session.
        session = connectSession(req, createPDUListener(), new ReceiverTerminatedListenerImpl());
        if (logger.isDebugEnabled()) {
            logger.debug("Session created: " + session);
        }
        synchronized (isShuttingGuard) {
            connected = true;
        }
    }

    /**
     * Creates new PDUListener
     *
     * @return new PDUListnener object
     */
    protected ServerPDUEventListener createPDUListener() {
        // Each bind gets a new listener tied to this connector; a subclass can return its own
        // listener to handle incoming PDUs differently.
        return new SMPPPDUListenerImpl(this);
    }

    /**
     * Opens a TCP connection to one SMSC, fills the bind request with the values init stored, and
     * binds. With host1 and port1 set, the first call goes to the main host and sets
     * useMainHostPort to false, the second goes to host1 and sets it back, and so on; without them
     * every call uses the main host. Only a response with command status 0 succeeds and notifies
     * the connected listener; a non-zero status, no response or any thrown error ends in
     * SMPPException.
     */
    protected Session connectSession(BindRequest bindRequest, ServerPDUEventListener pduListener,
                                     ReceiverTerminatedListener terminatedListener)
            throws SMPPException {

        BindResponse response = null;
        Session ses = null;

        String conn_host = "";
        int conn_port = -1;

        try {
            // connecting to SMSC
            // creating the connection object to be used for this session
            Connection connection;
            // The flag flips before the connection is tried, so a failed attempt still sends the
            // next attempt to the other host.
            if (!useMainHostPort && smscHost1 != null && smscPort1 > -1) { // have second SMSC
                useMainHostPort = true;
                conn_host = smscHost1;
                conn_port = smscPort1;
                connection =
                        new TCPIPConnection(smscHost1, smscPort1);
            } else { // main SMSC; the next attempt goes to the second one if configured
                useMainHostPort = false;
                conn_host = smscHost;
                conn_port = smscPort;
                connection =
                        new TCPIPConnection(smscHost, smscPort);
            }

            ses = createSession(connection);
            bindRequest.setSystemId(systemId);
            bindRequest.setPassword(password);
            bindRequest.setSystemType(systemType);
            bindRequest.setInterfaceVersion(interfaceVersion);
            bindRequest.setAddressRange(addressRange);

            // The listeners are handed to the session by bind, so incoming PDUs and the
            // receiver-terminated event for this session reach them.
            response = ses.bind(bindRequest, pduListener, terminatedListener);

        } catch (WrongLengthOfStringException e) {
            if (logger.isInfoEnabled()) {
                logger.info("Couldn't bind due to incorrect connect parameters.", e);
            }
            throw new SMPPException("Couldn't bind due to incorrect connect parameters.", e);
        } catch (Throwable e) {
            if (logger.isInfoEnabled()) {
                logger.info("Couldn't bind", e);
            }
            throw new SMPPException("Couldn't bind", e);
        }

        if (response != null && response.getCommandStatus() == 0) {
            if (logger.isInfoEnabled()) {
                // The interface version is printed as two nibbles side by side: 0x34 gives 3 and
                // then 4, shown as iv=34.
                logger.info("Sucessfully binded to \"" +
                        conn_host + ':' + conn_port +
                        " [id=\"" + systemId +
                        "\", type=\"" + systemType +
                        "\" iv=" + ((interfaceVersion >> 4) & 0xf) +
                        (interfaceVersion & 0xf) +
                        " addrRange=\"" + addressRange.getTon() +
                        '.' + addressRange.getNpi() +
                        '.' + addressRange.getAddressRange() +
                        "\"]");
            }
            // The listener runs only after a successful bind and before the session is returned to
            // connectInternal, so connected is still false while it runs.
            if (connectedListener != null) {
                connectedListener.connectorConnected(this);
            }
            return ses;
        } else if (response != null) {
            if (logger.isInfoEnabled()) {
                logger.info("Couldn't bind. Status=" + response.getCommandStatus());
            }
            throw new SMPPException("Couldn't bind. Status=" + response.getCommandStatus());
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Couldn't bind. no bind response");
            }
            throw new SMPPException("Couldn't bind. no bind response");
        }
    }

    /**
     * Factory hook so a subclass can supply its own Session for the given connection.
     */
    protected Session createSession(Connection connection) {
        return new Session(connection);
    }

    /**
     * Unbinds and closes session.
     */
    public void shutdown() {
        // Only the first of several concurrent callers goes on; the others see shuttingDown and
        // return at once. The flag is cleared after shutdownInternal finishes, whether it succeeds
        // or throws, so a later shutdown of a reconnected connector still runs. The disconnected
        // listener is notified only when a connected session was torn down.
        synchronized (isShuttingGuard) {
            if (shuttingDown) {
                return;
            }
            shuttingDown = true;
        }

        if (logger.isDebugEnabled()) {
            // The Exception is created only so the debug log shows which caller triggered the
            // shutdown; it is never thrown.
            logger.debug("Shutdown called. See stack trace for details",
                    new Exception("Shutdown called"));
        }

        try {
            shutdownInternal();
            synchronized (isShuttingGuard) {
                shuttingDown = false;
                if (disconnectedListener != null) {
                    // The listener is called while isShuttingGuard is held, so it must not wait
                    // for another thread that needs that lock, such as one in connect or shutdown.
                    disconnectedListener.connectorDisconnected(this, DisconnectedListener.REASON_SHUTDOWN_CALLED, "shutdown called");
                }
            }
        } catch (NotConnectedException e) {
            synchronized (isShuttingGuard) {
                shuttingDown = false;
            }
            // Shutting down a connector that is not connected is only logged; shutdown never
            // throws NotConnectedException to its caller.
            logger.error(e);
        }
    }

    /**
     * Throws NotConnectedException before touching the session when not connected; otherwise
     * unbinds and closes the session and only then clears connected. The session field is kept,
     * not set to null.
     */
    protected void shutdownInternal() throws NotConnectedException {
        synchronized (isShuttingGuard) {
            if (!connected) {
                throw new NotConnectedException("Connector " + getName() +
                        " is not connected");
            }
        }
        if (bindAsTransciever) {
            if (logger.isDebugEnabled()) {
                logger.debug("Shuting down transciever session");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Shuting down receiver session");
            }
        }

        shutdownSession(session);

        synchronized (isShuttingGuard) {
            connected = false;
        }
    }

    /**
     * Tears down in order: unbind while the session is bound, then close while it is opened. Each
     * step logs and swallows its own failure so the next still runs, and a failed close falls back
     * to closing the underlying connection directly. A null session is ignored.
     */
    protected void shutdownSession(Session ses) {
        if (ses != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("shutdown: session: " + session + " isbound?" + ses.isBound());
            }

            if (ses.isBound()) {
                try {
                    ses.unbind();
                } catch (Throwable e) {
                    logger.warn("Couldn't unbind", e);
                }
            }

            if (ses.isOpened()) {
                try {
                    ses.close();
                } catch (Throwable e) {
                    logger.warn("Couldn't close session", e);
                    try {
                        ses.getConnection().close();
                    } catch (Throwable ee) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Couldn't close connection.", ee);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the address prefix and the transaction id of msg into its
     * addresses. Does nothing unless cutTonNpiTrID is set.
     */
    protected void prepareAddresses(Message msg) {
        // Changes msg in place, so the caller's message carries the rewritten addresses after a
        // send. The prefix and the transaction id are set to null once they have been folded in.
        if (!cutTonNpiTrID) return;

        if (logger.isDebugEnabled()) {
            logger.debug("Preparing addresses from: destAddrPrefix: " +
                    msg.getAddressPrefix() +
                    "; TrId: " + msg.getTransactionId() +
                    "; sa: " + msg.getSourceAddress() +
                    "da: " + msg.getDestinationAddress());
        }
        // The prefix .1.1. is turned into a single '+', so source 12345 becomes +12345; any other
        // prefix is put in front unchanged, so .0.1. with 12345 gives .0.1.12345.
        if (msg.hasAddressPrefix()) {
            if (msg.getAddressPrefix().equals(".1.1.")) {
                msg.setSourceAddress('+' + msg.getSourceAddress());
            } else {
                msg.setSourceAddress(msg.getAddressPrefix() + msg.getSourceAddress());
            }

            msg.setAddressPrefix(null);
        }

        // The id is appended after '#' to the address that getTransactionIdPlace names, so
        // destination 12345 with id 7 becomes 12345#7; an empty id is dropped without touching
        // either address. For any other place the id stays on the message.
        if (msg.hasTransactionId()) {
            switch (msg.getTransactionIdPlace()) {
                case Message.TRID_IN_DEST_ADDRESS: {
                    if (msg.getTransactionId().length() > 0) {
                        msg.setDestinationAddress(msg.getDestinationAddress() + '#' + msg.getTransactionId());
                    }
                    msg.setTransactionId(null);
                    break;
                }
                case Message.TRID_IN_SOURCE_ADDRESS: {
                    if (msg.getTransactionId().length() > 0) {
                        msg.setSourceAddress(msg.getSourceAddress() + '#' + msg.getTransactionId());
                    }
                    msg.setTransactionId(null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Prepared addresses: sa: " + msg.getSourceAddress() + "da: " + msg.getDestinationAddress());
        }
    }

    /**
     * Builds the SUBMIT_SM PDU for an outgoing message.
     */
    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        // Requires a bound connector, and runs prepareAddresses first, so msg may be rewritten
        // before its addresses are parsed into the PDU. Optional fields and TLVs are set only when
        // msg reports them present; a TLVException or an out-of-range segment value is logged and
        // that field skipped, while a bad string length, date format or text encoding aborts with
        // SMPPException.
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        prepareAddresses(msg);

        SubmitSM request = new SubmitSM();
        Address sourceAddress = new Address(msg.getSourceAddress());
        Address destinationAddress = new Address(msg.getDestinationAddress());
        try {
            request.setSourceAddr(sourceAddress.getTon(),
                    sourceAddress.getNpi(),
                    sourceAddress.getAddress());

            request.setDestAddr(destinationAddress.getTon(),
                    destinationAddress.getNpi(),
                    destinationAddress.getAddress());

            // Both times go through formatDateToGSM, so they are sent as absolute times in the JVM
            // default zone.
            if (msg.hasScheduleDeliveryTime()) {
                request.setScheduleDeliveryTime(formatDateToGSM(msg.getScheduleDeliveryTime()));
            }

            if (msg.hasValidityPeriod()) {
                request.setValidityPeriod(formatDateToGSM(msg.getValidityPeriod()));
            }

            request.setReplaceIfPresentFlag((msg.isReplaceIfPresent() ? (byte) 1 : (byte) 0));
            request.setRegisteredDelivery(msg.getReceiptRequested());
            // The message encoding is narrowed to a byte for data_coding; the Latin-1 branch below
            // can change it to 0 when the text is recoded to GSM 7-bit.
            request.setDataCoding((byte) msg.getEncoding());
            request.setServiceType(msg.getServiceType());

            // Certain USSD  related fields

            if (msg.hasUssdServiceOp()) {
                // A USSD operation with an empty service type gets service type USSD; a non-empty
                // service type set on the line above is kept.
                request.setUssdServiceOp((byte) msg.getUssdServiceOp());
                if ("".equals(msg.getServiceType())) {
                    request.setServiceType("USSD");
                }
            }
            if (msg.hasUserMessageReference()) {
                request.setUserMessageReference((short) msg.getUserMessageReference());
            }

            if (msg.hasProtocolId()) {
                // Masking with 0xff keeps only the low byte, so a protocol id of 0x17F is sent as
                // 0x7F.
                request.setProtocolId((byte) (msg.getProtocolId() & 0xff));
            }

            request.setEsmClass(msg.getEsmClass());

            if (msg.hasSourcePort()) {
                request.setSourcePort(msg.getSourcePort());
            }

            if (msg.hasDestinationPort()) {
                request.setDestinationPort(msg.getDestinationPort());
            }

            if (msg.hasDestAddrSubunit()) {
                request.setDestAddrSubunit((byte) msg.getDestAddrSubunit());
            }

            if (msg.hasMsValidity()) {
                request.setMsValidity((byte) msg.getMsValidity());
            }

            if (msg.hasMsMsgWaitFacilities()) {
                request.setMsMsgWaitFacilities((byte) msg.getMsMsgWaitFacilities());
            }

            if (msg.hasItsSessionInfo()) {
                request.setItsSessionInfo((short) msg.getItsSessionInfo());
            }

            if (msg.hasSarMsgRefNum()) {
                request.setSarMsgRefNum(msg.getSarMsgRefNum());
            }

            // A segment count or sequence number out of the library's range is logged and left
            // unset, and the PDU is still built and sent without it.
            if (msg.hasSarTotalSegments()) {
                try {
                    request.setSarTotalSegments(msg.getSarTotalSegments());
                } catch (IntegerOutOfRangeException e) {
                    logger.error("Could not transfer sar_total_segments into SubmitSM.", e);
                }
            }

            if (msg.hasSarSegmentSeqnum()) {
                try {
                    request.setSarSegmentSeqnum(msg.getSarSegmentSeqnum());
                } catch (IntegerOutOfRangeException e) {
                    logger.error("Could not transfer sar_segment_seqnum into SubmitSM.", e);
                }
            }
            if (msg.hasUserResponseCode()) {
                request.setUserResponseCode(msg.getUserResponseCode());
            }

            // This TLV and the other CBB_TLVs extras below go out only when cutSibincoExtraTLVs is
            // false.
            if (msg.hasChargingType() && !cutSibincoExtraTLVs) {
                request.setExtraOptional(new TLVByte(CBB_TLVs.CHARGING_TAG, msg.getChargingType()));
            }

            if (msg.hasMessageTransportType() && !cutSibincoExtraTLVs) {
                request.setExtraOptional(new TLVByte(CBB_TLVs.MESSAGE_TRANSPORT_TYPE_TAG, msg.getMessageTransportType()));
            }

            // With a mapping entry for the content type, the source address is replaced by the
            // mapped charge number, msg is updated to match and no content-type TLV is added. With
            // no mapping loaded, or no entry for this type, the content type is sent as a TLV
            // unless cutSibincoExtraTLVs is set.
            if (msg.hasMessageContentType()) {
                if (mapping == null) {
                    try {
                        if (!cutSibincoExtraTLVs) {
                            request.setExtraOptional(new TLVString(CBB_TLVs.MESSAGE_CONTENT_TYPE_TAG,
                                    msg.getMessageContentType()));
                        }
                    } catch (TLVException e) {
                        logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" +
                                msg.getMessageContentType(), e);
                    }
                } else {
                    if (mapping.getProperty(msg.getMessageContentType() + ".charge.number") == null) {
                        logger.warn("Could not find charge mapping for content type " +
                                msg.getMessageContentType());
                        try {
                            if (!cutSibincoExtraTLVs) {
                                request.setExtraOptional(new TLVString(CBB_TLVs.MESSAGE_CONTENT_TYPE_TAG,
                                        msg.getMessageContentType()));
                            }
                        } catch (TLVException e) {
                            logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" +
                                    msg.getMessageContentType(), e);
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info("According to charge mapping replace source address " +
                                    msg.getSourceAddress() + " with this one: " +
                                    mapping.getProperty(msg.getMessageContentType() + ".charge.number"));
                        }
                        // The charge number goes through the same Address parsing as the original
                        // source, so a mapping value can carry its own ton and npi.
                        sourceAddress = new Address(mapping.getProperty(msg.getMessageContentType() + ".charge.number"));
                        request.setSourceAddr(sourceAddress.getTon(),
                                sourceAddress.getNpi(),
                                sourceAddress.getAddress());
                        // msg receives the number as the PDU now holds it, so the send log and the
                        // caller see the replaced source address.
                        msg.setSourceAddress(logicaAddressToString(request.getSourceAddr()));
                    }
                }
            }

            if (msg.hasExpectedMessageTransportType() && !cutSibincoExtraTLVs) {
                request.setExtraOptional(new TLVByte(CBB_TLVs.EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG,
                        msg.getExpectedMessageTransportType()));
            }

            if (msg.hasExpectedMessageContentType()) {
                try {
                    if (!cutSibincoExtraTLVs) {
                        request.setExtraOptional(new TLVString(CBB_TLVs.EXPECTED_MESSAGE_CONTENT_TYPE_TAG,
                                msg.getExpectedMessageContentType()));
                    }
                } catch (TLVException e) {
                    logger.error("Could not set extra optional TLV. TAG=18693; VALUE=" +
                            msg.getExpectedMessageContentType(), e);
                }
            }

            // The SDP response type is added whatever cutSibincoExtraTLVs says.
            if (msg.hasSdpResponseType()) {
                request.setExtraOptional(new TLVByte(SDP_TLVs.RESPONSE_TYPE,
                        msg.getSdpResponseType()));
            }

            // An explicit deliver route on msg wins. Otherwise InKorMapping is asked with the
            // destination address as prepareAddresses left it, which may carry a #id suffix, and
            // nothing is added when the lookup returns null.
            if (msg.hasDeliverRoute()) {
                try {
                    request.setExtraOptional(new TLVString(InKor_TLVs.DELIVER_ROUTE, msg.getDeliverRoute()));
                } catch (TLVException e) {
                    logger.warn("Could not set InKor specific TLV (0x1402). Value: " +
                            msg.getDeliverRoute(), e);
                }
            } else {
                if (InKorMapping.getInstance().lookup(msg.getDestinationAddress()) != null) {
                    try {
                        request.setExtraOptional(new TLVString(InKor_TLVs.DELIVER_ROUTE, InKorMapping.getInstance().lookup(msg.getDestinationAddress())));
                    } catch (TLVException e) {
                        logger.warn("Could not set InKor specific TLV (0x1402). Value: " +
                                InKorMapping.getInstance().lookup(msg.getDestinationAddress()), e);
                    }
                }
            }

            // A single byte is wrapped in a one-element array so it can be sent as an octet TLV.
            if (msg.hasDialogDirective()) {
                byte[] value = new byte[1];
                value[0] = msg.getDialogDirective();
                try {
                    request.setExtraOptional(new TLVOctets(PORTAL_TLVs.DIALOG_DIRECTIVE, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set Portal TLV DIALOG_DIRECTIVE (0x4910)& Value: " +
                            msg.getDialogDirective());
                }
            }

            if (msg.hasLifeChargingId()) {
                byte[] value = new byte[1];
                value[0] = msg.getLifeChargingId();
                try {
                    request.setExtraOptional(new TLVOctets(LifeComUA_TLVs.CHARGING_ID, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set Life :) TLV CHARGING_ID (0x2010)& Value: " +
                            msg.getLifeChargingId());
                }
            }
            // The IMSI and the MSC address are sent as their ISO-8859-1 bytes; String.getBytes
            // writes '?' for any character outside that set.
            if (msg.hasImsi()) {
                try {
                    byte[] value = msg.getImsi().getBytes("ISO8859-1");
                    request.setExtraOptional(new TLVOctets(Routing_TLVs.IMSI_TAG, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set IMSI TLV", e);
                } catch (UnsupportedEncodingException e) {
                    logger.warn("Could not set IMSI TLV", e);
                }
            }
            if (msg.hasMscAddress()) {
                try {
                    byte[] value = msg.getMscAddress().getBytes("ISO8859-1");
                    request.setExtraOptional(new TLVOctets(Routing_TLVs.MSC_ADDRESS_TAG, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set MSC_ADDRESS TLV", e);
                } catch (UnsupportedEncodingException e) {
                    logger.warn("Could not set MSC_ADDRESS TLV", e);
                }
            }
            // encstr starts as the message's own charset name and is switched whenever the text is
            // recoded, so the name passed with the bytes to setShortMessageData follows the
            // recoding.
            String encstr = msg.getEncodingString();
            try {
                // In transit mode the bytes go out unchanged and encoding flags are not consulted:
                // message_payload is used when forced, when the connector is set up for it, or
                // when the body is longer than 254 octets, the SMPP 3.4 short_message limit;
                // otherwise short_message.
                if (transitMode) {
                    if (msg.isForceMessagePayload()
                            || isUseMessagePayloadInSubmitSM()
                            || msg.getMessage().length > 254) {
                        request.setMessagePayload(new ByteBuffer(msg.getMessage()));
                    } else {
                        request.setShortMessageData(new ByteBuffer(msg.getMessage()), encstr);
                    }
                } else {
                    byte[] msgData = msg.getMessage();
                    // Outside transit mode a null or empty body sets neither short_message nor
                    // message_payload. 7-bit text is recoded to Latin-1 only when the connector
                    // both defaults to and supports Latin-1; Latin-1 text is recoded to GSM 7-bit
                    // when the connector lacks Latin-1 support; any other encoding passes through
                    // unchanged.
                    if (msgData != null && msgData.length > 0) {
                        if (msg.getEncoding() == Message.ENCODING_7BIT) {
                            if (defaultDCSIsLatin1() && isLatin1Supported()) {
                                // translate to latin1 bytes
                                encstr = "ISO8859_1";
                                String text = msg.getTextData() == null ?
                                        "" : GSM7CharSet.decode(msg.getTextData());

                                // The UDH is copied as raw bytes and only the text behind it is
                                // recoded, so msgData becomes UDH followed by text; a 6-byte UDH
                                // and 10 Latin-1 characters give 16 bytes.
                                if (msg.hasUDH()) {
                                    byte[] msgTextData = text.getBytes(encstr);
                                    msgData = new byte[msg.getUdh().length + msgTextData.length];
                                    System.arraycopy(msg.getUdh(), 0, msgData, 0, msg.getUdh().length);
                                    System.arraycopy(msgTextData, 0, msgData, msg.getUdh().length, msgTextData.length);
                                } else {
                                    msgData = text.getBytes(encstr);
                                }

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Connector has latin1 default but " +
                                            "7bit msg supplied, recoding to latin1");
                                }
                            }
                        } else if (msg.getEncoding() == Message.ENCODING_LATIN1) {
                            if (!isLatin1Supported()) {
                                // translate from latin1 bytes
                                encstr = "GSM7";
                                // data_coding 0, the SMSC default alphabet in SMPP, replaces the
                                // Latin-1 value so the header matches the recoded bytes.
                                request.setDataCoding((byte) 0);

                                if (msg.hasUDH()) {
                                    byte[] msgTextData =
                                            GSM7CharSet.encode(msg.getTextData() == null ?
                                                    "" : new String(msg.getTextData(), "ISO8859_1"));
                                    msgData = new byte[msg.getUdh().length + msgTextData.length];
                                    System.arraycopy(msg.getUdh(), 0, msgData, 0, msg.getUdh().length);
                                    System.arraycopy(msgTextData, 0, msgData, msg.getUdh().length, msgTextData.length);
                                } else {
                                    // Without a UDH the whole body is treated as Latin-1 text and
                                    // recoded at once.
                                    msgData = GSM7CharSet.encode(new String(msgData, "ISO8859_1"));
                                }

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Connector has no latin1 support but " +
                                            "latin1 msg supplied, recoding to 7bit");
                                }
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Set request message DCS=" +
                                    (request.getDataCoding() & 0xff) +
                                    " encstr=" + encstr);
                        }
                        // The length test uses the bytes after recoding, so recoding can move a
                        // message across the 254-octet line between short_message and
                        // message_payload.
                        if (msgData.length > 254
                                || isUseMessagePayloadInSubmitSM()
                                || msg.isForceMessagePayload()) {
                            request.setMessagePayload(new ByteBuffer(msgData));
                        } else {
                            request.setShortMessageData(new ByteBuffer(msgData), encstr);
                        }
                    }
                }

            } catch (UnsupportedEncodingException e) {
                // The charset named here is the one in use when the failure happened; any other
                // failure from the body setters is wrapped too, which also covers a null body in
                // transit mode.
                throw new SMPPException("Unsupported encoding \"" + encstr + '"', e);
            } catch (Throwable e) {
                throw new SMPPException("Couldn't set short message data ", e);
            }

        } catch (WrongLengthOfStringException e) {
            // These two exceptions come from the address and time setters above and abort the
            // whole build.
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        } catch (WrongDateFormatException e) {
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        }

        return request;
    }

    /**
     * Builds a DATA_SM under the same rules as prepareSubmitSm for addresses, charge mapping and
     * extra TLVs, with these differences: the body always goes into message_payload, there is no
     * schedule time, replace flag, protocol id or USSD field, and the validity period becomes a
     * relative qos_time_to_live. Requires a bound connector and may rewrite msg through
     * prepareAddresses and the charge mapping.
     */
    protected DataSM prepareDataSm(Message msg) throws SMPPException {
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        prepareAddresses(msg);

        DataSM request = new DataSM();
        Address sourceAddress = new Address(msg.getSourceAddress());
        Address destinationAddress = new Address(msg.getDestinationAddress());
        try {
            request.setSourceAddr(sourceAddress.getTon(),
                    sourceAddress.getNpi(),
                    sourceAddress.getAddress());

            request.setDestAddr(destinationAddress.getTon(),
                    destinationAddress.getNpi(),
                    destinationAddress.getAddress());

            // Receipt request and encoding are copied as in SUBMIT_SM; the encoding byte may still
            // become 0 below when Latin-1 text is recoded.
            request.setRegisteredDelivery(msg.getReceiptRequested());
            request.setDataCoding((byte) msg.getEncoding());
            if (msg.hasUserMessageReference()) {
                request.setUserMessageReference((short) msg.getUserMessageReference());
            }

            request.setEsmClass(msg.getEsmClass());
            request.setServiceType(msg.getServiceType());

            if (msg.hasSourcePort()) {
                request.setSourcePort(msg.getSourcePort());
            }

            if (msg.hasDestinationPort()) {
                request.setDestinationPort(msg.getDestinationPort());
            }

            if (msg.hasDestAddrSubunit()) {
                request.setDestAddrSubunit((byte) msg.getDestAddrSubunit());
            }

            if (msg.hasMsValidity()) {
                request.setMsValidity((byte) msg.getMsValidity());
            }

            if (msg.hasMsMsgWaitFacilities()) {
                request.setMsMsgWaitFacilities((byte) msg.getMsMsgWaitFacilities());
            }

            if (msg.hasItsSessionInfo()) {
                request.setItsSessionInfo((short) msg.getItsSessionInfo());
            }

            if (msg.hasSarMsgRefNum()) {
                request.setSarMsgRefNum(msg.getSarMsgRefNum());
            }

            if (msg.hasSarTotalSegments()) {
                try {
                    request.setSarTotalSegments(msg.getSarTotalSegments());
                } catch (IntegerOutOfRangeException e) {
                    logger.error("Could not transfer sar_total_segments into DataSM.", e);
                }
            }

            if (msg.hasSarSegmentSeqnum()) {
                try {
                    request.setSarSegmentSeqnum(msg.getSarSegmentSeqnum());
                } catch (IntegerOutOfRangeException e) {
                    logger.error("Could not transfer sar_segment_seqnum into DataSM.", e);
                }
            }

            if (msg.hasSarSegmentSeqnum()) {
                try {
                    request.setSarSegmentSeqnum(msg.getSarSegmentSeqnum());
                } catch (IntegerOutOfRangeException e) {
                    logger.error("Could not transfer sar_segment_seqnum into DataSM.", e);
                }
            }
            if (msg.hasUserResponseCode()) {
                request.setUserResponseCode(msg.getUserResponseCode());
            }

            // The validity period is turned into a relative time to live by Message, not into an
            // absolute time string.
            if (msg.hasValidityPeriod()) {
                request.setQosTimeToLive(msg.validityPeriod2qosTimeToLive());
            }

            if (msg.hasChargingType() && !cutSibincoExtraTLVs) {
                request.setExtraOptional(new TLVByte(CBB_TLVs.CHARGING_TAG, msg.getChargingType()));
            }

            if (msg.hasMessageTransportType() && !cutSibincoExtraTLVs) {
                request.setExtraOptional(new TLVByte(CBB_TLVs.MESSAGE_TRANSPORT_TYPE_TAG, msg.getMessageTransportType()));
            }

            if (msg.hasMessageContentType()) {
                if (mapping == null) {
                    try {
                        if (!cutSibincoExtraTLVs) {
                            request.setExtraOptional(new TLVString(CBB_TLVs.MESSAGE_CONTENT_TYPE_TAG, msg.getMessageContentType()));
                        }
                    } catch (TLVException e) {
                        logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" +
                                msg.getMessageContentType(), e);
                    }
                } else {
                    if (mapping.getProperty(msg.getMessageContentType() + ".charge.number") == null) {
                        logger.warn("Could not find charge mapping for content type " +
                                msg.getMessageContentType());
                        try {
                            if (!cutSibincoExtraTLVs) {
                                request.setExtraOptional(new TLVString(CBB_TLVs.MESSAGE_CONTENT_TYPE_TAG, msg.getMessageContentType()));
                            }
                        } catch (TLVException e) {
                            logger.error("Could not set extra optional TLV. TAG=18691; VALUE=" +
                                    msg.getMessageContentType(), e);
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info("According to charge mapping replace source address " +
                                    msg.getSourceAddress() + " with this one: " +
                                    mapping.getProperty(msg.getMessageContentType() + ".charge.number"));
                        }
                        // As in prepareSubmitSm, the mapped charge number replaces the source
                        // address in both the PDU and msg.
                        sourceAddress = new Address(mapping.getProperty(msg.getMessageContentType() + ".charge.number"));
                        request.setSourceAddr(sourceAddress.getTon(),
                                sourceAddress.getNpi(),
                                sourceAddress.getAddress());
                        msg.setSourceAddress(logicaAddressToString(request.getSourceAddr()));
                    }
                }
            }

            if (msg.hasExpectedMessageTransportType() && !cutSibincoExtraTLVs) {
                request.setExtraOptional(new TLVByte(CBB_TLVs.EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG,
                        msg.getExpectedMessageTransportType()));
            }

            if (msg.hasExpectedMessageContentType()) {
                try {
                    if (!cutSibincoExtraTLVs) {
                        request.setExtraOptional(new TLVString(CBB_TLVs.EXPECTED_MESSAGE_CONTENT_TYPE_TAG,
                                msg.getExpectedMessageContentType()));
                    }
                } catch (TLVException e) {
                    logger.error("Could not set extra optional TLV. TAG=18693; VALUE=" +
                            msg.getExpectedMessageContentType(), e);
                }
            }

            if (msg.hasSdpResponseType()) {
                request.setExtraOptional(new TLVByte(SDP_TLVs.RESPONSE_TYPE, msg.getSdpResponseType()));
            }


            if (msg.hasDeliverRoute()) {
                try {
                    request.setExtraOptional(new TLVString(InKor_TLVs.DELIVER_ROUTE, msg.getDeliverRoute()));
                } catch (TLVException e) {
                    logger.warn("Could not set InKor specific TLV (0x1402). Value: " +
                            msg.getDeliverRoute(), e);
                }
            } else {
                if (InKorMapping.getInstance().lookup(msg.getDestinationAddress()) != null) {
                    try {
                        request.setExtraOptional(new TLVString(InKor_TLVs.DELIVER_ROUTE, InKorMapping.getInstance().lookup(msg.getDestinationAddress())));
                    } catch (TLVException e) {
                        logger.warn("Could not set InKor specific TLV (0x1402). Value: " +
                                InKorMapping.getInstance().lookup(msg.getDestinationAddress()), e);
                    }
                }
            }

            if (msg.hasDialogDirective()) {
                byte[] value = new byte[1];
                value[0] = msg.getDialogDirective();
                try {
                    request.setExtraOptional(new TLVOctets(PORTAL_TLVs.DIALOG_DIRECTIVE, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set Portal TLV DIALOG_DIRECTIVE (0x4910)& Value: " +
                            msg.getDialogDirective());
                }
            }

            if (msg.hasLifeChargingId()) {
                byte[] value = new byte[1];
                value[0] = msg.getLifeChargingId();
                try {
                    request.setExtraOptional(new TLVOctets(LifeComUA_TLVs.CHARGING_ID, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set Life :) TLV CHARGING_ID (0x2010)& Value: " +
                            msg.getLifeChargingId());
                }
            }
            if (msg.hasImsi()) {
                try {
                    byte[] value = msg.getImsi().getBytes("ISO8859-1");
                    request.setExtraOptional(new TLVOctets(Routing_TLVs.IMSI_TAG, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set IMSI TLV", e);
                } catch (UnsupportedEncodingException e) {
                    logger.warn("Could not set IMSI TLV", e);
                }
            }
            if (msg.hasMscAddress()) {
                try {
                    byte[] value = msg.getMscAddress().getBytes("ISO8859-1");
                    request.setExtraOptional(new TLVOctets(Routing_TLVs.MSC_ADDRESS_TAG, new ByteBuffer(value)));
                } catch (TLVException e) {
                    logger.warn("Could not set MSC_ADDRESS TLV", e);
                } catch (UnsupportedEncodingException e) {
                    logger.warn("Could not set MSC_ADDRESS TLV", e);
                }
            }
            String encstr = msg.getEncodingString();

            try {
                // In transit mode the raw bytes go into message_payload whatever their length;
                // outside it the possibly recoded bytes do the same, and an empty or null body
                // sets no payload.
                if (transitMode) {
                    request.setMessagePayload(new ByteBuffer(msg.getMessage()));
                } else {
                    byte[] msgData = msg.getMessage();
                    if (msgData != null && msgData.length > 0) {
                        if (msg.getEncoding() == Message.ENCODING_7BIT) {
                            if (defaultDCSIsLatin1() && isLatin1Supported()) {
                                // translate to latin1 bytes
                                String text = msg.getTextData() == null ?
                                        "" : GSM7CharSet.decode(msg.getTextData());

                                if (msg.hasUDH()) {
                                    byte[] msgTextData = text.getBytes("ISO8859_1");
                                    msgData = new byte[msg.getUdh().length + msgTextData.length];
                                    System.arraycopy(msg.getUdh(), 0, msgData, 0, msg.getUdh().length);
                                    System.arraycopy(msgTextData, 0, msgData, msg.getUdh().length, msgTextData.length);
                                } else {
                                    msgData = text.getBytes("ISO8859_1");
                                }
                                // encstr only feeds the debug line below, since setMessagePayload
                                // takes the bytes without a charset name.
                                encstr = "ISO8859_1";
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Connector has latin1 default but " +
                                            "7bit msg supplied, recoding to latin1");
                                }
                            }
                        } else if (msg.getEncoding() == Message.ENCODING_LATIN1) {
                            if (!isLatin1Supported()) {
                                // translate from latin1 bytes
                                request.setDataCoding((byte) 0);

                                if (msg.hasUDH()) {
                                    byte[] msgTextData =
                                            GSM7CharSet.encode(msg.getTextData() == null ?
                                                    "" : new String(msg.getTextData(), "ISO8859_1"));
                                    msgData = new byte[msg.getUdh().length + msgTextData.length];
                                    System.arraycopy(msg.getUdh(), 0, msgData, 0, msg.getUdh().length);
                                    System.arraycopy(msgTextData, 0, msgData, msg.getUdh().length, msgTextData.length);
                                } else {
                                    msgData = GSM7CharSet.encode(new String(msgData, "ISO8859_1"));
                                }
                                encstr = "GSM7";
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Connector has no latin1 support but " +
                                            "latin1 msg supplied, recoding to 7bit");
                                }
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Set request message DCS=" +
                                    (request.getDataCoding() & 0xff) +
                                    " encstr=" + encstr);
                        }
                        request.setMessagePayload(new ByteBuffer(msgData));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                // The message names the message's original charset, not the one chosen during
                // recoding.
                throw new SMPPException("Unsupported encoding \"" + msg.getEncodingString() + '"', e);
            } catch (Throwable e) {
                throw new SMPPException("Couldn't set short message data ", e);
            }

        } catch (WrongLengthOfStringException e) {
            logger.error("Couldn't send message: incorrect message", e);
            throw new SMPPException("Couldn't send message: incorrect message", e);
        }

        return request;
    }

    /**
     * Sends SMPP message.
     * Message is given in abstract, transport independent form.
     *
     * @param msg
     * @throws SMPPException
     */
    public void sendMessage(Message msg) throws ru.selrovan.smpp.SMPPException {
        // Always draws a new sequence number for the message.
        sendMessage(msg, true);
    }

    /**
     * Builds a DATA_SM for messages of PDU.TYPE_DATA and a SUBMIT_SM for every other type, numbers
     * it and sends it on the submitter session. With assignSequenceNumber the PDU takes a new
     * number that is written back to msg, so the later response can be matched; otherwise the
     * number already in msg is used, such as one reserved by assignSequenceNumber(Message). A send
     * failure shuts the connector down when it is still connected and throws SMPPException.
     */
    public void sendMessage(Message msg, boolean assignSequenceNumber) throws ru.selrovan.smpp.SMPPException {
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        if (msg.getType() == PDU.TYPE_DATA) {
            DataSM request = prepareDataSm(msg);
            if (assignSequenceNumber) {
                // Numbering and copying to msg happen under the session lock, the same lock
                // assignSequenceNumber(Message), respond and enquireLink take.
                synchronized (session) { // while sequence number is assigned...
                    request.assignSequenceNumber();
                    msg.setSequenceNumber(request.getSequenceNumber());
                }
            } else {
                request.setSequenceNumber(msg.getSequenceNumber());
            }
            // formatDateToGSM returns an empty string for a message without validity period, so
            // the log line still builds.
            if (logger.isInfoEnabled()) {
                logger.info("DATA_SM: oa=" + logicaAddressToString(request.getSourceAddr()) +
                        "; da=" + logicaAddressToString(request.getDestAddr()) +
                        "; conn=" + getName() + ':' + getConnectionId() +
                        "; sn=" + request.getSequenceNumber() +
                        "; validityPeriod=" + formatDateToGSM(msg.getValidityPeriod()) +
                        (msg.hasUDH() ? "; UDH: " + msg.getUdhString() : "") +
                        "; DATA: " + msg.getMessageString());
            }
            try {
                getSubmitterSession().data(request);
            } catch (Throwable e) {
                logger.error("Couldn't send message", e);
                // connected is read without isShuttingGuard here; shutdown itself drops a second
                // concurrent call.
                if (connected) {
                    shutdown();
                }
                throw new SMPPException("Couldn't send message", e);
            }
        } else {  // it is SUBMIT_SM
            SubmitSM request = prepareSubmitSm(msg);
            if (assignSequenceNumber) {
                synchronized (session) { // while sequence number is assigned...
                    request.assignSequenceNumber();
                    msg.setSequenceNumber(request.getSequenceNumber());
                }
            } else {
                request.setSequenceNumber(msg.getSequenceNumber());
            }
            if (logger.isInfoEnabled()) {
                logger.info("SUBMIT_SM: ao=" + logicaAddressToString(request.getSourceAddr()) +
                        "; da=" + logicaAddressToString(request.getDestAddr()) +
                        "; conn=" + getName() + ':' + getConnectionId() +
                        "; sn=" + request.getSequenceNumber() +
                        "; validityPeriod=" + formatDateToGSM(msg.getValidityPeriod()) +
                        (msg.hasUDH() ? "; UDH: " + msg.getUdhString() : "") +
                        "; DATA: " + msg.getMessageString());
            }
            try {
                getSubmitterSession().submit(request);
            } catch (Throwable e) {
                logger.error("Couldn't send message", e);
                if (connected) {
                    shutdown();
                }
                throw new SMPPException("Couldn't send message", e);
            }
        }
    }

    /**
     * Reserves a sequence number without sending anything: a SubmitSM that is thrown away draws
     * the next number under the session lock, and msg keeps it for a later sendMessage(msg,
     * false).
     */
    public void assignSequenceNumber(Message msg) throws ru.selrovan.smpp.SMPPException {
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        SubmitSM request = new SubmitSM();
        synchronized (session) {
            request.assignSequenceNumber();
            msg.setSequenceNumber(request.getSequenceNumber());
        }
    }

    /**
     * Sends SMPP response.
     *
     * @param resp
     * @throws SMPPException
     */
    public void respond(Response resp) throws SMPPException {
        // Sends a response on the receiver session under the session lock. A wrong session state
        // is only logged, so the caller returns normally; a response lacking required values
        // throws SMPPException; any other failure shuts the connector down and is not rethrown.
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        try {
            synchronized (session) {
                getReceiverSession().respond(resp);
            }
        } catch (WrongSessionStateException e) {
            // Enquire-link responses get a shorter warning without the sequence number and command
            // id.
            if (resp instanceof EnquireLinkResp) {
                logger.warn("Attempt to send enquire link response in wrong session state", e);
            } else {
                logger.warn("Wrong session state conn=" + getName() + ':' + getConnectionId() +
                        " sn=" + resp.getSequenceNumber() +
                        " for cmd=" + resp.getCommandId(), e);
            }
        } catch (ValueNotSetException e) {
            logger.error("Couldn't response: incorrect response", e);
            throw new SMPPException("Couldn't response: incorrect response", e);
        } catch (Throwable e) {
            logger.error("Couldn't respond, connection shutdown.", e);
            // After this shutdown the connector is disconnected even though respond returns
            // without an exception.
            shutdown();
        }
    }

    /**
     * Sends response.
     * Same as respond(...), but this method automatically creates SMPP response
     * from SMPP pdu.
     *
     * @param pdu
     */
    public void sendResponse(PDU pdu) throws SMPPException {
        // Acknowledges a received PDU: a DATA_SM gets DATA_SM_RESP and any other type gets
        // DELIVER_SM_RESP. The response carries the request's sequence number and the status
        // stored on pdu, so a non-zero status there answers with a rejection.
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }

        Response response;

        switch (pdu.getType()) {
            case PDU.TYPE_DATA: {
                response = new DataSMResp();
                break;
            }
            default: {    // it's deliver_sm
                response = new DeliverSMResp();
                break;
            }
        }

        response.setSequenceNumber(pdu.getSequenceNumber());
        response.setCommandStatus(pdu.getStatus());

        respond(response);
        if (logger.isDebugEnabled()) {
            logger.debug((pdu.getType() == PDU.TYPE_DELIVER ? "DELIVER_SM_RESP" : "DATA_SM_RESP") +
                    " send: conn=" + getName() + ':' + getConnectionId() +
                    " sn=" + response.getSequenceNumber() +
                    " status=" + response.getCommandStatus());
        }
    }

    /**
     * Formats date as SMPP absolute time (YYMMDDhhmmsstnnp) in the local time zone.
     *
     * @param date
     */
    protected String formatDateToGSM(Date date) {
        // A null date gives an empty string. Otherwise the result is yyMMddHHmmss, the first
        // millisecond digit as tenths, the zone offset in quarter hours as two digits, then its
        // sign. Milliseconds 678 give tenths 6; a raw offset of +3 hours gives 10800000 / 900000 =
        // 12, written 12+; -5 hours gives -20, written 20-. Daylight time adds a flat 3600000 ms,
        // one hour, to the raw offset.
        if (date == null) {
            return "";
        }

        SimpleDateFormat sf = new SimpleDateFormat("yyMMddHHmmssSSS");
        TimeZone timeZone = sf.getTimeZone();
        sf.setTimeZone(timeZone);

        // offset from UTC in quarter hours
        int offset = (timeZone.getRawOffset() +
                (timeZone.inDaylightTime(date) ? 3600000 : 0)) / 900000;
        int absOffset = Math.abs(offset);
        return sf.format(date).substring(0, 13) +
                (absOffset < 10 ? ("0" + String.valueOf(absOffset)) : String.valueOf(absOffset)) +
                (offset < 0 ? "-" : "+");
    }

    /**
     * Turns the library's PDU address back into the text form Address parses, so the log and msg
     * show addresses the same way they are read.
     */
    protected String logicaAddressToString(com.mimedex.smpp.pdu.Address address) {
        return new Address(address.getTon(), address.getNpi(), address.getAddress()).getAddressString();
    }

    /**
     * Sends an ENQUIRE_LINK under the session lock. A wrong session state is only logged; any
     * other failure is thrown as SMPPException, and unlike sendMessage the connector is not shut
     * down here.
     */
    public void enquireLink() throws ru.selrovan.smpp.SMPPException {
        if (!isConnected()) {
            throw new SMPPNotConnectedException();
        }
        try {
            synchronized (session) {
                EnquireLink req = new EnquireLink();

                session.enquireLink(req);
                if (logger.isDebugEnabled()) {
                    logger.debug("ENQUIRE_LINK_REQ sent: conn=" + getName() + ':' +
                            getConnectionId() + " sn=" + req.getSequenceNumber());
                }
            }
        } catch (WrongSessionStateException e) {
            logger.warn("Attempt to send enquire link in wrong session state", e);
        } catch (Throwable e) {
            throw new SMPPException("Could not send enquire link request", e);
        }
    }

    /**
     * Sending and responding go through separate hooks that both return the one shared session
     * here; an override can make them use different sessions.
     */
    protected Session getSubmitterSession() {
        return session;
    }

    protected Session getReceiverSession() {
        return session;
    }

    public int getMessageRejectedByMaskErrorCode() {
        return messageRejectedByMaskErrorCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public boolean isReceiptCorrectionEnabled() {
        return correctReceipt;
    }

    /**
     * Called when the session's receiver stops; shuts the connector down unless it is already
     * marked disconnected, reading connected without isShuttingGuard.
     */
    private class ReceiverTerminatedListenerImpl implements ReceiverTerminatedListener {
        public void receiverTerminated(Object source) {
            if (!connected) {
                return;
            }
            shutdown();
        }
    }

}
