/*
 * Sends WTS requests and acknowledgements over a library session, and plugs the WTS session and
 * listener into the base connector. sendMessage turns a Message into a WTSCommand or WTSAAck,
 * chosen by its operation code, sets its sequence number and sends it through WTSSession.command.
 * sendResponse answers a received WTS request with a WTSAck that echoes the request's reference,
 * sequence number and status. Any failure while sending is logged, closes the connection if it is
 * still marked connected, and is rethrown as an SMPPException.
 */
package ru.selrovan.smpp.wts;

import com.mimedex.smpp.Connection;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.Session;
import com.mimedex.smpp.pdu.PDU;
import com.mimedex.smpp.pdu.Response;
import com.mimedex.smpp.pdu.WTSAAck;
import com.mimedex.smpp.pdu.WTSAck;
import com.mimedex.smpp.pdu.WTSCommand;

import ru.selrovan.smpp.ConnectorImpl;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.SMPPException;
import ru.selrovan.smpp.SMPPNotConnectedException;

public class WTSConnector extends ConnectorImpl {

	public void sendMessage(Message msg, boolean assignSequenceNumber) throws SMPPException,
			SMPPNotConnectedException {

		if (!isConnected()) {
			throw new SMPPNotConnectedException();
		} else {
			// Messages of any other type fall through this check, so nothing is sent and nothing
			// is logged for them.
			if (msg.getType() == Message.TYPE_WTS_REQUEST) {
				try {
					if (msg.getWtsOperationCode() == Message.WTS_OPERATION_CODE_COMMAND) {
						WTSCommand request = new WTSCommand();
						// The sequence number is set before the PDU goes out, so the number
						// returned in the reply matches the one recorded on the Message.
						fillSequenceNumber(msg, request, assignSequenceNumber);
						request.setRequestReference(msg.getWtsRequestReference());
						request.setUserId(msg.getWTSUserId());
						request.setServiceName(msg.getWTSServiceName());
						((WTSSession)session).command(request);
						// The guard means the string building and the formatDateToGSM call run
						// only when debug logging is on.
						if (logger.isDebugEnabled())
							logger.debug("SR_COMMAND: dst="+msg.getDestinationAddress()+"; conn="+getName()+":"+getConnectionId()+"; sn=" +
									request.getSequenceNumber()+"; validityPeriod="+formatDateToGSM(msg.getValidityPeriod())+
									(msg.hasUDH()? "; UDH: "+msg.getUdhString():"")+"; USER_ID: "+msg.getWTSUserId()+", Service name: "+msg.getWTSServiceName()+
										", reqRef: "+request.getRequestReference());
					} else if (msg.getWtsOperationCode() == Message.WTS_OPERATION_CODE_AACK) {
						WTSAAck request = new WTSAAck();
						fillSequenceNumber(msg, request, assignSequenceNumber);
						request.setRequestReference(msg.getWtsRequestReference());
						request.setErrorCode(msg.getWTSErrorCode());
						((WTSSession)session).command(request);
						if (logger.isDebugEnabled())
							logger.debug("SR_AACK: dst="+msg.getDestinationAddress()+"; conn="+getName()+":"+getConnectionId()+"; sn=" +
									request.getSequenceNumber()+"; validityPeriod="+formatDateToGSM(msg.getValidityPeriod())+
									(msg.hasUDH()? "; UDH: "+msg.getUdhString():"")+"; USER_ID: "+msg.getWTSUserId()+", Service name: "+msg.getWTSServiceName()+
										", reqRef: "+request.getRequestReference());
					} else {
						// An unknown operation code is only logged: no exception is thrown and the
						// caller cannot tell that nothing was sent.
						logger.error("!!! Can't send WTS Request with unknown operation code !!!");
					}
				} catch (Throwable e) {
					// Any Throwable ends up here, including Errors and failures from building the
					// PDU.
					logger.error("Couldn't send message", e);
					if (connected)
						shutdown();
					throw new SMPPException("Couldn't send message", e);
				}
			}
		}
	}

	/**
	 * With assignSequenceNumber set, a new number is drawn from the PDU and copied back into msg,
	 * so the caller can match the reply. Otherwise the number already on msg is reused as it is.
	 */
	private void fillSequenceNumber(Message msg, PDU request, boolean assignSequenceNumber) {
		if (assignSequenceNumber)
			synchronized (session) {
				request.assignSequenceNumber();
				msg.setSequenceNumber(request.getSequenceNumber());
			}
		else
			request.setSequenceNumber(msg.getSequenceNumber());
	}

	protected Session createSession(Connection connection) {
		return new WTSSession(connection);
	}

	public void sendResponse(ru.selrovan.smpp.PDU pdu) throws SMPPException {
		if (!isConnected()) {
			throw new SMPPNotConnectedException();
		} else {
			if (pdu.getType() == Message.TYPE_WTS_REQUEST) {
				// Only WTS request PDUs reach this line, and they must be Message objects or the
				// cast fails. Their request reference is copied so the peer can match the ack.
				Response response = new WTSAck().setReqestReference(((Message)pdu).getWtsRequestReference());
				// Echoing the request's sequence number and status pairs this ack with the request
				// it answers.
				response.setSequenceNumber(pdu.getSequenceNumber());
				response.setCommandStatus(pdu.getStatus());
				respond(response);
				if (logger.isDebugEnabled())
					logger.debug("SR_ACK send: conn="+getName()+":"+getConnectionId()+" sn=" +
							response.getSequenceNumber()+" status="+response.getCommandStatus());
			} else {
				// Other PDU types get no response, and the method returns without throwing.
				logger.error("Unknown pdu received! PDU type="+pdu.getType());
			}
		}
	}

	public String getSourceAddress() {
		return getDefaultSmeAddress();
	}

	/**
	 * The base connector calls this to obtain the listener that turns incoming WTS PDUs into
	 * Messages.
	 */
	protected ServerPDUEventListener createPDUListener() {
		return new WTSPDUListener(this);
	}
}
