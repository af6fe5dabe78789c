/*
 * Runs one named connection from the config. It reads "<name>.listenPort", "<name>.smscPort" and
 * "<name>.smscHost", listens on the port, and starts a ProxyProcessor with the next id for each
 * accepted client, tracking it in processors. A processor that ends on its own removes itself
 * through childExiting. shutdown closes the server socket so that accept fails, then waits. run
 * then shuts every remaining processor down one at a time and signals. If listening fails on its
 * own, the parent is told through childListener.
 */
package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Category;

public class SocketListener extends Thread implements ChildExitListener {
    private static Category logger = Category.getInstance(SocketListener.class.getName());

    Properties config;
    int listenPort;
    String smscHost;
    int smscPort;
    /**
     * Guarded by its own monitor, because the accept loop adds to it while processor threads
     * remove from it.
     */
    HashSet processors = new HashSet();
    /**
     * Only the accept loop increments this, so ids start at 0 and are unique per listener. They
     * appear in thread names.
     */
    int curid = 0;
    boolean isStopping = false;

    Object shutSemaphore = new Object();
    ServerSocket serverSocket;
    String name;
    ChildExitListener childListener;

    /**
     * Integer.valueOf throws NumberFormatException for a missing key as well as for a malformed
     * one. The exception is rethrown so the caller can log the name and stop.
     */
    public SocketListener( Properties config, String name, ChildExitListener childListener ) throws Exception {
        super(name);
        this.name = name;
        this.childListener = childListener;
        this.config = config;
        try {
            this.listenPort = Integer.valueOf(config.getProperty(name+".listenPort")).intValue();
        } catch ( Exception e ) {
            logger.error("Invalid listenPort");
            throw e;
        }

        try {
            this.smscPort = Integer.valueOf(config.getProperty(name+".smscPort")).intValue();
        } catch ( Exception e ) {
            logger.error("Invalid smscPort");
            throw e;
        }
        
        this.smscHost = config.getProperty(name+".smscHost");
        if ( smscHost == null ) {
            throw new IllegalArgumentException("smscHost not specified");
        }
    }

    /**
     * The flag is set before closing, so run treats the resulting accept exception as expected and
     * does not report back to the parent.
     */
    public void shutdown() {
        synchronized ( shutSemaphore ) {
            isStopping = true;
            if ( serverSocket != null ) {
                try { serverSocket.close(); } catch ( IOException e ) { logger.error("Can't close server socket",e); }
                serverSocket = null;
            }
            // Released by the notify at the end of run, or by the one in the bind-failure path.
            try { shutSemaphore.wait(); } catch (InterruptedException e) { logger.error("",e); }
        }
    }

    /**
     * child must be a ProxyProcessor, since the cast throws for anything else.
     */
    public void childExiting( Object child ) {
        synchronized ( processors ) {
            ProxyProcessor processor = (ProxyProcessor)child;
            if ( logger.isDebugEnabled() ) logger.debug("Removing proxy #"+processor.id+" from registry");
            processors.remove(processor);
        }
    }

    public void run() {
        Socket sock = null;
        try {
            serverSocket = new ServerSocket(listenPort);
        } catch ( IOException e ) {
            logger.error("Could not initialize server socket",e);
            // notify releases a shutdown that may already be waiting, because run returns early
            // here.
            synchronized ( shutSemaphore ) {
                if ( !isStopping ) childListener.childExiting(this);
                shutSemaphore.notify();
            }
            return;
        }
        try {
            if ( logger.isInfoEnabled() ) logger.info( "starting to listen on port "+listenPort );
            // accept blocks, so this loop ends only through an exception.
            while( (sock = serverSocket.accept()) != null ) {
                // The processor is added to the set before it starts, so its removal in
                // childExiting cannot happen before the add.
                ProxyProcessor miniproxy = new ProxyProcessor(this,sock,config,smscHost,smscPort,name,curid++);
                synchronized ( processors ) {
                    processors.add(miniproxy);
                }
                miniproxy.start();
            }
        } catch ( Exception e ) { // a NullPointerException when shutdown() has just dropped the server socket
            if ( !isStopping ) {
                logger.error("Execption occured while acceptiing socket",e);
            }
        }
        // As in the bind-failure path, the parent is told only when this listener ends on its own.
        synchronized ( shutSemaphore ) {
            if ( !isStopping ) {
                childListener.childExiting(this);
            }
            isStopping = true;
            if ( serverSocket != null ) {
                try { serverSocket.close(); } catch ( IOException e ) { logger.error("Could not close server socket",e); }
                serverSocket = null;
            }
        }
        if ( logger.isInfoEnabled() ) logger.info("Listener closed");
        // Each shutdown blocks until that processor's thread has finished, so clear runs only
        // after every tracked connection is closed.
        synchronized ( processors ) {
            Iterator it = processors.iterator();
            while ( it.hasNext() ) {
                ProxyProcessor miniproxy = (ProxyProcessor)it.next();
                miniproxy.shutdown();
            }
            processors.clear();
        }
        if ( logger.isInfoEnabled() ) logger.info("Client terminated");
        // Releases the wait in shutdown.
        synchronized ( shutSemaphore ) {
            shutSemaphore.notify();
        }
    }

}
