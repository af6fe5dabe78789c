/*
 * Entry point. It loads a properties file named by the first argument and starts a SocketListener
 * for each name in the "connections" property, which is split on commas, spaces and tabs. It then
 * blocks until isStopping is set. The same object is registered as a JVM shutdown hook. On exit
 * its run calls shutdown, which sets the flag, wakes the main thread and waits. The main thread
 * shuts each listener down in turn, then notifyAll releases the hook thread.
 */
package ru.selrovan.smpp.proxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class SocketProxy extends Thread implements ChildExitListener {
    private static Category logger = Category.getInstance(SocketProxy.class.getName());

    Properties config;

    boolean isStopping = false;
    Object shutSemaphore = new Object();
    ArrayList listeners = new ArrayList(5);


    /**
     * Exits with 1 when no argument is given and with 2 when the file cannot be read.
     */
    public static void main( String argv[] ) {
        if ( argv.length == 0 ) {
            logger.error("Usage: SocketProxy cfg.properties");
            System.exit(1);
        }
        Properties cfg = new Properties();
        try {
            FileInputStream in = new FileInputStream(argv[0]);
            try { cfg.load( in ); } finally { in.close(); }
        } catch ( IOException e ) {
            logger.error("Could not read config file. Exiting...",e);
            System.exit(2);
        }
        SocketProxy socketProxy = new SocketProxy(cfg);
        socketProxy.process();
    }

    public SocketProxy( Properties config ) {
        super("main");
        this.config = config;
    }

    public void shutdown() {
        synchronized ( shutSemaphore ) {
            isStopping = true;
            // notifyAll wakes the main thread. wait then releases the lock so it can shut the
            // listeners down, and returns after the final notifyAll in process.
            try { shutSemaphore.notifyAll(); shutSemaphore.wait(); } catch (InterruptedException e) { logger.error("",e); }
        }
    }

    protected void process() {
        String connections = config.getProperty("connections");
        StringTokenizer stk = new StringTokenizer(connections,", \t");
        while ( stk.hasMoreTokens() ) {
            String name = stk.nextToken();
            try {
                synchronized ( shutSemaphore ) {
                    SocketListener listener = new SocketListener(config,name,this);
                    synchronized ( listeners ) { listeners.add(listener); }
                    listener.start();
                }
            } catch ( Exception e ) {
                logger.error("Could not create listener "+name,e);
                break;
            }
        }
        // The JVM starts this thread on exit, and its run calls shutdown.
        Runtime.getRuntime().addShutdownHook(this);
        // childExiting never notifies, so the main thread wakes from here only through shutdown.
        // The loop re-checks the flag after each wake.
        while ( !isStopping ) {
            synchronized ( shutSemaphore ) {
                try {
                    shutSemaphore.wait();
                } catch (InterruptedException e) {
                    logger.warn("Interrupted");
                    break;
                }
            }
        }
        // SocketListener.shutdown sets the listener's own flag first, so a listener stopped here
        // does not call childExiting, which would need this lock.
        synchronized ( shutSemaphore ) {
            Iterator it = listeners.iterator();
            while ( it.hasNext() ) {
                SocketListener listener = (SocketListener)it.next();
                listener.shutdown();
            }
            listeners.clear();

            shutSemaphore.notifyAll();
        }
    }

    public void run() {
        shutdown();
    }

    /**
     * Skipped once stopping, which leaves the list for the shutdown loop to iterate and clear.
     */
    public void childExiting( Object child ) {
        synchronized( shutSemaphore ) {
            if ( !isStopping) {
                synchronized ( listeners ) {
                    listeners.remove(child);
                }
            }
        }
    }

}
