/*
 * Copies PDUs from the SMSC back to the client on its own thread, paired with a ProxyProcessor
 * that handles the other direction. If the copy fails while no shutdown is under way, it reports
 * to its listener, which closes the client socket and so stops the other direction. shutdown
 * closes the SMSC socket to break the blocked read and waits on shutSemaphore until run has closed
 * its streams and signalled. isStopping and smscSock are shared between these threads under that
 * lock.
 */
package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Category;

public class SMSCReceiver extends Thread {
    private static Category logger = Category.getInstance(SMSCReceiver.class.getName());

    Socket sock;
    Socket smscSock;
    ChildExitListener exitListener;
    int id;
    /**
     * Once true, shutdown no longer waits and errors are no longer reported.
     */
    boolean isStopping=false;
    Object shutSemaphore = new Object();

    public SMSCReceiver(ChildExitListener exitListener, Socket sock, Socket smscSock,String name, int id) {
        super("<-"+name+"#"+id);
        this.sock = sock;
        this.smscSock = smscSock;
        this.exitListener = exitListener;
        this.id = id;
    }

    /**
     * Returns at once if run has already ended. Otherwise it waits for run's final notifyAll.
     */
    public void shutdown() {
        if ( logger.isInfoEnabled() ) logger.info("Shutdown receiver");
        synchronized( shutSemaphore ) {
            if ( !isStopping ) {
                isStopping = true;
                if ( smscSock != null ) {
                    try { smscSock.close(); } catch ( IOException e ) { logger.error("Could not close smsc socket",e); }
                    smscSock = null;
                }

                try { shutSemaphore.wait(); } catch (InterruptedException e) { logger.error("",e); }
            }
        }
        if ( logger.isInfoEnabled() ) logger.info("Done receiver");
    }

    public void run() {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = smscSock.getInputStream();
            os = sock.getOutputStream();
            Proxy proxy = new Proxy(is,os);
            proxy.run();
        } catch ( Exception e ) { // a NullPointerException when shutdown() has dropped smscSock before this started
            // The check is made under the lock, so a failure caused by a concurrent shutdown is
            // neither logged nor reported.
            synchronized ( shutSemaphore ) {
                if ( !isStopping ) {
                    logger.error("I/O error processing sme <- smsc",e);
                    exitListener.childExiting(this);
                }
            }
        } finally {
            // Closing os also closes the client socket.
            if ( is != null ) {
                try { is.close(); is = null; } catch ( IOException e) { logger.error("Could not close stream",e); }
            }
            if ( os != null ) {
                try { os.close(); os = null; } catch ( IOException e) { logger.error("Could not close stream",e); }
            }
            synchronized ( shutSemaphore ) { // shutdown() may drop smscSock meanwhile
                if ( smscSock != null ) {
                    try { smscSock.close(); os = null; } catch ( IOException e) { logger.error("Could not close smsc socket",e); }
                }
            }
        }
        if ( logger.isInfoEnabled() ) logger.info("Terminated receiver");
        // Setting the flag here lets any later shutdown call return without waiting, and notifyAll
        // wakes one that is already waiting.
        synchronized( shutSemaphore ) {
            isStopping = true;
            shutSemaphore.notifyAll();
        }
    }

}
