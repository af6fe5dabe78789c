/*
 * Records each sent, received and error message as a row in the smppstats table through one JDBC
 * connection, and a background CommitThread commits pending inserts every commitTime milliseconds.
 * The String init loads a properties file and calls the Properties init, which opens the
 * failed-records file, the driver, the connection, the insert statement and an optional alert
 * notifier. Only the String init then turns auto-commit off and starts the commit thread. Inserts
 * and commits lock on the connection, and an insert that fails is appended to the failed-records
 * file instead. shutdown stops the commit thread, waits for its last commit, then closes
 * everything.
 */
package ru.selrovan.smpp;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.Category;

public class SQLStatsCollectorSAMCNO implements StatisticsCollector {
    private static Category logger = Category.getInstance(SQLStatsCollectorSAMCNO.class);

    /**
     * Shared by inserts, alert queries and the commit thread; inserts and commits also use it as
     * their lock.
     */
    private Connection con = null;
    /**
     * Reused insert statement whose nine parameters are bound and executed under the con lock, so
     * two threads never bind it at the same time.
     */
    private PreparedStatement stmt = null;

	/**
	 * Counts error rows ('E') per sourceaddr newer than a cutoff timestamp bound as the only
	 * parameter.
	 */
	private String checkStatement = "select sourceaddr, count(*) count from smppstats " +
		"where direction = 'E' and tm > ? group by sourceaddr";

    /**
     * True from the String init until shutdown; the commit thread exits its loop once it reads
     * false.
     */
    private boolean started = false;
    /**
     * Set by the commit thread after its last commit; shutdown waits on shutmon until it is true.
     */
    private boolean finished = false;
    /**
     * Longest wait in milliseconds between commits.
     */
    private long commitTime = 10L;

    /**
     * The commit thread waits on this between commits; shutdown notifies it so the thread wakes
     * early.
     */
    private Object monitor = new Object();
    private Object shutmon = new Object();

    private PrintWriter failedRecs;

    private boolean alertEnabled = false;
    /**
     * 60 * 1000 * 15 = 900000 ms, a 15 minute window, unless alert.check.interval parses.
     */
    private long alertPeriod = 60 * 1000 * 15;
    /**
     * A source is reported only when its error count is strictly greater than this.
     */
    private int alertCount = 10;

	private AlertNotifier alertNotifier = null;

    /**
    * initialize stats collector using config file and section prefix
    */
    public void init(String configFile, String prefix) throws SMPPException {
	try {
	    Properties config = new Properties();
	    FileInputStream in = new FileInputStream(configFile);
	    // The finally closes the stream even when load throws.
	    try { config.load(in); } finally { in.close(); }
	    // This creates con, so it must succeed before auto-commit can be changed.
	    init(config, prefix);
	    // With auto-commit off, inserted rows become durable only when the commit thread commits.
	    con.setAutoCommit(false);
	}
	catch (IOException e) {
	    logger.error("IO exception when loading config file.", e);
	    throw new SMPPException("IO exception when loading config file.", e);
	}
	catch (SQLException e) {
	    throw new SMPPException("Can't turn auto-commit off for the commit thread", e);
	}

	// Set before the thread starts, or its first check would see false and stop at once.
	started = true;
	new Thread(new CommitThread()).start();
    }

    /**
    * initialize stats collector using config and section prefix
    */
    public void init(Properties config, String prefix) throws SMPPException {
	String jdbcdrv = config.getProperty(prefix + ".jdbc.driver");
	String jdbcsource = config.getProperty(prefix + ".jdbc.source");
	String jdbcuser = config.getProperty(prefix + ".jdbc.user");
	String jdbcpass = config.getProperty(prefix + ".jdbc.pass");
	String failedList = config.getProperty(prefix + ".failed.records.file");

	// Boolean.valueOf returns true only for "true" in any case, so a missing key leaves alerts
	// off.
	alertEnabled = Boolean.valueOf(
			config.getProperty(prefix + ".alert.enabled")).booleanValue();

        // Checked first, so a missing file setting fails before any driver or connection is
        // opened.
        if (failedList == null)
            throw new SMPPException(prefix + ".failed.records.file property is not defined in config");
        try {
            // Opened in append mode, keeping records from earlier runs.
            failedRecs = new PrintWriter(new FileWriter(failedList, true));
        }
        catch (IOException e) {
            throw new SMPPException("Can't open failed records file", e);
        }

        try {
            // A missing driver key gives a null name, which Class.forName rejects; any Throwable
            // here becomes an SMPPException.
            Class.forName(jdbcdrv).newInstance();
        }
        catch (Throwable e) {
            // Each failure path closes what was opened before it.
            failedRecs.close();
            throw new SMPPException("Can't intialize jdbc driver " + jdbcdrv, e);
        }

        try {
            con = DriverManager.getConnection(jdbcsource, jdbcuser, jdbcpass);
            stmt = con.prepareStatement("insert into smppstats (rdate,tm,direction," +
                "abonentaddr,sourceaddr,message,conn_name,operator,ussdop) values " +
		"(?,?,?,?,?,?,?,?,?)");

			if (alertEnabled) {
				try {
					// Long.parseLong(null) throws NumberFormatException, so a missing key logs an
					// error and keeps the default.
					alertPeriod = Long.parseLong(config.getProperty(prefix + ".alert.check.interval"));
				} catch (NumberFormatException e) {
					logger.error("Unable to parse param : " + prefix + ".alert.check.interval", e);
				}
				try {
					alertCount = Integer.parseInt(config.getProperty(prefix + ".alert.exceed.count"));
				} catch (NumberFormatException e) {
					logger.error("Unable to parse param : " + prefix + ".alert.exceed.count", e);
				}

				try {
					// instantiate notifier
					alertNotifier = (AlertNotifier)Class.forName(
							config.getProperty(prefix + ".alert.notifier.class")).newInstance();
					// Any failure here, including a missing class key, closes the connection and
					// file before throwing.
					alertNotifier.init(config);
				} catch (Throwable e) {
					try { con.close(); } catch (SQLException ex) { logger.warn("can't close connection"); }
					failedRecs.close();
					throw new SMPPException("Can't intialize Alert Notifier " + 
						prefix + ".alert.notifier.class");
				}

			}
        }
        catch (SQLException e) {
			// Reset so a failed init leaves no alert checks enabled.
			alertEnabled = false;
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException ex) { logger.warn("can't close statement"); }
            }
            if (con != null) {
                try { con.close(); } catch (SQLException ex) { logger.warn("can't close connection"); }
            }
            failedRecs.close();
            throw new SMPPException("SQL error occured initing stats collector", e);
        }
    }

    /**
    * register message
    */
    protected void registerMessage(String address, String source, String direction,
                                   String message, String conn_name, String operator, int ussd_op)
        throws SMPPException
    {
        Calendar cal = Calendar.getInstance();
	Timestamp tmst = new Timestamp(System.currentTimeMillis());
	cal.setTime(tmst);
        // Calendar months are zero-based, hence the +1; month index 0 and day 9 add 109 to year *
        // 10000, giving a yyyymmdd integer.
        int dt = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);

        try {
	    // The commit thread takes the same lock, so a commit never runs between binding and
	    // executing a row.
	    synchronized (con) {
		stmt.setInt(1, dt);
		stmt.setTimestamp(2, tmst);
		stmt.setString(3, direction);
		stmt.setString(4, address);
		stmt.setString(5, source);
		stmt.setString(6, message);
		// Null connection name and operator are stored as "-".
		stmt.setString(7, conn_name == null ? "-" : conn_name);
		stmt.setString(8, operator == null ? "-" : operator);
		stmt.setInt(9, ussd_op);
		stmt.executeUpdate();

                if (logger.isDebugEnabled()) {
                    logger.debug("Msg: address #" + address + "; source #" + source + "; conn name #" +
                        conn_name + "; operator #" + operator + "; direction=" + direction + " registered in DB."
                    );
                }
            }
        }
        catch (SQLException ex) {
	    // The message text is not written to the file, and the exception is still thrown so the
	    // caller sees the failure.
	    writeToFile(dt, tmst, address, source, direction, conn_name, operator, ussd_op);
            throw new SMPPException("can't add stat record", ex);
        }
    }

    /**
     * Synchronized on this so lines from concurrent failures don't interleave; PrintWriter prints
     * a null string as "null".
     */
    protected synchronized void writeToFile (int dt, Timestamp tmst, String address, String source, String
                                  direction, String conn_name, String operator, int ussd_op) {
        failedRecs.print(dt);
        failedRecs.print(',');
        failedRecs.print(tmst.getTime());
        failedRecs.print(',');
        failedRecs.print(address);
        failedRecs.print(',');
        failedRecs.print(source);
        failedRecs.print(',');
        failedRecs.print(conn_name);
        failedRecs.print(',');
        failedRecs.print(operator);
        failedRecs.print(',');
        // File field order is date, epoch millis, address, source, connection, operator,
        // direction, USSD op, unlike the column order of the insert.
        failedRecs.print(direction);
        failedRecs.print(',');
        failedRecs.println(ussd_op);
        // Flushed per record so it reaches the file without waiting for shutdown.
        failedRecs.flush();

        if (logger.isDebugEnabled()) {
            logger.debug("Msg: address #" + address + "; source #" + source + "; conn name #" +
                conn_name + "; operator #" + operator + "; direction=" + direction + " registered in FS."
            );
        }
    }

    /**
    * register sent message
    */
    public void registerOutMessage(Message msg) throws SMPPException {
        // For outgoing messages the destination fills the abonent address and the source fills
        // sourceaddr.
        registerMessage(msg.getDestinationAddress(), msg.getSourceAddress(), "O", msg.getMessageString(),
                        msg.getConnectionName(), msg.getOperatorName(), msg.getUssdServiceOp()
        );
    }

    /**
    * register received message
    */
    public void registerInMessage(Message msg) throws SMPPException {
        // For incoming messages this is reversed: the sender is the abonent and the destination
        // goes into sourceaddr.
        registerMessage(msg.getSourceAddress(), msg.getDestinationAddress(), "I", msg.getMessageString(),
                        msg.getConnectionName(), msg.getOperatorName(), msg.getUssdServiceOp()
        );
    }

    public void registerErrMessage(String connectorName, Throwable throwable) throws SMPPException {
        // The connector name fills address, source and connection; operator becomes "-" and USSD
        // op -1. If this insert throws, alerts are not checked.
        registerMessage(connectorName, connectorName, "E", throwable.getMessage(), connectorName, null, -1);
		try {
			checkAlerts();
		} catch (SMPPException ex) {
			// A failed check is only logged, so registering an error never fails because of
			// alerting.
			logger.error("Error checking statistics " + ex.getMessage(), ex);
		}
    }

	private void checkAlerts() throws SMPPException {
		if (!alertEnabled)
			return;

		PreparedStatement checkStmt = null;
		ResultSet rs = null;

		try {
			checkStmt = con.prepareStatement(checkStatement);
			// With the default window the cutoff is now minus 900000 ms, counting errors from the
			// last 15 minutes.
			checkStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - alertPeriod));
			rs = checkStmt.executeQuery();
			while (rs.next()) {
				String source = rs.getString(1);
				int count = rs.getInt(2);
				// With alertCount 10, a source with 10 errors is only warned about and one with 11
				// is notified, again on every later error while it stays above.
				if (count <= alertCount) {
					logger.warn("The source #" + source + " has " + count + " errors.");
					continue;
				}

				if (logger.isDebugEnabled())
					logger.debug("Found event to notify : " + source + "(" + count + ")");

				try {
					if (alertNotifier != null)
						alertNotifier.notify(source, count);
					else
						logger.error("The source #" + source + " has " + count + " errors.");
				} catch (Exception e) {
					// A notifier failure is logged per source so the remaining rows are still
					// processed.
					logger.error("Error " + e.getMessage(), e);
				}
			}
			rs.close();
			// Nulled so the finally block does not close it again.
			rs = null;
		} catch (Exception e) {
			logger.error("Unable to check statistics, " + e.getMessage(), e);
			throw new SMPPException("Unable to check statistics, " + e.getMessage(), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error("Unable to close RS " + e.getMessage(), e);
				}
			}
			if (checkStmt != null) {
				try { checkStmt.close(); } catch (SQLException ex) { logger.warn("can't close statement"); }
			}
		}
	}


    /**
    * shutdown stats collector
    */
    public void shutdown() throws SMPPException {
        // Returns at once if the commit thread was never started or shutdown already ran.
        if (!started)
            return;

        synchronized (shutmon) {
            // Cleared while holding shutmon, then monitor is notified so the waiting commit thread
            // wakes and sees it.
            started = false;
            finished = false;
            synchronized (monitor) {
                monitor.notifyAll();
            }
            // Loops on finished to cover wakeups before the thread is done; interruptions are
            // ignored.
            while (!finished)
                try {
                    shutmon.wait();
                }
                catch (InterruptedException e) { }
        }

        // Closed only after the commit thread's last commit, so pending rows are committed before
        // the connection closes.
        if (stmt != null) {
            try { stmt.close(); } catch (SQLException ex) { logger.warn("can't close statement"); }
        }
        failedRecs.close();
        if (con != null) {
            try { con.close(); } catch (SQLException ex) { logger.warn("can't close connection"); }
        }
    }

    /**
     * Commits the connection at most commitTime ms apart until started turns false, then commits
     * once more and reports back through shutmon.
     */
    class CommitThread implements Runnable {
        public void run() {
            while (true) {
                synchronized (monitor) {
                    if (!started)
                        break;
                    try {
                        // Returns after commitTime ms or when shutdown notifies, whichever comes
                        // first.
                        monitor.wait(commitTime);
                    }
                    catch (InterruptedException ex) { }
                }

                try {
		    synchronized (con) {
                        // Commits even when nothing was inserted since the last pass.
                        con.commit();
		    }
                }
                catch (SQLException e) {
                    logger.error("stats commit failed", e);
                }

            }

            try {
		synchronized (con) {
                    // Final commit keeps rows inserted after the last timed commit.
                    con.commit();
		}
            }
            catch (SQLException e) {
                logger.error("stats commit failed", e);
            }

            synchronized (shutmon) {
                // Set under shutmon and notified so shutdown can stop waiting.
                finished = true;
                shutmon.notifyAll();
            }
        }
    }
}
