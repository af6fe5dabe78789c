/*
 * Records one row per message, or per connector error, into the smppstats table, and appends rows
 * that fail to insert to a text file instead. init(file, prefix) must come first. It loads the
 * properties and has init(Properties, prefix) open the file, driver, connection and statements. It
 * then turns auto-commit off and starts CommitThread, which commits the open transaction every
 * commitTime milliseconds. When alerting is enabled, each stored error triggers checkAlerts, which
 * passes sources over the threshold to the AlertNotifier. shutdown stops the thread, waits for its
 * final commit, then closes everything.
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

/**
 * The SMSC statistics collector implementation using JDBC database.
 *
 */
public class SQLStatisticsCollectorImpl implements StatisticsCollector {

	private static Category logger = Category.getInstance(SQLStatisticsCollectorImpl.class);

	/**
	 * Callers and CommitThread share this connection; every statement use and every commit locks
	 * on it, so inserts never interleave with a commit.
	 */
	Connection con = null;
	PreparedStatement stmt = null;
	PreparedStatement checkStmt = null;
	boolean started;
	boolean finished = false;
	/**
	 * Milliseconds CommitThread waits between commits.
	 */
	long commitTime = 10L;
	/**
	 * CommitThread waits on monitor between commits, while shutmon together with finished forms
	 * the shutdown handshake.
	 */
	Object monitor = new Object();
	Object shutmon = new Object();
	PrintWriter failedRecs;

	boolean alertEnabled = false;
	/**
	 * Fifteen minutes in milliseconds (900000), the look-back window for counting error rows.
	 */
	long alertPeriod = 1000L * 60L * 15;
	/**
	 * A source is notified only when its count exceeds this, so with 10, the 11th error triggers
	 * it.
	 */
	int alertCount = 10;
	AlertNotifier alertNotifier = null;

	/**
	 * init opens a file of given name and loads configuration
	 * from it.
	 *
	 * @param file is the configuration file name.
	 * @param prefix is the prefix of the configuration keys.
	 * @exception SMPPException is thrown in case of
	 *            unrecoverable error in configuration.
	 */
	public void init(String file, String prefix) throws SMPPException {

		try {

			Properties config = new Properties();
			FileInputStream in = new FileInputStream(file);
			// finally closes the stream even when load throws.
			try { config.load(in); } finally { in.close(); }

			init(config,prefix);
			// With auto-commit off, inserts collect in one transaction until CommitThread commits
			// them.
			con.setAutoCommit(false);

		} catch (IOException e) {
			logger.error("IO exception when loading config file.",e);
			throw new SMPPException("IO exception when loading config file.", e);
		} catch (SQLException e) {
			throw new SMPPException("Can't turn auto-commit off for the commit thread", e);
		}

		// Must be true before the thread starts, or its loop exits at once.
		started = true;
		(new Thread(new CommitThread())).start();

	}

	/**
	 * Opens the failed-records file, loads the JDBC driver, connects and prepares both statements,
	 * releasing what it opened on each failure; unlike init(file, prefix), it neither turns
	 * auto-commit off nor starts the commit thread.
	 */
	public void init(Properties config, String prefix) throws SMPPException {

		String jdbcdrv = config.getProperty(prefix + ".jdbc.driver");
		String jdbcsource = config.getProperty(prefix + ".jdbc.source");
		String jdbcuser = config.getProperty(prefix + ".jdbc.user");
		String jdbcpass = config.getProperty(prefix + ".jdbc.pass");
		String failedList = config.getProperty(prefix + ".failed.records.file");
		// A missing key gives false.
		alertEnabled = Boolean.valueOf(config.getProperty(prefix + ".alert.enabled")).booleanValue();


		if (failedList == null) {
			throw new SMPPException(prefix + ".failed.records.file property is not defined in config");
		} else {
			try {
				// Opened in append mode, so earlier fallback records are kept.
				failedRecs = new PrintWriter(new FileWriter(failedList,true));
			} catch (IOException e) {
				throw new SMPPException("Can't open failed records file", e);
			}
		}
		
		try {
			Class.forName(jdbcdrv).newInstance();
		} catch (Throwable e) {
			failedRecs.close();
			throw new SMPPException("Can't intialize jdb driver " + jdbcdrv, e);
		}

		try {

			con = DriverManager.getConnection(jdbcsource,jdbcuser,jdbcpass);

			stmt = con.prepareStatement("insert into smppstats (rdate,tm,direction,abonentaddr) values (?,?,?,?)");
			checkStmt =   con.prepareStatement("select abonentaddr, count(*) count from smppstats where direction = 'E' and tm > ? group by abonentaddr");

			if (alertEnabled) {
				try {
					// A missing or malformed value throws NumberFormatException, which is logged
					// and leaves the default in place.
					alertPeriod = Long.parseLong(config.getProperty(prefix + ".alert.check.interval"));
				} catch (NumberFormatException e) {
					logger.error("Unable to parse param : " + prefix + ".alert.check.interval",e);
				}

				try {
					alertCount = Integer.parseInt(config.getProperty(prefix + ".alert.exceed.count"));
				} catch (NumberFormatException e) {
					logger.error("Unable to parse param : " + prefix + ".alert.exceed.count",e);
				}
				try {
					// Any failure creating or initialising the notifier closes the connection and
					// the file before rethrowing.
					alertNotifier = (AlertNotifier) Class.forName(config.getProperty(prefix + ".alert.notifier.class")).newInstance();
					alertNotifier.init(config);
				} catch (Throwable e) {
					try { con.close(); } catch (SQLException ex) { logger.warn("can't close connection"); }
					failedRecs.close();
					throw new SMPPException("Can't intialize Alert Notifier " +  prefix + ".alert.notifier.class");
				}
			}
		} catch (SQLException e) {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					logger.warn("can't close statement");
				}
			}
			if (checkStmt != null) {
				try {
					checkStmt.close();
				} catch (SQLException ex) {
					logger.warn("can't close statement");
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
					logger.warn("can't close connection");
				}
			}
			failedRecs.close();

			throw new SMPPException("SQL error occured initing stats collector",e);

		}
    }

	/**
	 * Writes the SMS data into database.
	 *
	 * @param address is the abonent address to write to database.
	 * @param direction is the direction of the message,
	 *        can be "I" for input or "O" for output
	 * @exception SMPPException if can't write record to database
	 */
	protected void registerMessage(String address, String direction, int ussd_op) throws SMPPException {

		// cal object is used to calculate date in YYYYMMDD format
        Calendar cal = Calendar.getInstance();
		Timestamp tmst = new Timestamp(System.currentTimeMillis());
		cal.setTime(tmst);

		// Calendar.MONTH is zero-based, hence the +1; the sum packs the date as a YYYYMMDD
		// integer.
		int dt = cal.get(Calendar.YEAR)*10000 + (cal.get(Calendar.MONTH)+1)*100 + cal.get(Calendar.DATE);

		try {

			// writing data into database
			synchronized (con) {
				stmt.setInt(1,dt);
				stmt.setTimestamp(2,tmst);
				stmt.setString(3,direction);
				stmt.setString(4,address);

				stmt.executeUpdate();

				if( logger.isDebugEnabled() )
					logger.debug("Msg: address #" + address + "; direction=" + direction + " registered in DB.");
			}

		} catch (SQLException ex) {

			// The record is kept in the fallback file, yet the caller still gets an exception.
			writeToFile(dt, tmst, address, direction, ussd_op);

			throw new SMPPException("can't add stat record",ex);

		}
	}

	/**
	 * Appends one comma-separated line of date integer, epoch milliseconds, address and direction,
	 * flushing after each line; it locks on this, the same lock checkAlerts uses.
	 */
	protected synchronized void writeToFile(int dt, Timestamp tmst, String address, String direction, int ussd_op) {
		failedRecs.print(dt);
		failedRecs.print(',');
		failedRecs.print(tmst.getTime());
		failedRecs.print(',');
		failedRecs.print(address);
		failedRecs.print(',');
		failedRecs.println(direction);
		failedRecs.flush();

		if( logger.isDebugEnabled() )
			logger.debug("Msg: address #" + address + "; direction=" + direction + " registered in FS.");
	}

	/**
	 * Registers an output message using its data.
	 *
	 * @param msg is the message to register.
	 *
	 * @exception SMPPException thrown in case of database
	 *         connection lost.
	 */
	public void registerOutMessage(Message msg) throws SMPPException {
		registerMessage(msg.getDestinationAddress(),"O", msg.getUssdServiceOp());
	}

	/**
	 * Registers an input message using its data.
	 *
	 * @param msg is the message to register.
	 *
	 * @exception SMPPException thrown in case of database
	 *         connection lost.
	 */
	public void registerInMessage(Message msg) throws SMPPException {
		registerMessage(msg.getSourceAddress(),"I", msg.getUssdServiceOp());
	}


	public void registerErrMessage( String connectorName, Throwable throwable) throws SMPPException {

		// Error rows are stored and checked only when alerting is enabled.
		if (!alertEnabled) return;

		String direction = "E";

        Calendar cal = Calendar.getInstance();
		Timestamp tmst = new Timestamp(System.currentTimeMillis());
		cal.setTime(tmst);

		int dt = cal.get(Calendar.YEAR)*10000 + (cal.get(Calendar.MONTH)+1)*100 + cal.get(Calendar.DATE);

		try {

			// writing data into database
			synchronized (con) {
				stmt.setInt(1,dt);
				stmt.setTimestamp(2,tmst);
				stmt.setString(3,direction);
				// The connector name goes into the abonentaddr column, which checkAlerts groups
				// on.
				stmt.setString(4,connectorName);

				stmt.executeUpdate();

				if( logger.isDebugEnabled() )
					logger.debug("Msg: address #" + connectorName + "; direction=" + direction + " registered in DB.");
			}

		} catch (SQLException ex) {

			writeToFile(dt, tmst, connectorName, direction, -1);

			// An insert failure throws before any alert check runs.
			throw new SMPPException("can't add stat record",ex);

		}

		try {
			// Check failures are logged, not propagated, because the error row is already stored.
			checkAlerts();
		} catch( SMPPException ex ) {
			logger.error("Error checking statistics " + ex.getMessage(),ex);
		}

	}


	private synchronized void checkAlerts() throws SMPPException {

		ResultSet rs = null;
		try {
			// Counts 'E' rows newer than now minus alertPeriod.
			checkStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - alertPeriod));
			rs = checkStmt.executeQuery();
			while(rs.next()) {
				String source = rs.getString(1);
				int count = rs.getInt(2);
				if (count > alertCount) {

					if( logger.isDebugEnabled() )
							logger.debug("Found event to notify : " + source + "(" + count + ")");

					try {
						if (alertNotifier != null) {
							// Notifier exceptions are logged per source, so the remaining rows are
							// still processed.
							alertNotifier.notify(source,count);
						} else {
							logger.error("The source #" + source + " has " + count + " errors.");
						}
					} catch( Exception e ) {
						logger.error("Error " + e.getMessage(),e);
					}

				} else {
					logger.warn("The source #" + source + " has " + count + " errors.");
				}
			}
			rs.close();
			// Cleared so the finally block does not close it a second time.
			rs = null;
		} catch( SQLException e ) {
			logger.error("Unable to check statistics, " + e.getMessage(),e);
			throw new SMPPException("Unable to check statistics, " + e.getMessage(),e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch( SQLException e ) {
					logger.error("Error " + e.getMessage(),e);
				}
		}
	} // end of checkAlerts method

	/**
	 * Shuts down the collector correctly.
	 *
	 * @exception SMPPException thrown upon unknown error
	 */
	public void shutdown() throws SMPPException {

		// Does nothing if init never started the commit thread.
		if (!started) return;

		synchronized (shutmon) {
			started = false;
			finished = false;
			synchronized (monitor) {
				// Wakes CommitThread from its timed wait so it sees that started is false.
				monitor.notifyAll();
			}
			// Waits until CommitThread has made its final commit; interrupts are ignored and the
			// wait resumes.
			while (!finished)
				try {
					shutmon.wait();
				} catch (InterruptedException e) {

				}
		}

		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException ex) {
				logger.warn("can't close statement");
			}
		}
		if (checkStmt != null) {
			try {
				checkStmt.close();
			} catch (SQLException ex) {
				logger.warn("can't close statement");
			}
		}
		// Resources close only after the thread has finished, so no commit runs on a closed
		// connection.
		failedRecs.close();

		if (con != null) {
			try {
				con.close();
			} catch (SQLException ex) {
				logger.warn("can't close connection");
			}
		}

	}

	/**
	 * Commits the shared transaction every commitTime milliseconds while started is true, then
	 * once more after shutdown to keep the last inserts.
	 */
	class CommitThread implements Runnable {
		public void run() {

			while (started) {
				synchronized (monitor) {
					// Checked again under monitor, so a shutdown that has already signalled is not
					// followed by another wait.
					if (!started) break;
					try {
						monitor.wait(commitTime);
					} catch (InterruptedException ex) {

					}
				}
				try {
					synchronized (con) {
						con.commit();
					}
				} catch (SQLException e) {
					// A failed commit is logged and the loop carries on.
					logger.error("stats commit failed",e);
				}
			}
			try {
				synchronized (con) {
					con.commit();
				}
			} catch (SQLException e) {
				logger.error("stats commit failed",e);
			}

			synchronized (shutmon) {
				// Releases shutdown(), which is waiting on shutmon.
				finished = true;
				shutmon.notifyAll();
			}

		}
	}
}
