/*
 * Wraps a Multiplexor and registers itself as its message, response and connected listener,
 * queuing each event so tests can wait for it for up to 5 s. Tests build the configuration with
 * connector, then call start or connect; connect also waits for the first bound connector. Each
 * received message is answered at once through the Multiplexor with responseStatus, and subclasses
 * may override handleMessage to refuse a message by returning false.
 */
package ru.selrovan.smpp;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An application of the tests: a Multiplexor whose listeners keep what
 * they get, and answers each message it receives with status
 * {@link #responseStatus}.
 */
public class TestApplication implements MessageListener, ResponseListener, ConnectedListener {
    public final Multiplexor multiplexor = new Multiplexor();
    public final LinkedBlockingQueue messages = new LinkedBlockingQueue();
    public final LinkedBlockingQueue responses = new LinkedBlockingQueue();
    public final LinkedBlockingQueue connected = new LinkedBlockingQueue();
    /**
     * Must be set before a message arrives; handleMessage copies it into the message as its
     * status.
     */
    public int responseStatus = 0;

    /**
     * Keys of one connector bound to the SMSC stand-in at port with account
     * name:secret, serving +7900???????.
     */
    public static Properties connector(Properties config, String name, String cls, int port) {
        // connect.retry.timeout, inactivity.timeout and last.activity.timeout are global keys, so
        // a second call for another connector overwrites them; tests that need other values set
        // them after this returns.
        String key = "smpp.connector." + name;
        config.setProperty(key, cls);
        config.setProperty(key + ".host", "localhost");
        config.setProperty(key + ".port", String.valueOf(port));
        config.setProperty(key + ".systemId", name);
        config.setProperty(key + ".password", "secret");
        config.setProperty(key + ".systemType", "SME");
        config.setProperty(key + ".addressRange", "+7900");
        config.setProperty(key + ".defaultSmeAddress", "+79000000000");
        config.setProperty(key + ".masks", "+7900???????");
        config.setProperty("connect.retry.timeout", "200");
        config.setProperty("inactivity.timeout", "60000");
        config.setProperty("last.activity.timeout", "300000");
        return config;
    }

    /**
     * A single connector named smsc1 on a new Properties.
     */
    public static Properties connector(String cls, int port) {
        return connector(new Properties(), "smsc1", cls, port);
    }

    /**
     * The listeners are set before connect, so the events of the connection reach the queues.
     */
    public TestApplication start(Properties config) throws SMPPException {
        multiplexor.init(config, "smpp");
        multiplexor.setMessageListener(this);
        multiplexor.setResponseListener(this);
        multiplexor.setConnectedListener(this);
        multiplexor.connect();
        return this;
    }

    /**
     * Starts and waits until a connector is bound and its connect() has ended.
     */
    public TestApplication connect(Properties config) throws Exception {
        start(config);
        // poll returns null after 5 s, and assertNotNull then fails the test.
        Connector con = (Connector) connected.poll(5, TimeUnit.SECONDS);
        assertNotNull(con, "not connected");
        con.isConnected(); // waits for the connect() under way to end
        return this;
    }

    public Message message() throws InterruptedException {
        Message msg = (Message) messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(msg, "no message received");
        return msg;
    }

    public PDU response() throws InterruptedException {
        PDU pdu = (PDU) responses.poll(5, TimeUnit.SECONDS);
        assertNotNull(pdu, "no response received");
        return pdu;
    }

    /**
     * A message from the connector's default address to dest.
     */
    public static Message message(String dest, String text) {
        Message msg = new Message();
        msg.setSourceAddress("+79000000000");
        msg.setDestinationAddress(dest);
        msg.setMessageString(text);
        return msg;
    }

    public boolean handleMessage(Message msg) {
        messages.add(msg);
        // The status is set before sendResponse so the response carries it. A failing send is
        // rethrown as IllegalStateException, because this method does not declare SMPPException.
        msg.setStatus(responseStatus);
        try {
            multiplexor.sendResponse(msg);
        } catch (SMPPException e) {
            throw new IllegalStateException(e);
        }
        // Accepts every message; StatisticsCollectorTest overrides this to refuse some.
        return true;
    }

    public void handleResponse(PDU pdu) {
        responses.add(pdu);
    }

    public void connectorConnected(Connector con) {
        connected.add(con);
    }

    public void stop() throws SMPPException {
        multiplexor.shutdown();
    }
}
