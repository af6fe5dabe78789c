/*
 * Connector that installs BeePartnerPDUListenerImpl for incoming PDUs, while submit preparation
 * passes straight through to ConnectorImpl.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.SubmitSM;

public class BeePartnerConnectorImpl extends ConnectorImpl {

    protected ServerPDUEventListener createPDUListener() {
        return new BeePartnerPDUListenerImpl( this );
    }
    
    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        return super.prepareSubmitSm( msg );
    }
    
}
