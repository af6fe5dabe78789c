/*
 * A library session that adds one WTS call. command checks that the session state permits the
 * request, sends it, and returns the reply cast to a WTSAck.
 */
package ru.selrovan.smpp.wts;

import com.mimedex.smpp.Connection;
import com.mimedex.smpp.Session;
import com.mimedex.smpp.TimeoutException;
import com.mimedex.smpp.WrongSessionStateException;
import com.mimedex.smpp.pdu.PDUException;
import com.mimedex.smpp.pdu.WTSAck;
import com.mimedex.smpp.pdu.WTSRequest;

import java.io.IOException;

public class WTSSession extends Session {

    WTSSession(Connection connection) {
        super(connection);
    }

    public WTSAck command(WTSRequest request) throws WrongSessionStateException, TimeoutException, IOException, PDUException {

    	checkState(request);
        return (WTSAck) send(request);
    }

}
