/*
 * Serves one accepted client connection. run opens a fresh socket to the SMSC, starts an
 * SMSCReceiver thread for the SMSC-to-client direction, and copies client-to-SMSC itself through a
 * Proxy. When its copy ends it closes both streams, shuts the receiver down, and tells its owner
 * unless it was stopped on purpose. shutdown from another thread closes the client socket to break
 * the blocked read, then waits on shutSemaphore until run signals. The receiver calls childExiting
 * when it fails on its own. isStopping and sock are shared between these threads under
 * shutSemaphore.
 */
package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Category;

public class ProxyProcessor extends Thread implements ChildExitListener { 
    private static Category logger = Category.getInstance(ProxyProcessor.class.getName());

    Socket sock;
    Socket smscSocket;
    Properties config;
    String smscHost;
    int smscPort;
    SMSCReceiver receiver;
    int id;
    ChildExitListener exitListener;
    String name;

    /**
     * Set by shutdown or at the end of run. It decides whether the owner is told about the exit
     * and whether shutdown has to wait.
     */
    boolean isStopping;
    Object shutSemaphore = new Object();
    
    public ProxyProcessor( ChildExitListener exitListener,Socket sock , Properties config, String smscHost, int smscPort, String name, int id ) {
        super("->"+name+"#"+id);
        this.name = name;
        this.sock = sock;
        this.config = config;
        this.smscHost = smscHost;
        this.smscPort = smscPort;
        this.id = id;
        this.exitListener = exitListener;
    }

    /**
     * When run has already finished, isStopping is true and this returns at once. Otherwise it
     * waits until run's final notifyAll. Without the flag check, a late call would wait with
     * nobody left to notify.
     */
    public void shutdown() {
        if ( logger.isInfoEnabled() ) logger.info("Shutdown proxy");
        synchronized ( shutSemaphore ) {
            if ( !isStopping ) {
                isStopping = true;
                if ( sock != null ) {
                    try { sock.close(); } catch ( IOException e ) { logger.error("Can close processing socket",e);}
                    sock = null;
                }
                // wait releases the monitor, which lets run enter its final synchronized block.
                try { shutSemaphore.wait(); } catch (InterruptedException e) { logger.error("",e); }
            }
        }
        if ( logger.isInfoEnabled() ) logger.info("Done proxy");
    }

    /**
     * Called by the receiver when it fails. Closing the client socket makes the blocked read in
     * run throw, which ends this thread too.
     */
    public void childExiting( Object child ) {
        synchronized ( shutSemaphore ) {
            if ( sock != null ) {
                try { sock.close(); } catch ( IOException e ) { logger.error("Can close processing socket",e);}
                sock = null;
            }
        }
    }

    public void run() {
        if ( logger.isInfoEnabled() ) logger.info("Connection received from "+sock.getRemoteSocketAddress() +" trying to connect to "+smscHost+":"+ smscPort);
        try {
            // A failed connect leaves smscSocket null, so only the client socket is closed below.
            smscSocket = new Socket(smscHost, smscPort);
        } catch ( IOException e ) {
            logger.error("Failed to onnect to smsc",e);
        }
        if ( smscSocket != null ) {
            // Passing this as the listener routes a receiver failure to childExiting here.
            receiver = new SMSCReceiver(this,sock,smscSocket,name,id);
            receiver.start();
            InputStream is = null;
            OutputStream os = null;
            try {
                is = sock.getInputStream();
                os = smscSocket.getOutputStream();
                Proxy proxy = new Proxy(is,os);
                proxy.run();
            } catch ( IOException e ) {
                // After shutdown has closed the socket an exception is expected, so it is not
                // logged.
                if ( !isStopping ) logger.error("I/O error while proxying sme -> smsc",e);
            } finally {
                // Closing a socket's stream also closes the socket. Closing os therefore closes
                // smscSocket and ends the receiver's blocked read.
                if ( is != null ) {
                    try { is.close(); is = null; } catch ( IOException e) { logger.error("Could not close stream",e); }
                }
                if ( os != null ) {
                    try { os.close(); os = null; } catch ( IOException e) { logger.error("Could not close stream",e); }
                }
            }
            // Blocks until the receiver's run has finished, or returns at once if it already has.
            receiver.shutdown();
        } else {
            if ( sock != null ) {
                try { sock.close(); } catch ( IOException e ) { logger.error("Can close processing socket",e); }
                sock = null;
            }
        }
        if ( logger.isInfoEnabled() ) logger.info("Terminated proxy");
        // The owner is only told about exits it did not request, and notifyAll releases a waiting
        // shutdown.
        synchronized ( shutSemaphore ) {
            if ( !isStopping ) exitListener.childExiting(this);
            isStopping = true;
            shutSemaphore.notifyAll();
        }
    }
}
