/*
 * Connector for a peer that carries USSD dialog state in its_session_info rather than
 * ussd_service_op. init reads an optional shortcut pattern after the superclass setup, and
 * createPDUListener hands it to a new BercutBePDUListenerImpl. The listener therefore only sees
 * the pattern if it is created after init. On the way out, prepareSubmitSm rewrites the USSD op
 * into its_session_info and then delegates to ConnectorImpl.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.SubmitSM;

import java.util.Properties;

import org.apache.log4j.Category;

public class BercutBeConnectorImpl extends ConnectorImpl {
    private static Category logger = Category.getInstance( BercutBeConnectorImpl.class );
    
    /**
     * Stays null unless the config key exists; the listener then treats no text as a shortcut.
     */
    private String shortcutRegexp = null;

    
    protected ServerPDUEventListener createPDUListener() {
        BercutBePDUListenerImpl pduListener = new BercutBePDUListenerImpl( this );
        pduListener.setShortcutRegexp( shortcutRegexp );
        
        return pduListener;
    }
    
    
    /**
     * The superclass runs first; only then is "<prefix>.shortcut.regexp" read, and when the key is
     * absent the field keeps its previous value.
     */
    public void init( Properties config, String prefix ) throws SMPPException {
        super.init( config, prefix );

        if( config.containsKey( prefix + ".shortcut.regexp" ) ) {
            shortcutRegexp = config.getProperty( prefix + ".shortcut.regexp" );
        }
    }
    
    
    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer()
                    .append("BercutBe SUMBIT_SM source #")
                    .append(msg.hasAddressPrefix() ? msg.getAddressPrefix() : "")
                    .append(msg.getSourceAddress())
                    .append(", dest #").append(msg.getDestinationAddress())
                    .append(", con=").append(msg.getConnectionName()).append(":")
                    .append(msg.getConnectionId())
                    .append(", sn=").append(msg.getSequenceNumber())
                    .append(", USSD #").append(msg.getUssdServiceOp())
                    .append(", DCS=").append(msg.getEncodingString()).append("(")
                    .append(msg.getEncoding()).append(")")

                    .append(", umr #").append(msg.getUserMessageReference())
                    .toString());
        }
        
        // PROC_SS_REQ_RESP and SS_NOTIFY_REQ map to its_session_info 1, and SS_REQUEST_REQ maps to
        // 0; in each case the op is set to -1. Any other op is only logged and left in place, with
        // no session info set here.
        if (msg.hasUssdServiceOp()) {
            if (msg.getUssdServiceOp() == Message.USSD_OP_PROC_SS_REQ_RESP || msg.getUssdServiceOp() == Message.USSD_OP_SS_NOTIFY_REQ ) {
                msg.setUssdServiceOp(-1);
                msg.setItsSessionInfo(1);
            } else if (msg.getUssdServiceOp() == Message.USSD_OP_SS_REQUEST_REQ) {
                msg.setUssdServiceOp(-1);
                msg.setItsSessionInfo(0);
            } else {
                logger.error("Unexpected ussd_service_op value: " + msg.getUssdServiceOp());
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuffer()
                        .append("Sending itsSessionInfo value=")
                        .append( ! msg.hasItsSessionInfo() ? "n/a" : Integer.toString( msg.getItsSessionInfo() ) )
                        .toString());
            }
        }

        return super.prepareSubmitSm(msg);
    }
    
}
