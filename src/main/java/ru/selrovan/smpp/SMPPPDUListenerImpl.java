/*
 * Receives each PDU the SMSC sends on a connector's session and drops it if the connector is no
 * longer connected; otherwise it records activity and dispatches on the command id. Incoming
 * DELIVER_SM and DATA_SM, and the SUBMIT_SM_RESP, DATA_SM_RESP and ENQUIRE_LINK_RESP responses,
 * are turned into the connector's own Message and response objects and passed to receivePDU. An
 * ENQUIRE_LINK is answered at once through respond. Optional parameters are copied only when
 * present, and delivery receipts may get their id and state from the message text when the
 * connector enables that.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.DataSM;
import com.mimedex.smpp.pdu.DataSMResp;
import com.mimedex.smpp.pdu.DeliverSM;
import com.mimedex.smpp.pdu.EnquireLinkResp;
import com.mimedex.smpp.pdu.MessageRequest;
import com.mimedex.smpp.pdu.PDU;
import com.mimedex.smpp.pdu.SubmitSMResp;
import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.pdu.tlv.TLVOctets;

import org.apache.log4j.Category;

/**
 * Turns the PDUs that the SMSC sends on a connector's session into
 * Messages and responses, and hands them to the connector.
 */
public class SMPPPDUListenerImpl implements ServerPDUEventListener {
    /**
     * Static and protected, so every listener and any subclass log to the same log4j category.
     */
    protected static Category logger = Category.getInstance(SMPPPDUListenerImpl.class);

    /*
     * Receipt states in the order of their message_state values, from 1.
     */
    private static final String[] RECEIPT_STATES = {
            "ENROUTE", "DELIVRD", "EXPIRED", "DELETED", "UNDELIV", "ACCEPTD", "UNKNOWN", "REJECTD"
    };

    /**
     * The connector whose session this listener serves; every parsed result, response and status
     * class goes through it.
     */
    private ConnectorImpl connector;

    public SMPPPDUListenerImpl(ConnectorImpl connector) {
        this.connector = connector;
    }

    public ConnectorImpl getConnector() {
        return connector;
    }

    public void handleEvent(ServerPDUEvent event) {
        PDU pdu = event.getPDU();
        // The check comes before markActivity, so a PDU that arrives after the connection closed
        // neither counts as activity nor reaches the connector.
        if (!connector.isConnected()) {
            logger.warn("PDU type=" + pdu.getCommandId() + " rcvd on closed connection, ignoring: " + describe(pdu));
            return;
        }
        connector.markActivity();

        // Command ids with the top bit 0x80000000 set are responses, e.g. SUBMIT_SM is 0x00000004
        // and its response 0x80000004.
        switch (pdu.getCommandId()) {
            case 0x00000005: // DELIVER_SM
                if (logger.isDebugEnabled()) {
                    logger.debug("DELIVER_SM rcvd: " + describe(pdu));
                }
                // DELIVER_SM goes through parseDeliverSM, which adds the protocol id that the
                // DATA_SM path below leaves out.
                connector.receivePDU(parseDeliverSM((DeliverSM) pdu));
                break;
            case 0x00000103: // DATA_SM
                if (logger.isDebugEnabled()) {
                    logger.debug("DATA_SM rcvd: " + describe(pdu));
                }
                connector.receivePDU(parseMessage((DataSM) pdu));
                break;
            case 0x80000004: // SUBMIT_SM_RESP
                if (logger.isDebugEnabled()) {
                    logger.debug("SUBMIT_SM_RESP rcvd: " + describe(pdu));
                }
                SubmitSMResp response = (SubmitSMResp) pdu;
                SubmitResponse sresp = new SubmitResponse(response.getCommandId(), response.getSequenceNumber(),
                        response.getCommandStatus(), response.getMessageId());
                // The connector derives the status class from the command status; it is set before
                // receivePDU so the receiver already sees it.
                sresp.setStatusClass(connector.createStatusClass(sresp.getStatus()));
                connector.receivePDU(sresp);
                break;
            case 0x80000103: // DATA_SM_RESP
                if (logger.isDebugEnabled()) {
                    logger.debug("DATA_SM_RESP rcvd: " + describe(pdu));
                }
                connector.receivePDU(parseDataSMResp((DataSMResp) pdu));
                break;
            case 0x00000015: // ENQUIRE_LINK
                if (logger.isDebugEnabled()) {
                    logger.debug("ENQUIRE_LINK rcvd: " + describe(pdu));
                }
                EnquireLinkResp resp = new EnquireLinkResp();
                // The response must carry the request's sequence number, since the SMSC matches
                // the answer to its ENQUIRE_LINK by that number.
                resp.setSequenceNumber(pdu.getSequenceNumber());
                try {
                    connector.respond(resp);
                } catch (SMPPException e) {
                    // A failed answer is only logged and not rethrown, so the listener returns
                    // normally and goes on to later PDUs.
                    logger.error("Could not respond to enquire link: " + describe(pdu), e);
                }
                break;
            case 0x80000015: // ENQUIRE_LINK_RESP
                if (logger.isDebugEnabled()) {
                    logger.debug("ENQUIRE_LINK_RESP rcvd: " + describe(pdu));
                }
                connector.receivePDU(new EnquireLinkResponse(pdu.getCommandId(), pdu.getSequenceNumber(),
                        pdu.getCommandStatus()));
                break;
            case 0x80000000: // GENERIC_NACK
                // A GENERIC_NACK is logged as an error but never passed to the connector, so the
                // request it refers to gets no response object from this listener.
                logger.error("GENERIC_NACK rcvd: " + describe(pdu));
                break;
            default:
                // Any other command id goes to handleExtensionEvent, which subclasses can override
                // to handle commands of their own.
                handleExtensionEvent(event);
                break;
        }
    }

    /**
     * Handles a PDU of a command that plain SMPP has no use for here.
     */
    protected void handleExtensionEvent(ServerPDUEvent event) {
        // By default the PDU is only logged and then dropped.
        logger.warn("Unsupported type of pdu: type=" + event.getPDU().getCommandId() + " " + describe(event.getPDU()));
    }

    protected Message parseDeliverSM(DeliverSM deliverSM) {
        Message msg = parseMessage(deliverSM);
        // The protocol id is a signed byte; masking with 0xff gives 0..255, so (byte)0xC0 becomes
        // 192, not -64.
        msg.setProtocolId(deliverSM.getProtocolId() & 0xff);
        return msg;
    }

    private Message parseMessage(MessageRequest pdu) {
        // The short_message octets as received; an empty array means the text, if any, is in
        // message_payload.
        byte[] data = pdu.getShortMessageData().getBuffer();
        Message msg = new Message(pdu.getCommandId(), pdu.getSequenceNumber(), pdu.getCommandStatus(),
                connector.getName(), connector.getOperatorName(),
                connector.logicaAddressToString(pdu.getSourceAddr()),
                connector.logicaAddressToString(pdu.getDestAddr()),
                pdu.getDataCoding() & 0xff, data, connector.cutTonNpiTrID);
        msg.setEsmClass(pdu.getEsmClass());
        msg.setServiceType(pdu.getServiceType());
        try {
            // message_payload is used only when short_message is empty, so a PDU carrying both
            // keeps its short_message; the payload is decoded with the Message's own encoding.
            if (data.length == 0 && pdu.hasMessagePayload()) {
                msg.setMessage(pdu.getMessagePayload().getBuffer(), msg.getEncoding());
            }
            if (pdu.hasUssdServiceOp()) {
                // The masks turn signed Java bytes and shorts into unsigned values: a
                // ussd_service_op of (byte)0x81 becomes 129, and a user_message_reference of
                // (short)0x8001 becomes 32769.
                msg.setUssdServiceOp(pdu.getUssdServiceOp() & 0xff);
            }
            if (pdu.hasUserMessageReference()) {
                msg.setUserMessageReference(pdu.getUserMessageReference() & 0xffff);
            }
            if (pdu.hasSourcePort()) {
                msg.setSourcePort(pdu.getSourcePort());
            }
            if (pdu.hasDestinationPort()) {
                msg.setDestinationPort(pdu.getDestinationPort());
            }
            if (pdu.hasSarMsgRefNum()) {
                msg.setSarMsgRefNum(pdu.getSarMsgRefNum());
            }
            if (pdu.hasSarTotalSegments()) {
                msg.setSarTotalSegments(pdu.getSarTotalSegments());
            }
            if (pdu.hasSarSegmentSeqnum()) {
                msg.setSarSegmentSeqnum(pdu.getSarSegmentSeqnum());
            }
            if (pdu.hasItsSessionInfo()) {
                msg.setItsSessionInfo(pdu.getItsSessionInfo() & 0xffff);
            }
            if (pdu.hasUserResponseCode()) {
                msg.setUserResponseCode(pdu.getUserResponseCode());
            }
            if (pdu.hasNetworkErrorCode()) {
                msg.setNetworkErrorCode(pdu.getNetworkErrorCode().getBuffer());
            }
            // These three tags have no field of their own in the PDU and are read from its extra
            // optionals; each setter receives null when its tag is absent.
            msg.setDeliverRoute(extraString(pdu, InKor_TLVs.DELIVER_ROUTE));
            msg.setImsi(extraString(pdu, Routing_TLVs.IMSI_TAG));
            msg.setMscAddress(extraString(pdu, Routing_TLVs.MSC_ADDRESS_TAG));

            // Bit 0x04 of esm_class marks a delivery receipt; only then are the receipted id and
            // message state read.
            if ((pdu.getEsmClass() & 0x04) != 0) {
                msg.setReceipt(true);
                if (pdu.hasReceiptedMessageId()) {
                    msg.setReceiptedMessageId(pdu.getReceiptedMessageId());
                }
                if (pdu.hasMessageState()) {
                    msg.setMessageState(pdu.getMessageState());
                }
                // Correction runs after the TLVs are read, so it only fills what they left unset.
                if (connector.isReceiptCorrectionEnabled()) {
                    correctReceipt(msg);
                }
            }
        } catch (Exception e) {
            // One try covers all the optionals: the first failure is logged and the later
            // parameters are skipped, but the Message with whatever was set so far is still
            // returned.
            logger.error("Could not parse optional parameters: " + describe(pdu), e);
        }
        return msg;
    }

    /*
     * Value of an optional parameter that the PDU has no field for, as text.
     */
    private String extraString(PDU pdu, short tag) throws Exception {
        // The cast relies on tags unknown to the PDU being held as TLVOctets; null means the tag
        // was not sent.
        TLVOctets tlv = (TLVOctets) pdu.getExtraOptional(tag);
        if (tlv == null) {
            return null;
        }
        byte[] value = tlv.getValue().getBuffer();
        // One trailing zero is dropped, so the octets of "ROUTE1\0" give "ROUTE1"; a value without
        // a zero is kept whole, and an empty value gives an empty string.
        int length = value.length > 0 && value[value.length - 1] == 0 ? value.length - 1 : value.length;
        return new String(value, 0, length, "ISO8859-1");
    }

    /*
     * Takes the receipted message id and the state of a receipt from its text
     * when the TLVs lack them.
     */
    private void correctReceipt(Message msg) {
        // The leading space lets a field at the very start of the text match the space-prefixed
        // search in receiptField, e.g. "id:1 stat:DELIVRD" becomes " id:1 stat:DELIVRD".
        String text = ' ' + msg.getMessageString();
        if (msg.getReceiptedMessageId() == null) {
            msg.setReceiptedMessageId(receiptField(text, "id:"));
        }
        if (!msg.hasMessageState()) {
            String stat = receiptField(text, "stat:");
            // A state name maps to its array index plus one, so DELIVRD at index 1 gives
            // message_state 2; an absent or unknown stat leaves the state unset.
            for (int i = 0; i < RECEIPT_STATES.length; i++) {
                if (RECEIPT_STATES[i].equals(stat)) {
                    msg.setMessageState((byte) (i + 1));
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Receipt corrected: id=" + msg.getReceiptedMessageId() + " state=" + msg.getMessageState());
        }
    }

    private String receiptField(String text, String name) {
        // The search includes the leading space so that a name at the end of a longer word, such
        // as "xid:", does not match "id:".
        int pos = text.indexOf(' ' + name);
        if (pos == -1) {
            return null;
        }
        // The value runs from just after the name to the next space or the end of the text; for "
        // id:1 stat:DELIVRD" and "id:", the start is 0+1+3=4 and the end 5, giving "1".
        int end = text.indexOf(' ', pos + 1 + name.length());
        return text.substring(pos + 1 + name.length(), end == -1 ? text.length() : end);
    }

    private DataResponse parseDataSMResp(DataSMResp pdu) {
        DataResponse dresp = new DataResponse(pdu.getCommandId(), pdu.getSequenceNumber(),
                pdu.getCommandStatus(), pdu.getMessageId());
        // As for SUBMIT_SM_RESP, the status class comes from the connector before any optional is
        // read, so it is set even if reading them fails.
        dresp.setStatusClass(connector.createStatusClass(dresp.getStatus()));
        try {
            if (pdu.hasDeliveryFailureReason()) {
                dresp.setDeliveryFailureReason(pdu.getDeliveryFailureReason());
            }
            if (pdu.hasNetworkErrorCode()) {
                dresp.setNetworkErrorCode(pdu.getNetworkErrorCode().getBuffer());
            }
            if (pdu.hasAdditionalStatusInfoText()) {
                dresp.setAdditionalStatusInfoText(pdu.getAdditionalStatusInfoText());
            }
            if (pdu.hasDpfResult()) {
                dresp.setDpfResult(pdu.getDpfResult());
            }
        } catch (ValueNotSetException e) {
            // Only ValueNotSetException is caught here; the response is still returned with the
            // optionals read before the failure.
            logger.error("Could not parse optional parameters: " + describe(pdu), e);
        }
        return dresp;
    }

    private String describe(PDU pdu) {
        // Every log line names the connector, its connection id, and the PDU's sequence number and
        // status, so a PDU can be traced to its session.
        return "conn=" + connector.getName() + ':' + connector.getConnectionId() +
                " sn=" + pdu.getSequenceNumber() + " status=" + pdu.getCommandStatus();
    }
}
