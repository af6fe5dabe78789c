/*
 * Keeps one Connector alive in a background thread. Each pass either pings an open link or tries
 * to reconnect a closed one, then sleeps on the thread's own monitor. On an open link it sleeps
 * until the next ping check or the end of the inactivity timeout, whichever is sooner, and on a
 * closed link for connectRetryInterval. shutdown interrupts that sleep and waits on the same
 * monitor until run signals it has left the loop.
 */
package ru.selrovan.smpp;

import org.apache.log4j.Category;

/**
 * Нить поддержки соединения c Провайдером трафика.
 * <p/>
 * Представляет собой нить, посылающую SMPP Ping, в простое соединения
 * и обеспечивающую восстановление при разрыве соединения.
 */
public class ConnectorThread extends Thread {
    static Category logger = Category.getInstance(ConnectorThread.class);
    /**
     * Counts connect attempts; each attempt passes the incremented value to the connector as its
     * connection id.
     */
    int connectionCounter = 0;
    Connector con;
    long pingCheckInterval;
    /**
     * Время возврата EnquireLinkResponse
     */
    long lastActivityTimeout;
    /**
     * Время бездействия перед передачей EnquireLink
     */
    long inactivityTimeout;

    long connectRetryInterval;

    StatisticsCollector statisticsCollector;

    boolean isAlertEnabled = false;

    /**
     * Конструктор нити обеспечения соединения с Провайдером.
     *
     * @param con               Соединение с провайдером.
     * @param pingCheckInterval Интервал между проверками состояния соединения в миллисекундах.
     */
    public ConnectorThread(Connector con, long pingCheckInterval, long lastActivityTimeout, long inactivityTimeout, long connectRetryInterval, StatisticsCollector statisticsCollector, boolean isAlertEnabled) {
        super("cth_" + con.getName());
        this.con = con;
        con.setConnectorThread(this);
        this.pingCheckInterval = pingCheckInterval;
        this.lastActivityTimeout = lastActivityTimeout;
        this.inactivityTimeout = inactivityTimeout;
        this.connectRetryInterval = connectRetryInterval;
        this.statisticsCollector = statisticsCollector;
        this.isAlertEnabled = isAlertEnabled;
    }

    /**
     * Выключение нити, обслуживающей соединение с провайдером трафика.
     */
    public void shutdown() {
        // The lock is taken before interrupt, and run must hold it to call notifyAll after leaving
        // its loop, so run cannot signal before this call is waiting.
        synchronized (this) {
            interrupt();
            try {
                wait();
            } catch (InterruptedException e) {
                // continue shutdown
            }
        }
    }

    /**
     * main loop нити обслуживавнии соединения с провайдером.
     */
    public void run() {
        long lpa = System.currentTimeMillis();
        long time = 0;
        long waitTime = 1;
        try {
            while (!this.isInterrupted()) {
                try {
                    // Marks when this pass started, so the wait below can subtract the time spent
                    // pinging or reconnecting.
                    lpa = System.currentTimeMillis();
                    if (con.isConnected()) {
                        ping();
                    } else {
                        reconnect();
                    }
                } catch (Throwable t) {
                    logger.warn("Unexpecting exception occured in connector thread", t);
                }
                if (con.isConnected()) {
                    synchronized (this) {
                        time = System.currentTimeMillis();
                        // Waits until the next ping check or the inactivity deadline, whichever
                        // comes first. With pingCheckInterval 1000, inactivityTimeout 30000, last
                        // activity 29500 ms ago and a 0 ms pass, 1000 > 500, so the wait is 500
                        // and the ping falls due on time. With activity 10000 ms ago, 1000 < 20000
                        // and the wait is 1000. A deadline already passed falls back to
                        // pingCheckInterval.
                        if (time - lpa + pingCheckInterval > (con.getLastActivity() - time + inactivityTimeout)) {
                            waitTime = con.getLastActivity() - time + inactivityTimeout;
                            if (waitTime <= 0)
                                waitTime = pingCheckInterval;
                        } else {
                            waitTime = pingCheckInterval;
                        }
                        this.wait(waitTime);
                    }
                } else {
                    synchronized (this) {
                        this.wait(connectRetryInterval);
                    }
                }
            }
        } catch (InterruptedException e) {
            //Do nothing
        }
        // Wakes shutdown, which is blocked in wait on this monitor.
        synchronized (this) {
            notifyAll();
        }
    }

    protected void ping() {
        long diff = System.currentTimeMillis() - con.getLastActivity();
        // Silence longer than lastActivityTimeout means the enquire link got no answer, so the
        // link is shut down; silence of at least inactivityTimeout only sends an enquire link.
        // With 60000 and 30000, 45000 ms sends a ping and 70000 ms closes the link.
        if (diff > lastActivityTimeout) {
            logger.warn("Connection " + con.getName() + ":" + con.getConnectionId() +
                    " not answered on enquire link in " + lastActivityTimeout + " connection will be reestablished");
            try {
                con.shutdown();
            } catch (SMPPException e) {
                logger.error("Could not shutdown connection " + con.getName() + ":" + con.getConnectionId());
            }
        } else if (diff >= inactivityTimeout) {
            if (logger.isDebugEnabled())
                logger.debug("Sending enquire link to " + con.getName() + ":" + con.getConnectionId());
            try {
                con.enquireLink();
            } catch (SMPPException e) {
                logger.error("Could not send enquire link to " + con.getName() + ":" + con.getConnectionId(), e);
                try {
                    con.shutdown();
                } catch (SMPPException ex) {
                    logger.error("Could not shutdown connection " + con.getName() + ":" + con.getConnectionId());
                }
            }
        }
    }

    protected void reconnect() {
        try {
            con.setConnectionId(++connectionCounter);
            con.connect();
        } catch (AlreadyConnectedException e) {
            logger.error(e.getMessage());
        } catch (SMPPException e) {
            logger.warn("Reconnect try failed for " + con.getName() + " error:" + e.getMessage());
            try {
                // Alerts go to the statistics collector only when enabled and a collector was
                // given, under the connector name plus "-reconnect".
                if (isAlertEnabled && this.statisticsCollector != null) {
                    this.statisticsCollector.registerErrMessage(con.getName() + "-reconnect", e);
                }
            } catch (SMPPException e2) {
                logger.error("Unable to register Error event " + e2.getMessage(), e2);
            }
        }
    }
}
