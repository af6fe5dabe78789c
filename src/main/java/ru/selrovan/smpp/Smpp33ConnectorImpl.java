/*
 * Connects to an SMSC using SMPP 3.3, where sending needs a transmitter session separate from the
 * session the superclass opens. connectInternal runs the superclass connect first, then binds the
 * transmitter with its own PDU listener and termination listener, and getSubmitterSession hands
 * that session out for submits. The listener marks transmitter activity, turns submit, data and
 * enquire-link responses into this package's response objects for receivePDU, and answers
 * enquire-link requests on the transmitter. The outConnected flag and the superclass's connected
 * flag are read and written under isShuttingGuard, and shutdown closes the transmitter before the
 * superclass closes its part.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.ReceiverTerminatedListener;
import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.Session;
import com.mimedex.smpp.WrongSessionStateException;
import com.mimedex.smpp.pdu.BindTransmitter;
import com.mimedex.smpp.pdu.DataSMResp;
import com.mimedex.smpp.pdu.EnquireLink;
import com.mimedex.smpp.pdu.EnquireLinkResp;
import com.mimedex.smpp.pdu.SubmitSMResp;

import java.util.Properties;

import org.apache.log4j.Category;

public class Smpp33ConnectorImpl extends ConnectorImpl {
    private static Category logger = Category.getInstance(Smpp33ConnectorImpl.class);

    /**
    * session with write permissions
    */
    private Session outSession = null;

    /**
    * indicates that transmitter is connected
    */
    private boolean outConnected = false;

    /**
     * Time of the last transmitter activity, first set at construction and reset on each connect.
     */
    private long lastOutActivity = System.currentTimeMillis();

    /**
     * interfaceVersion ends as 0x33 whatever super.init sets, since it is assigned afterwards.
     */
    public void init(Properties config, String prefix) throws SMPPException {
        // since SMPP version 3.3 there are separate receiver and transmitter
        // sessions
        bindAsTransciever = false;

        super.init(config, prefix);

        // set this after super.init! (0x33 = SMPP 3.3)
        interfaceVersion = 0x33;
    }

    /**
    * connect to smsc
    */
    protected void connectInternal() throws SMPPException {
        // If this throws, no transmitter session is bound.
        super.connectInternal();

        if (logger.isDebugEnabled())
            logger.debug("Creating transmitter session");

        // The termination listener shuts the whole connector down when this session's receiver
        // ends.
        outSession = connectSession(
            new BindTransmitter(),
            new PDUListener(),
            new ReceiverTerminatedListenerImpl()
        );
	// Restarts the transmitter clock at connect so an old timestamp does not count as idle time.
	markOutActivity();

        if (logger.isDebugEnabled())
            logger.debug("Transmitter session created: " + outSession);
        
        // Set only after the bind succeeded, under the guard that shutdownInternal reads.
        synchronized (isShuttingGuard) {
            outConnected = true;
        }
    }

    /**
     * Both flags set, or only outConnected, closes the transmitter; neither set throws
     * NotConnectedException; only connected skips the transmitter. The superclass shutdown runs in
     * every case that doesn't throw.
     */
    protected void shutdownInternal() throws NotConnectedException {
        boolean needShutdown = false;
        synchronized (isShuttingGuard) {
            if (connected && outConnected) {
                needShutdown = true;
            }
            else if (!connected && !outConnected) {
                throw new NotConnectedException("Connector " + getName() + " is not connected");
            }
            else if (outConnected) {
                needShutdown = true;
            }
        }

        if (needShutdown) {
            if (logger.isDebugEnabled())
                logger.debug("Shuting down receiver session");
            // Closed outside the guard so a slow unbind does not hold the lock.
            shutdownSession(outSession);

            synchronized (isShuttingGuard) {
                outConnected = false;
            }
        }

        super.shutdownInternal();
    }

    /**
     * Submits go through the transmitter, not the superclass session.
     */
    protected Session getSubmitterSession() {
        return outSession;
    }

    public void markOutActivity() {
	lastOutActivity = System.currentTimeMillis();
    }

    public long getLastActivity() {
	// Returns the older time, so the less active session decides: 1000 and 5000 give 1000.
	if (lastActivity < lastOutActivity)
	    return lastActivity;
	else
	    return lastOutActivity;
    }

    public void enquireLink() throws SMPPException {
        try {
            // Each session is probed under its own lock, receiver first; if that throws, the
            // transmitter is not probed.
            synchronized (session) {
                 EnquireLink req = new EnquireLink();
                 session.enquireLink(req);
                 if (logger.isDebugEnabled())
                     logger.debug("ENQUIRE_LINK_REQ sent for " + "receiver:  conn=" + getName() + ":" + getConnectionId() + " sn=" + req.getSequenceNumber());
            }
            synchronized (outSession) {
                 EnquireLink req = new EnquireLink();
                 outSession.enquireLink(req);
                 if (logger.isDebugEnabled())
                     logger.debug("ENQUIRE_LINK_REQ sent for " + "transmitter:  conn=" + getName() + ":" + getConnectionId() + " sn=" + req.getSequenceNumber());
            }
        }
        catch (WrongSessionStateException e) {
            // A wrong session state is only logged; any other failure is wrapped and thrown.
            logger.warn("Attempt to send enquire link in wrong session state", e);
        }
        catch (Throwable e) {
            throw new SMPPException("Could not send enquire link request", e);
        }
    }

    private class ReceiverTerminatedListenerImpl implements ReceiverTerminatedListener {
        public void receiverTerminated(Object reason) {
            // Ignored once the connector is already disconnected.
            if (!connected)
                return;

            // this method should not be called if connection is not made as
            // receiver also was not created
            shutdown();
        }
    }

    private class PDUListener implements ServerPDUEventListener {
        public void handleEvent(ServerPDUEvent event) {
            com.mimedex.smpp.pdu.PDU pdu = event.getPDU();
            // PDUs after disconnect are logged and dropped without updating activity.
            if (!connected) {
                logger.warn("PDU type=" + pdu.getCommandId() + " rcvd on closed " +
                    "connection, ignoring: " + "conn=" + getName() + ":" +
                    getConnectionId() + " sn=" + pdu.getSequenceNumber() +
                    " status=" + pdu.getCommandStatus())
                ;
                return;
            }

	    // Any PDU on the transmitter counts as activity.
	    markOutActivity();

            switch (pdu.getCommandId()) {
                case 0x80000004: // SUBMIT_SM_RESP
                    if (logger.isDebugEnabled()) {
                        logger.debug("SUBMIT_SM_RESP rcvd: conn=" + getName() + ":" +
                            getConnectionId() + " sn=" + pdu.getSequenceNumber() +
                            " status=" + pdu.getCommandStatus())
                        ;
                    }
                    // The cast matches the command id checked above; the message id is kept with
                    // the status class derived from the status.
                    SubmitSMResp response = (SubmitSMResp)pdu;
                    SubmitResponse sresp = new SubmitResponse(response.getCommandId(), response.getSequenceNumber(), response.getCommandStatus(), response.getMessageId());
                    sresp.setStatusClass(createStatusClass(sresp.getStatus()));
                    receivePDU(sresp);
                    break;
                case 0x80000000: // GENERIC_NACK
                    logger.error("GENERIC_NACK rcvd: conn=" +
                        getName() + ":" +
                        getConnectionId() + " sn=" +
                        pdu.getSequenceNumber() + " status=" +
                        pdu.getCommandStatus())
                    ;
                    // A GENERIC_NACK is only logged and not passed to receivePDU.
                    break;
                case 0x80000015: // ENQUIRE_LINK_RESP
                    if (logger.isDebugEnabled())
                        logger.debug("ENQUIRE_LINK_RESP rcvd: conn=" +
                            getName() + ":" +
                            getConnectionId() + " sn=" +
                            pdu.getSequenceNumber() + " status=" +
                            pdu.getCommandStatus())
                        ;

                    receivePDU( new EnquireLinkResponse(pdu.getCommandId(), pdu.getSequenceNumber(), pdu.getCommandStatus()) );
                    break;
                case 0x00000015: // ENQUIRE_LINK
                    if (logger.isDebugEnabled())
                        logger.debug("ENQUIRE_LINK rcvd: conn=" +
                            getName() + ":" +
                            getConnectionId() + " sn=" +
                            pdu.getSequenceNumber() + " status=" +
                            pdu.getCommandStatus());

		    EnquireLinkResp resp = new EnquireLinkResp();
		    // The reply echoes the request's sequence number with status 0 and goes out on the
		    // transmitter; a send failure is logged, not thrown.
		    resp.setSequenceNumber(pdu.getSequenceNumber()); // set seq number
		    resp.setCommandStatus(0); // set cmd status
		    try {
			outSession.respond(resp);
		    } catch (Exception e) {
			logger.error("", e);
		    }
                    break;
                case 0x80000103: // DATA_SM_RESP
                    if (logger.isDebugEnabled())
                        logger.debug("DATA_SM_RESP rcvd: conn=" +
                            getName() + ":" +
                            getConnectionId() + " sn=" +
                            pdu.getSequenceNumber() + " status=" +
                            pdu.getCommandStatus());
                    DataSMResp dataResponse = (DataSMResp)pdu;
                    DataResponse dresp = new DataResponse(dataResponse.getCommandId(), dataResponse.getSequenceNumber(), dataResponse.getCommandStatus(), dataResponse.getMessageId());
                    dresp.setStatusClass(createStatusClass(dresp.getStatus()));
                    receivePDU(dresp);
                    break;
                // Other command ids are logged at debug level and otherwise ignored.
                default:
                    if (logger.isDebugEnabled())
                        logger.debug("Unsupported type of pdu in transmitter: type=" +
                            pdu.getCommandId() + " conn=" + getName() + ":" + getConnectionId() + " sn=" +
                            pdu.getSequenceNumber() + " status=" + pdu.getCommandStatus())
                        ;
                    break;
            }
        }
    }
}
