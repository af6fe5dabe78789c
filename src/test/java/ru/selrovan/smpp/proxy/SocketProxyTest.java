/*
 * Checks the SMPP socket proxy. A log4j appender on the Proxy category records each rendered
 * message, and the "pdu: l=... c=... s=... q=..." lines show which PDUs the proxy handled. The
 * first test runs SocketProxy in a daemon thread between a StubSmsc and SMPP sessions and waits on
 * its listeners and processors lists by polling. The second runs it as a separate JVM on a port
 * that is already taken and expects it to end when the process is destroyed.
 */
package ru.selrovan.smpp.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.Session;
import com.mimedex.smpp.TCPIPConnection;
import com.mimedex.smpp.pdu.BindResponse;
import com.mimedex.smpp.pdu.BindTransciever;
import com.mimedex.smpp.pdu.EnquireLink;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import smsc.StubSmsc;

public class SocketProxyTest {

    /**
     * Synchronized because the appender adds from proxy threads while the test thread reads.
     */
    private final List log = Collections.synchronizedList(new ArrayList());
    private final LinkedBlockingQueue received = new LinkedBlockingQueue();

    /**
     * Polls up to 50 times, every 100 ms, about 5 s in all, and reports whether the line has
     * appeared.
     */
    private boolean logged(String line) throws InterruptedException {
        for (int i = 0; i < 50 && !log.contains(line); i++) {
            Thread.sleep(100);
        }
        return log.contains(line);
    }

    /**
     * Binds as a transceiver through the proxy port, with PDUs from the SMSC put on received. Both
     * the bind and its response must be logged with the bind's sequence number, which shows the
     * proxy passed them in each direction.
     */
    private Session bind(int port) throws Exception {
        Session session = new Session(new TCPIPConnection("localhost", port));
        BindTransciever bind = new BindTransciever();
        bind.setSystemId("smsc1");
        bind.setPassword("secret");
        ServerPDUEventListener listener = new ServerPDUEventListener() {
            public void handleEvent(ServerPDUEvent event) {
                received.add(event.getPDU());
            }
        };
        BindResponse response = session.bind(bind, listener, null);
        assertEquals(0, response.getCommandStatus());
        assertTrue(logged("pdu: l=" + bind.getData().length() + " c=bind_transceiver s=0 q=" + bind.getSequenceNumber()));
        assertTrue(logged("pdu: l=" + response.getData().length() + " c=bind_transceiver_resp s=0 q=" + bind.getSequenceNumber()));
        return session;
    }

    @Test
    public void clientsReachTheSmscThroughTheProxyBothWays() throws Exception {
        Category.getInstance(Proxy.class.getName()).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                log.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        StubSmsc smsc = new StubSmsc(0, new String[] {"smsc1:secret"});
        smsc.start();
        // Opening and closing a ServerSocket on port 0 gives a port that is free at that moment
        // for the proxy to listen on.
        ServerSocket free = new ServerSocket(0);
        int listenPort = free.getLocalPort();
        free.close();
        Properties config = new Properties();
        config.setProperty("connections", "smsc1");
        config.setProperty("smsc1.listenPort", String.valueOf(listenPort));
        config.setProperty("smsc1.smscHost", "localhost");
        config.setProperty("smsc1.smscPort", String.valueOf(smsc.getPort()));
        final SocketProxy proxy = new SocketProxy(config);
        Thread main = new Thread() {
            public void run() {
                proxy.process();
            }
        };
        main.setDaemon(true);
        main.start();
        // process() creates the listeners in its own thread, so the test waits until the first one
        // exists and has opened its server socket before any client connects.
        for (int i = 0; i < 50 && proxy.listeners.isEmpty(); i++) {
            Thread.sleep(100);
        }
        SocketListener listener = (SocketListener) proxy.listeners.get(0);
        for (int i = 0; i < 50 && listener.serverSocket == null; i++) {
            Thread.sleep(100);
        }

        Session first = bind(listenPort);
        assertNotNull(smsc.awaitLine("RECV bind_transceiver", 5000));
        first.enquireLink(new EnquireLink());
        // With a listener given to bind, the reply to enquire_link comes back asynchronously and
        // lands in received.
        assertNotNull(received.poll(5, TimeUnit.SECONDS), "enquire_link_resp came back through the proxy");
        // One processor per connected client.
        assertEquals(1, listener.processors.size());

        first.close();
        for (int i = 0; i < 50 && !listener.processors.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(listener.processors.isEmpty(), "the disconnected client is removed");
        // A second bind after the first client was removed shows the listener still accepts
        // clients.
        bind(listenPort).close();

        // a client that ends inside a PDU: what it sent is not passed on
        Socket cut = new Socket("localhost", listenPort);
        // A processor must exist before the socket is closed; otherwise the close could come
        // before the proxy has read anything.
        cut.getOutputStream().write(new byte[] {0, 0, 0, 32, 0, 0, 0, 0x15, 0, 0, 0, 0, 0, 0, 0, 77});
        for (int i = 0; i < 50 && listener.processors.isEmpty(); i++) {
            Thread.sleep(100);
        }
        cut.close();
        // Waiting for the processor to go gives the proxy time to handle the cut connection before
        // the log is checked.
        for (int i = 0; i < 50 && !listener.processors.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(log.contains("pdu: l=32 c=enquire_link s=0 q=77"), log.toString());
        smsc.stop();
    }

    @Test
    public void proxyWhoseListenPortIsTakenEndsWhenAskedTo() throws Exception {
        // The ServerSocket keeps the port taken while the proxy starts in a separate JVM from a
        // temporary properties file with the same keys as the first test.
        ServerSocket taken = new ServerSocket(0);
        Path config = Files.createTempFile("proxy", ".properties");
        Files.write(config, ("connections=smsc1\nsmsc1.listenPort=" + taken.getLocalPort()
                + "\nsmsc1.smscHost=localhost\nsmsc1.smscPort=1\n").getBytes(StandardCharsets.US_ASCII));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SocketProxy.class.getName(), config.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Reads the merged output until the listener reports that it could not open its socket;
        // readLine returns null if the process ends first, which the assertNotNull catches.
        while ((line = out.readLine()) != null && !line.contains("Could not initialize server socket")) {
        }
        assertNotNull(line, "the listener did not fail on the taken port");
        // destroy asks the process to end normally, as SIGTERM does on Unix; destroyForcibly
        // afterwards only makes sure it is gone before ended is checked.
        p.destroy();
        boolean ended = p.waitFor(10, TimeUnit.SECONDS);
        p.destroyForcibly();
        taken.close();
        assertTrue(ended, "the proxy did not end on SIGTERM");
    }
}
