/*
 * Smpp33ConnectorImpl variant that parses incoming PDUs with MegaPiterPDUListenerImpl and builds
 * submit_sm exactly as its parent does.
 */
package ru.selrovan.smpp;

import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.pdu.SubmitSM;

public class MegaPiterConnectorImpl extends Smpp33ConnectorImpl {
    protected ServerPDUEventListener createPDUListener() {
        return new MegaPiterPDUListenerImpl(this);
    }

    protected SubmitSM prepareSubmitSm(Message msg) throws SMPPException {
        return super.prepareSubmitSm(msg);
    }
}
