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
		// 66049: WTS request command id
		if (pdu.getCommandId() == 66049) {
			WTSRequest request = (WTSRequest)pdu;
			// -2147483647 (0x80000001): SR_AACK operation
			if (request.getOperationCode() == -2147483647L) {
				if (logger.isDebugEnabled())
					logger.debug("SR_AACK rcvd: conn="+getConnector().getName()+":"+getConnector().getConnectionId()+
							" sn="+pdu.getSequenceNumber()+" status="+pdu.getCommandStatus());
				getConnector().receivePDU(parseWTSAAck(new WTSAAck(request)));
			} else {
				if (logger.isDebugEnabled())
					logger.debug("SR_COMMAND rcvd: conn="+getConnector().getName()+":"+getConnector().getConnectionId()+
							" sn="+pdu.getSequenceNumber()+" status="+pdu.getCommandStatus());
				getConnector().receivePDU(parseWTSCommand(new WTSCommand(request)));
			}
		// -2147417599 (0x80010201): SR_ACK command id
		} else if (pdu.getCommandId() == -2147417599) {
			if (logger.isDebugEnabled())
				logger.debug("SR_ACK rcvd: conn="+getConnector().getName()+":"+getConnector().getConnectionId()+
						" sn="+pdu.getSequenceNumber()+" status="+pdu.getCommandStatus()+ " reqRef="+((WTSAck)pdu).getRequestReference());
			getConnector().receivePDU(parseWTSAck((WTSAck)pdu));
		}
	}

	private Message createMessage(PDU pdu) {
		Message message = new Message();
		message.setSourceAddress(getConnector().getDefaultSmeAddress());
		message.setSequenceNumber(pdu.getSequenceNumber());
		message.setStatus(pdu.getCommandStatus());
		return message;
	}

	private Message parseWTSAAck(WTSAAck request) {
		final Message message = createMessage(request);
		message.setType(66049);
		message.setWtsOperationCode(-2147483647);
		message.setWTSErrorCode((int)request.getErrorCode());
		final long errCode = request.getErrorCode();
		// error status: 0 for success, 1 for error codes 1, 2 and 21, 2 for any other code
		if (errCode == 0L) {
			message.setWtsErrorStatus(0);
		} else if (errCode == 1L || errCode == 2L || errCode == 21L) {
			message.setWtsErrorStatus(1);
		} else {
			message.setWtsErrorStatus(2);
		}
		message.setWtsRequestReference(request.getRequestReference());
		return message;
	}

	private Message parseWTSCommand(WTSCommand request) {
		final Message message = createMessage(request);
		message.setType(66049);
		message.setWtsOperationCode(1);
		message.setWTSServiceName(request.getServiceName());
		message.setWTSUserId(request.getUserId());
		message.setWtsRequestReference(request.getRequestReference());
		return message;
	}

	private Message parseWTSAck(WTSAck pdu) {
		final Message message = createMessage(pdu);
		message.setType(-2147417599);
		message.setWtsRequestReference(pdu.getRequestReference());
		return message;
	}
}
