/*
 * Turns WTS PDUs received from the library into Message objects and hands each one to the
 * connector's receivePDU. handleExtensionEvent looks at the command id. A WTS request becomes an
 * AACK if its operation code says so, and a command otherwise. A WTS response becomes an ack.
 * createMessage fills the fields every kind shares, and each parse method adds the fields for its
 * own kind. PDUs with any other command id are dropped without a log entry.
 */
package ru.selrovan.smpp.wts;

import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.pdu.PDU;
import com.mimedex.smpp.pdu.WTSAAck;
import com.mimedex.smpp.pdu.WTSAck;
import com.mimedex.smpp.pdu.WTSCommand;
import com.mimedex.smpp.pdu.WTSRequest;

import ru.selrovan.smpp.ConnectorImpl;
import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.SMPPPDUListenerImpl;

public class WTSPDUListener extends SMPPPDUListenerImpl {

	public WTSPDUListener(ConnectorImpl connector) {
		super(connector);
	}

	protected void handleExtensionEvent(ServerPDUEvent event) {
		PDU pdu = event.getPDU();
		if (pdu.getCommandId() == Message.TYPE_WTS_REQUEST) {
			WTSRequest request = (WTSRequest)pdu;
			if (request.getOperationCode() == Message.WTS_OPERATION_CODE_AACK) {
				if (logger.isDebugEnabled())
					logger.debug("SR_AACK rcvd: conn="+getConnector().getName()+":"+getConnector().getConnectionId()+
							" sn="+pdu.getSequenceNumber()+" status="+pdu.getCommandStatus());
				// The generic WTSRequest is wrapped as a WTSAAck so its error code can be read.
				getConnector().receivePDU(parseWTSAAck(new WTSAAck(request)));
			} else {
				if (logger.isDebugEnabled())
					logger.debug("SR_COMMAND rcvd: conn="+getConnector().getName()+":"+getConnector().getConnectionId()+
							" sn="+pdu.getSequenceNumber()+" status="+pdu.getCommandStatus());
				getConnector().receivePDU(parseWTSCommand(new WTSCommand(request)));
			}
		} else if (pdu.getCommandId() == Message.TYPE_WTS_RESPONSE) {
			if (logger.isDebugEnabled())
				logger.debug("SR_ACK rcvd: conn="+getConnector().getName()+":"+getConnector().getConnectionId()+
						" sn="+pdu.getSequenceNumber()+" status="+pdu.getCommandStatus()+ " reqRef="+((WTSAck)pdu).getRequestReference());
			getConnector().receivePDU(parseWTSAck((WTSAck)pdu));
		}
	}

	private Message createMessage(PDU pdu) {
		Message message = new Message();
		// The source address is the connector's default SME address, not a value taken from the
		// PDU.
		message.setSourceAddress(getConnector().getDefaultSmeAddress());
		// Sequence number and status are copied so that a later sendResponse for this Message
		// echoes them back to the peer.
		message.setSequenceNumber(pdu.getSequenceNumber());
		message.setStatus(pdu.getCommandStatus());
		return message;
	}

	private Message parseWTSAAck(WTSAAck request) {
		final Message message = createMessage(request);
		message.setType(Message.TYPE_WTS_REQUEST);
		message.setWtsOperationCode(Message.WTS_OPERATION_CODE_AACK);
		// The error code is stored as an int, while the status below is worked out from the full
		// long value.
		message.setWTSErrorCode((int)request.getErrorCode());
		final long errCode = request.getErrorCode();
		// error status: 0 for success, 1 for error codes 1, 2 and 21, 2 for any other code
		if (errCode == 0L) {
			message.setWtsErrorStatus(Message.WTS_ERROR_STATUS_SUCCESS);
		} else if (errCode == 1L || errCode == 2L || errCode == 21L) {
			message.setWtsErrorStatus(Message.WTS_ERROR_STATUS_TEMP);
		} else {
			// For example, code 3 or a negative code lands here as permanent.
			message.setWtsErrorStatus(Message.WTS_ERROR_STATUS_PERM);
		}
		message.setWtsRequestReference(request.getRequestReference());
		return message;
	}

	private Message parseWTSCommand(WTSCommand request) {
		final Message message = createMessage(request);
		message.setType(Message.TYPE_WTS_REQUEST);
		message.setWtsOperationCode(Message.WTS_OPERATION_CODE_COMMAND);
		message.setWTSServiceName(request.getServiceName());
		message.setWTSUserId(request.getUserId());
		message.setWtsRequestReference(request.getRequestReference());
		return message;
	}

	private Message parseWTSAck(WTSAck pdu) {
		final Message message = createMessage(pdu);
		// An ack carries no operation code, so only the type and the request reference tell it
		// apart.
		message.setType(Message.TYPE_WTS_RESPONSE);
		message.setWtsRequestReference(pdu.getRequestReference());
		return message;
	}
}
