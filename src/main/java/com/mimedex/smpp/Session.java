/*
 * Runs an ESME's SMPP session over one Connection. bind opens the connection, sends the bind
 * request through the Transmitter and reads PDUs until the matching bind response; on success it
 * starts a Receiver thread. That thread and the callers share the opened and bound flags under the
 * session's monitor. The Receiver answers an unbind and unreadable PDUs itself, wakes unbind() on
 * unbind_resp, and passes every other PDU to the listener. send and respond only work between a
 * successful bind and unbind or close.
 */
package com.mimedex.smpp;

import com.mimedex.smpp.pdu.BindReceiver;
import com.mimedex.smpp.pdu.BindRequest;
import com.mimedex.smpp.pdu.BindResponse;
import com.mimedex.smpp.pdu.BindTransmitter;
import com.mimedex.smpp.pdu.DataSM;
import com.mimedex.smpp.pdu.DeliverSMResp;
import com.mimedex.smpp.pdu.EnquireLink;
import com.mimedex.smpp.pdu.GenericNack;
import com.mimedex.smpp.pdu.PDU;
import com.mimedex.smpp.pdu.PDUException;
import com.mimedex.smpp.pdu.Request;
import com.mimedex.smpp.pdu.Response;
import com.mimedex.smpp.pdu.SubmitSM;
import com.mimedex.smpp.pdu.Unbind;
import com.mimedex.smpp.pdu.UnbindResp;
import com.mimedex.smpp.pdu.ValueNotSetException;
import com.mimedex.smpp.pdu.WTSRequest;
import com.mimedex.smpp.util.ByteBuffer;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * An ESME's session with the SMSC over one connection. bind() waits for the
 * bind response; from then on a receiver thread hands every PDU the SMSC
 * sends to the listener, and requests are sent without waiting: their
 * responses come to the listener too.
 */
public class Session extends SmppObject
{
    /**
     * ESME_RINVCMDID, the status of the generic_nack to an unknown command.
     */
    private static final int INVALID_COMMAND_ID = 0x03;

    /**
     * ESME_RINVCMDLEN, the status of the generic_nack to a PDU that can't be parsed.
     */
    private static final int INVALID_COMMAND_LENGTH = 0x02;

    /**
     * These are milliseconds: bind's whole wait for its response, and unbind's wait for
     * unbind_resp before it clears bound anyway.
     */
    private long bindTimeout = 10000;
    private long unbindTimeout = 2000;

    private Connection connection;
    private Transmitter transmitter;
    /**
     * Both flags are read and written only under this session's monitor, by callers and by the
     * Receiver thread.
     */
    private boolean opened = false;
    private boolean bound = false;
    /**
     * This keeps the kind of bind that succeeded, so checkState can tell receiver, transmitter and
     * transceiver sessions apart.
     */
    private BindRequest bindRequest = null;

    public Session(Connection connection)
    {
        this.connection = connection;
        // The Transmitter is built over the same connection, so caller requests and the Receiver's
        // replies go out on one link.
        this.transmitter = new Transmitter(connection);
    }

    public Connection getConnection()
    {
        return connection;
    }

    public synchronized boolean isOpened()
    {
        return opened;
    }

    public synchronized boolean isBound()
    {
        return bound;
    }

    /**
     * Opens the connection, binds and starts receiving.
     *
     * @return the bind response; the connection is closed again unless its
     *  status is 0
     */
    public BindResponse bind(BindRequest request, ServerPDUEventListener listener,
                             ReceiverTerminatedListener terminatedListener)
        throws WrongSessionStateException, TimeoutException, PDUException, IOException
    {
        // A second bind on an opened session is refused; close it first.
        if (isOpened()) {
            throw new WrongSessionStateException("Session is opened already");
        }
        connection.open();
        // opened is set before anything is sent, so the close() in the finally below resets it on
        // failure.
        synchronized (this) {
            opened = true;
        }
        BindResponse response = null;
        try {
            transmitter.send(request);
            // One deadline covers the whole wait, and each receive gets only the time left. For
            // example, with bindTimeout 10000, a stray PDU arriving after 4000 ms leaves 6000 ms
            // for the next receive.
            long deadline = System.currentTimeMillis() + bindTimeout;
            while (response == null) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new SocketTimeoutException();
                }
                PDU pdu = PDU.createPDU(connection.receive(wait));
                // Only a BindResponse carrying the request's sequence number counts; any other PDU
                // read here is dropped without an answer.
                if (pdu instanceof BindResponse && pdu.getSequenceNumber() == request.getSequenceNumber()) {
                    response = (BindResponse)pdu;
                }
            }
        } catch (SocketTimeoutException e) {
            // Both a socket read timeout and the deadline passing between reads end up here.
            throw new TimeoutException("No bind response in " + bindTimeout + " ms");
        } catch (PDUException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Anything else, such as a runtime exception while parsing, is reported as an invalid
            // bind response.
            throw new PDUException("Invalid bind response: " + e.getMessage());
        } finally {
            // The connection is closed on timeout, on any failure and on a rejected bind, so no
            // caller is left with an opened but unbound session; a non-zero status still returns
            // the response.
            if (response == null || response.getCommandStatus() != 0) {
                close();
            }
        }
        // This is reached only with a response, because every path that leaves it null throws.
        if (response.getCommandStatus() == 0) {
            synchronized (this) {
                bound = true;
                bindRequest = request;
            }
            // The Receiver starts after bound and bindRequest are set, so the first PDUs it
            // handles already find the session bound.
            new Receiver(listener, terminatedListener).start();
        }
        return response;
    }

    /**
     * Throws WrongSessionStateException unless the session is bound for the PDU:
     * a receiver sends no messages, a transmitter answers none.
     */
    public void checkState(PDU pdu) throws WrongSessionStateException
    {
        synchronized (this) {
            if (!bound) {
                throw new WrongSessionStateException("Session is not bound");
            }
        }
        // A transceiver passes both checks. A receiver may still answer deliver_sm, and a
        // transmitter may still submit.
        if (bindRequest instanceof BindReceiver &&
                (pdu instanceof SubmitSM || pdu instanceof DataSM || pdu instanceof WTSRequest)) {
            throw new WrongSessionStateException("A receiver can't send command 0x" + Integer.toHexString(pdu.getCommandId()));
        }
        if (bindRequest instanceof BindTransmitter && pdu instanceof DeliverSMResp) {
            throw new WrongSessionStateException("A transmitter receives no deliver_sm to respond to");
        }
    }

    /**
     * Sends the request; its response comes to the listener.
     *
     * @return null: the response is not waited for
     */
    public Response send(Request request) throws WrongSessionStateException, ValueNotSetException, IOException
    {
        // Checking state first means nothing goes out before bind or after unbind or close.
        checkState(request);
        transmitter.send(request);
        // A caller that needs the response must pick it out of the listener's events.
        return null;
    }

    /**
     * submit, data and enquireLink only narrow the type; each goes through send and its checks.
     */
    public void submit(SubmitSM request) throws WrongSessionStateException, ValueNotSetException, IOException
    {
        send(request);
    }

    public void data(DataSM request) throws WrongSessionStateException, ValueNotSetException, IOException
    {
        send(request);
    }

    public void enquireLink(EnquireLink request) throws WrongSessionStateException, ValueNotSetException, IOException
    {
        send(request);
    }

    public void respond(Response response) throws WrongSessionStateException, ValueNotSetException, IOException
    {
        checkState(response);
        transmitter.send(response);
    }

    /**
     * Sends unbind and waits a short time for unbind_resp.
     */
    public void unbind() throws WrongSessionStateException, ValueNotSetException, IOException
    {
        // send runs checkState, so unbind on a session that is not bound throws before anything is
        // sent.
        send(new Unbind());
        synchronized (this) {
            long deadline = System.currentTimeMillis() + unbindTimeout;
            long wait;
            while (bound && (wait = deadline - System.currentTimeMillis()) > 0) {
                try {
                    // wait releases the monitor, so the Receiver can clear bound and notifyAll on
                    // unbind_resp. The loop re-checks bound in case a wakeup comes early.
                    wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // bound is cleared even without unbind_resp, but the connection stays open until
            // close().
            bound = false;
        }
    }

    public void close() throws IOException
    {
        // The flags are cleared before the socket closes, so the Receiver, whose blocked receive
        // then fails, finds opened false and reports no termination.
        synchronized (this) {
            opened = false;
            bound = false;
        }
        connection.close();
    }

    /**
     * Reads the PDUs of a bound session until the connection ends.
     */
    private class Receiver extends Thread
    {
        private ServerPDUEventListener listener;
        private ReceiverTerminatedListener terminatedListener;

        Receiver(ServerPDUEventListener listener, ReceiverTerminatedListener terminatedListener)
        {
            super("Receiver-" + Session.this);
            // As a daemon thread, a receive that is blocked doesn't keep the JVM running.
            setDaemon(true);
            this.listener = listener;
            this.terminatedListener = terminatedListener;
        }

        public void run()
        {
            try {
                while (isOpened()) {
                    // A timeout of 0 means no limit: the thread blocks until a PDU arrives or the
                    // connection fails.
                    ByteBuffer data = connection.receive(0);
                    PDU pdu = null;
                    // If createPDU returns null without throwing, the nack keeps this status; a
                    // parse exception switches it to INVALID_COMMAND_LENGTH.
                    int status = INVALID_COMMAND_ID;
                    try {
                        pdu = PDU.createPDU(new ByteBuffer(data.getBuffer()));
                    } catch (Exception e) {
                        status = INVALID_COMMAND_LENGTH;
                    }
                    if (pdu == null) {
                        // This skips command_length, command_id and command_status, 4 octets each,
                        // so the next int is the sequence number at offset 12 that the nack
                        // echoes.
                        data.removeBuffer(12);
                        transmitter.send(new GenericNack(status, data.removeInt()));
                    } else if (pdu instanceof UnbindResp) {
                        synchronized (Session.this) {
                            bound = false;
                            Session.this.notifyAll();
                        }
                    } else if (pdu instanceof Unbind) {
                        UnbindResp response = new UnbindResp();
                        response.setSequenceNumber(pdu.getSequenceNumber());
                        transmitter.send(response);
                        break;
                    } else {
                        try {
                            // A failing listener is only logged, and receiving continues with the
                            // next PDU.
                            listener.handleEvent(new ServerPDUEvent(pdu));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // the connection has ended
            }
            // terminated is true only if the loop ended while the session was still opened and
            // bound, that is on the peer's unbind or a connection failure, not after this side's
            // unbind() or close().
            boolean terminated;
            synchronized (Session.this) {
                // not ended by unbind() or close() of this side
                terminated = opened && bound;
                opened = false;
                bound = false;
            }
            try {
                // Closing here releases the socket however the loop ended.
                connection.close();
            } catch (IOException e) {
                // closed already
            }
            // The listener is called after the flags and socket are reset, so it can bind again.
            if (terminated) {
                terminatedListener.receiverTerminated(Session.this);
            }
        }
    }
}
