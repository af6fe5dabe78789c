/*
 * Decodes incoming deliver_sm messages for a Bercut link on top of the generic SMPPPDUListenerImpl
 * parsing. For binary messages it reads the text as Cp1251. When a UDH is present, it also keeps
 * the header bytes in front of the data and sets the UDHI bit. It then turns its_session_info into
 * a USSD service operation, using the optional expression from setShortcutRegexp to spot shortcut
 * requests.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

public class BercutPDUListenerImpl extends SMPPPDUListenerImpl {
    private static Category logger = Category.getInstance(BercutPDUListenerImpl.class);
    private String shortcutRegexp = null;

    public BercutPDUListenerImpl(ConnectorImpl connector) {
        super(connector);
    }

    /**
     * String.matches requires the whole text to match the expression. With no expression set,
     * nothing counts as a shortcut. The caller checks for null text before calling this.
     */
    private boolean isShortcut(String msg) {
        if (shortcutRegexp == null)
            return false;
        if (msg.matches(shortcutRegexp))
            return true;
        return false;
    }

    protected Message parseDeliverSM(DeliverSM deliverSM) {
        Message msg = super.parseDeliverSM(deliverSM);
        if (msg.getEncoding() == Message.ENCODING_BINARY) {
            try {
                if (msg.hasUDH()) {
                    // The header copy is the UDH length byte plus getUdhLength() bytes from the
                    // start of the raw message, so a UDH length of 5 gives a 6-byte array.
                    byte[] udh = new byte[msg.getUdhLength() + 1];
                    System.arraycopy(msg.getMessage(), 0, udh, 0, udh.length);
                    msg.setMessageString((msg.getTextData()==null)?"":new String(msg.getTextData(), "Cp1251"));
                    byte[] newData = new byte[udh.length + msg.getMessage().length];
                    System.arraycopy(udh, 0, newData, 0, udh.length);
                    System.arraycopy(msg.getMessage(), 0, newData, udh.length, msg.getMessage().length);
                    msg.setMessage(newData, msg.getEncoding());
                    // 0x40 is the SMPP esm_class UDHI flag, marking the data as starting with a
                    // user data header.
                    msg.setEsmClass((byte) (msg.getEsmClass() | 0x40));
                } else {
                    msg.setMessageString((msg.getMessage() == null) ? "" : new String(msg.getMessage(), "Cp1251"));
                }
            } catch (Exception e) {
                logger.warn("Could not decode Bercut message using Cp1251: " + e.getMessage(), e);
            }
        }
        if (msg.hasItsSessionInfo()) {
            if (logger.isDebugEnabled())
                logger.debug("Recieved ItsSessionInfo value=" + (!msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo())));
            // Session info 0 with empty, blank or shortcut text becomes a new process-SS request,
            // and other text with 0 becomes a request confirmation. A value of 1 becomes a notify
            // confirmation, and any other value leaves the operation unchanged.
            if (msg.getItsSessionInfo() == 0) {
                if ((msg.getMessageString() == null) || (msg.getMessageString().trim().equals("")) || (isShortcut(msg.getMessageString()))) {
                    msg.setUssdServiceOp(Message.USSD_OP_PROC_SS_REQ_IND);
                } else {
                    msg.setUssdServiceOp(Message.USSD_OP_SS_REQUEST_CONF);
                }
            } else if (msg.getItsSessionInfo() == 1) {
                msg.setUssdServiceOp(Message.USSD_OP_SS_NOTIFY_CONF);
            } else {
                logger.error("Unexpected its_session_info value: " + msg.getItsSessionInfo());
            }
            msg.setItsSessionInfo(-1);
        }
        if (logger.isDebugEnabled())
            logger.debug("Bercut DELIVER_SM source #" + msg.getSourceAddress() +
                    ", dest #" + (msg.hasAddressPrefix() ? msg.getAddressPrefix() : "") +
                    msg.getDestinationAddress() + ", con=" + msg.getConnectionName() + ":"
                    + msg.getConnectionId() + ", sn=" + msg.getSequenceNumber() + ", USSD #" +
                    msg.getUssdServiceOp() + ", DCS=" + msg.getEncodingString() +
                    "(" + msg.getEncoding() + "), umr #" + msg.getUserMessageReference());
        return msg;
    }

    protected void setShortcutRegexp(String regexp) {
        shortcutRegexp = regexp;
    }
}
