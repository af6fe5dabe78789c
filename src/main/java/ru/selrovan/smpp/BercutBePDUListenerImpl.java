/*
 * Parses a deliver_sm through the superclass and turns its its_session_info into a
 * ussd_service_op, the reverse of the Bercut connectors' outgoing mapping. Value 0 becomes
 * SS_REQUEST_CONF when the text is non-blank and does not match the shortcut pattern, and
 * PROC_SS_REQ_IND otherwise. Value 1 becomes SS_NOTIFY_CONF. The session info is then set to -1.
 * The pattern is supplied by the connector through setShortcutRegexp.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.DeliverSM;

import org.apache.log4j.Category;

public class BercutBePDUListenerImpl extends SMPPPDUListenerImpl {
    private static Category logger = Category.getInstance( BercutBePDUListenerImpl.class );
    
    private String shortcutRegexp = null;
    

    public BercutBePDUListenerImpl( ConnectorImpl connector ) {
        super( connector );
    }
    
    /**
     * String.matches needs the whole text to match: with the pattern "\\*\\d+#", "*100#" is a
     * shortcut but "go *100#" is not. With no pattern, nothing is.
     */
    private boolean isShortcut( String msg ) {
        if( shortcutRegexp == null ) {
            return false;
        }
        
        if( msg.matches( shortcutRegexp ) ) {
            return true;
        }
        
        return false;
    }
    
    protected Message parseDeliverSM( DeliverSM deliverSM ) {
        Message msg = super.parseDeliverSM( deliverSM );

        if (msg.hasItsSessionInfo()) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuffer()
                    .append("Recieved ItsSessionInfo value=")
                    .append(! msg.hasItsSessionInfo() ? "n/a" : Integer.toString(msg.getItsSessionInfo()))
                    .toString());
            }
            
            if (msg.getItsSessionInfo() == 0) {
                // The null check comes before trim; null, empty or all-space text, like a
                // shortcut, is reported as PROC_SS_REQ_IND.
                if( msg.getMessageString() != null 
                        && ! msg.getMessageString().trim().equals( "" ) 
                        && ! isShortcut( msg.getMessageString() ) ) {
                    msg.setUssdServiceOp(Message.USSD_OP_SS_REQUEST_CONF);
                } else {
                    msg.setUssdServiceOp(Message.USSD_OP_PROC_SS_REQ_IND);
                }
            } else if (msg.getItsSessionInfo() == 1) {
                msg.setUssdServiceOp(Message.USSD_OP_SS_NOTIFY_CONF);
            } else {
                // Unknown values are only logged, leaving whatever USSD op the superclass parsed.
                logger.error("Unexpected its_session_info value: " + msg.getItsSessionInfo());
            }
            
            // Reset on every branch, so later code sees only the USSD op derived here.
            msg.setItsSessionInfo(-1);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer()
                    .append("BercutBe DELIVER_SM source #")
                    .append(msg.getSourceAddress())
                    .append(", dest #").append(msg.hasAddressPrefix() ? msg.getAddressPrefix() : "").append(msg.getDestinationAddress())
                    .append(", con=").append(msg.getConnectionName()).append(":")
                    .append(msg.getConnectionId())
                    .append(", sn=").append(msg.getSequenceNumber())
                    .append(", USSD #").append(msg.getUssdServiceOp())
                    .append(", DCS=").append(msg.getEncodingString()).append("(")
                    .append(msg.getEncoding()).append(")")

                    .append(", umr #").append(msg.getUserMessageReference())
                    .toString());
        }
        
        return msg;
    }

    /**
     * Called by the connector right after construction; until then isShortcut returns false.
     */
    protected void setShortcutRegexp( String regexp ) {
        shortcutRegexp = regexp;
    }
    
}
