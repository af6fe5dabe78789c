package ru.selrovan.smpp.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimedex.smpp.ServerPDUEvent;
import com.mimedex.smpp.ServerPDUEventListener;
import com.mimedex.smpp.Session;
import com.mimedex.smpp.TCPIPConnection;
import com.mimedex.smpp.pdu.BindResponse;
import com.mimedex.smpp.pdu.BindTransciever;
import com.mimedex.smpp.pdu.EnquireLink;

import java.net.ServerSocket;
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

    private final List log = Collections.synchronizedList(new ArrayList());
    private final LinkedBlockingQueue received = new LinkedBlockingQueue();

    private boolean logged(String line) throws InterruptedException {
        for (int i = 0; i < 50 && !log.contains(line); i++) {
            Thread.sleep(100);
        }
        return log.contains(line);
    }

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
        assertNotNull(received.poll(5, TimeUnit.SECONDS), "enquire_link_resp came back through the proxy");
        assertEquals(1, listener.processors.size());

        first.close();
        for (int i = 0; i < 50 && !listener.processors.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(listener.processors.isEmpty(), "the disconnected client is removed");
        bind(listenPort).close();
        smsc.stop();
    }
}
