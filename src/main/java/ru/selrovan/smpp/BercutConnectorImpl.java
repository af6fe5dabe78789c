/*
 * Connector for a peer that carries USSD dialog state in its_session_info rather than
 * ussd_service_op, and that expects text as Cp1251 bytes. init reads an optional shortcut pattern
 * after the superclass setup, and createPDUListener passes it to a new BercutPDUListenerImpl, so
 * the listener must be built after init. prepareSubmitSm first rewrites the USSD op into session
 * info. It then re-encodes non-binary text as Cp1251, putting any UDH in front, and marks the
 * message binary before delegating to ConnectorImpl.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.SubmitSM;

import java.util.Properties;

import org.apache.log4j.Category;

public class BercutConnectorImpl extends ConnectorImpl {
    private static Category logger = Category.getInstance( BercutConnectorImpl.class );
    
    /**
     * Null unless configured; it is passed to the listener as is.
     */
    private String shortcutRegexp = null;
    
    
    protected ServerPDUEventListener createPDUListener() {
        BercutPDUListenerImpl pduListener = new BercutPDUListenerImpl( this );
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
                    .append("Bercut SUMBIT_SM source #")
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

        // re-encode the text as Cp1251, keeping any UDH in front of it
        if (msg.getMessage() != null && msg.getEncoding() != Message.ENCODING_BINARY) {
            try {
                // The new body is the UDH bytes followed by the text bytes: a 6-byte UDH with the
                // 2-byte text "Hi" gives 8 bytes, the UDH at 0 to 5 and the text at 6 and 7.
                if (msg.hasUDH()) {
                    byte[] newMsgTextData = msg.getMessageString().getBytes("Cp1251");
                    byte[] newMsgData = new byte[msg.getUdh().length + newMsgTextData.length];
                    
                    System.arraycopy(msg.getUdh(), 0, newMsgData, 0, msg.getUdh().length);
                    System.arraycopy(newMsgTextData, 0, newMsgData, msg.getUdh().length, newMsgTextData.length);
                    // Marking the result binary stops a second call from re-encoding it, because
                    // the check above skips binary messages.
                    msg.setMessage(newMsgData, Message.ENCODING_BINARY);
                } else {
                    msg.setMessage(msg.getMessageString().getBytes("Cp1251"), Message.ENCODING_BINARY);
                }
            } catch (Exception e) {
                // On failure the message is left as it was and is still passed on for submission.
                logger.error("Could not recode message text into Cp1251 (for Bercut): " + msg.getMessageString(), e);
            }
        }
        
        
        return super.prepareSubmitSm(msg);
    }
    
}
