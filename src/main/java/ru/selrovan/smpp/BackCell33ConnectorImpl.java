/*
 * Before preparing a submit_sm through Smpp33ConnectorImpl, replaces the message's source address
 * with the connector's default SME address and clears its address prefix. The debug line shows the
 * old source, printing a ".1.1." prefix as "+".
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.pdu.SubmitSM;

import org.apache.log4j.Category;

public class BackCell33ConnectorImpl extends Smpp33ConnectorImpl {
    private static Category logger = Category.getInstance(BackCell33ConnectorImpl.class );
    
    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuffer()
                    .append(this.getName()).append(" replaces original source_address #")
                    .append(msg.hasAddressPrefix() ? ( msg.getAddressPrefix().equals(".1.1.") ? "+" : msg.getAddressPrefix() ) : "")
                    .append(msg.getSourceAddress()).append(" by #")
                    .append(this.getDefaultSmeAddress())
                    .toString());
        }
        // The caller's Message itself is changed, so its original source address and prefix are
        // gone after this call.
        msg.setAddressPrefix( null );
        msg.setSourceAddress( this.getDefaultSmeAddress() );
        
        return super.prepareSubmitSm(msg);
    }
    
}
