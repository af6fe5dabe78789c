/*
 * Runs each SQL statistics collector inside a Multiplexor connected to a StubSmsc and checks what
 * it writes into a fresh in-memory H2 table built from the project's schema script. Each test gets
 * its own database from createTable, and stop tears down the application, the SMSC and the
 * database. The parameterized tests index COLLECTORS, so one body checks all five collectors and
 * expects collector c to fill the first c + 2 columns. Other tests cover reconnect alerts, the
 * file of rows that could not be inserted, the import of that file by a separate JVM, and init
 * failures that must keep the Multiplexor from starting.
 */
package ru.selrovan.smpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import smsc.StubSmsc;

/**
 * The SQL statistics collectors, as Multiplexor runs them against the SMSC
 * stand-in, writing to the table of src/main/sql/smppstats.sql in H2.
 */
public class StatisticsCollectorTest {
    /** In the order of the columns they write: each one writes one more than the one before. */
    static final String[] COLLECTORS = {
        "ru.selrovan.smpp.SQLStatisticsCollectorImpl",
        "ru.selrovan.smpp.SQLStatisticsCollectorWithSourceAddress",
        "ru.selrovan.smpp.SQLStatisticsCollectorWithSourceAndMessage",
        "ru.selrovan.smpp.SQLStatisticsCollectorWithSourceAndMessageAndConnectionName",
        "ru.selrovan.smpp.SQLStatsCollectorSAMCNO" };
    static final String USER = "sa";
    /**
     * Static because the collector creates the notifier from its class name, so RecordingNotifier
     * has no reference to the test instance; createTable clears it so alerts from an earlier test
     * are not seen.
     */
    static final LinkedBlockingQueue alerts = new LinkedBlockingQueue();
    /**
     * Gives each test a new database name, so rows from one test never show up in the next.
     */
    static int databases;

    @TempDir
    Path dir;
    String url;
    Connection db;
    StubSmsc smsc;
    TestApplication app;

    /** An application's notifier: keeps "source count" of each alert. */
    public static class RecordingNotifier implements AlertNotifier {
        public void init(Dictionary config) {
        }

        public void notify(String source, int count) {
            alerts.add(source + " " + count);
        }
    }

    @BeforeEach
    void createTable() throws Exception {
        // MODE=MariaDB makes H2 accept MariaDB syntax, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive while no connection is open, so the collector's own connections see the
        // same data until stop shuts it down.
        url = "jdbc:h2:mem:stats" + (++databases) + ";MODE=MariaDB;DB_CLOSE_DELAY=-1";
        db = DriverManager.getConnection(url, USER, USER);
        // The script path is relative, so the tests must run from the project root.
        db.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/smppstats.sql'");
        alerts.clear();
    }

    @AfterEach
    void stop() throws Exception {
        if (app != null) app.stop();
        if (smsc != null) smsc.stop();
        // Needed because DB_CLOSE_DELAY=-1 would otherwise keep this test's database in memory
        // after the test ends.
        db.createStatement().execute("SHUTDOWN");
    }

    /**
     * Builds the keys of one connector named smsc1 plus the collector keys; the failed records
     * file lies in the per-test temporary directory, so every test starts without one.
     */
    Properties config(String collector, String jdbcUrl, int port) {
        Properties config = TestApplication.connector(ConnectorImpl.class.getName(), port);
        config.setProperty("smpp.connector.smsc1.operator.name", "MTS");
        config.setProperty("stats.collector.class", collector);
        config.setProperty("stats.collector.jdbc.driver", "org.h2.Driver");
        config.setProperty("stats.collector.jdbc.source", jdbcUrl);
        config.setProperty("stats.collector.jdbc.user", USER);
        config.setProperty("stats.collector.jdbc.pass", USER);
        config.setProperty("stats.collector.failed.records.file", dir.resolve("failed.csv").toString());
        return config;
    }

    /**
     * Starts a StubSmsc on a free port that accepts smsc1 with password secret, then connects the
     * application and waits until the connector is bound.
     */
    void connect(TestApplication application, String collector) throws Exception {
        smsc = new StubSmsc(0, new String[] {"smsc1:secret"});
        smsc.start();
        app = application.connect(config(collector, url, smsc.getPort()));
    }

    /** The rows of the query once there are at least count of them (or after 5 s), as text. */
    static List rows(Connection con, String sql, int count) throws Exception {
        // Polls every 20 ms until the query returns at least count rows or 5 s pass, then returns
        // whatever it got, so a short result shows up in the assertion instead of hanging.
        // Timestamps become epoch milliseconds so tm compares as a number; other columns use
        // getString, so SQL NULL turns into "null" in the text. With count 0 the first result is
        // returned at once.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            List rows = new ArrayList();
            ResultSet rs = con.createStatement().executeQuery(sql);
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) {
                    boolean time = rs.getMetaData().getColumnType(i + 1) == Types.TIMESTAMP;
                    row[i] = time ? String.valueOf(rs.getTimestamp(i + 1).getTime()) : rs.getString(i + 1);
                }
                rows.add(Arrays.asList(row).toString());
            }
            if (rows.size() >= count || System.currentTimeMillis() > end) return rows;
            Thread.sleep(20);
        }
    }

    /**
     * The yyyyMMdd form used for rdate, taken in the JVM's default time zone.
     */
    static String date(long time) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    }

    /**
     * For collector c the expected row keeps the first c + 2 of direction, abonentaddr,
     * sourceaddr, message, conn_name and operator and nulls the rest. For c = 1 the sent message
     * must therefore read [O, 79001234567, +79000000000, null, null, null, today]. The handler
     * refuses the "Refused" delivery by returning false, and only the accepted "Hi" is expected as
     * an incoming row.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4})
    void registersSentAndAcceptedMessages(int c) throws Exception {
        connect(new TestApplication() {
            public boolean handleMessage(Message msg) {
                return super.handleMessage(msg) && !msg.getMessageString().equals("Refused");
            }
        }, COLLECTORS[c]);
        Message sent = TestApplication.message("+79001234567", "Hello");
        sent.setUssdServiceOp(Message.USSD_OP_SS_REQUEST_REQ);
        app.multiplexor.sendMessage(sent);
        // Makes sure the submit_sm has reached the SMSC before the deliveries are sent.
        assertNotNull(smsc.awaitLine("RECV submit_sm", 5000));
        smsc.deliver("+79001234568", "+79000000000", "Refused");
        smsc.deliver("+79001234567", "+79000000000", "Hi");
        // Both deliveries must reach the handler before the table is read; rows() then waits for
        // the two rows.
        app.message();
        app.message();

        // the sent message is registered as parsed: its destination without the "+"
        String[][] all = {
            {"I", "+79001234567", "+79000000000", "Hi", "smsc1", "MTS"},
            {"O", "79001234567", "+79000000000", "Hello", "smsc1", "MTS"}};
        List expected = new ArrayList();
        for (int r = 0; r < all.length; r++) {
            String[] row = new String[all[r].length + 1];
            for (int i = 0; i < all[r].length; i++) row[i] = i < c + 2 ? all[r][i] : null;
            // rdate is the last column of the query and is filled for every collector.
            row[row.length - 1] = date(System.currentTimeMillis());
            expected.add(Arrays.asList(row).toString());
        }
        assertEquals(expected, rows(db, "select direction, abonentaddr, sourceaddr, message, conn_name,"
                + " operator, rdate from smppstats order by direction", 2));
        if (c == 4) { // SQLStatsCollectorSAMCNO also writes the USSD operation
            // The stored value must be 2 for the USSD operation set on the sent message.
            assertEquals("[[2]]", rows(db, "select ussdop from smppstats where direction = 'O'", 1).toString());
        }
    }

    /**
     * Points the connector at a port that was just freed, so every connect fails, and retries
     * every 20 ms. Alerts are raised when more than two reconnect errors fall within 60 s. The
     * five 'E' rows stamped two minutes back lie outside that window, and only errors inside it
     * are expected to count. The alert must therefore report 3, the first count above 2.
     */
    @Test
    void reconnectFailuresAreRegisteredAndAlertedPastTheCount() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // Closing the socket frees the port, so connections to it are refused.
        closed.close();
        // errors older than the check interval do not count
        PreparedStatement old = db.prepareStatement("insert into smppstats (rdate, tm, direction, abonentaddr)"
                + " values (20000101, ?, 'E', 'smsc1-reconnect')");
        old.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 120000));
        for (int i = 0; i < 5; i++) old.executeUpdate();

        Properties config = config(COLLECTORS[0], url, closed.getLocalPort());
        config.setProperty("connect.retry.timeout", "20");
        config.setProperty("stats.collector.alert.enabled", "true");
        config.setProperty("stats.collector.alert.check.interval", "60000");
        config.setProperty("stats.collector.alert.exceed.count", "2");
        config.setProperty("stats.collector.alert.notifier.class", RecordingNotifier.class.getName());
        // Uses start rather than connect, since no connector ever binds here.
        app = new TestApplication().start(config);

        // poll returns null after 5 s, which fails the assertEquals and shows the expected text.
        assertEquals("smsc1-reconnect 3", alerts.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Dropping the table makes every insert fail, so the collector writes the record to failed.csv
     * instead. formats holds the expected text after rdate and tm for each collector: c = 1 and c
     * = 2 write the same fields, and c = 3 adds the connection name.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4})
    void writesRefusedRowsToFailedRecordsFile(int c) throws Exception {
        String[] formats = {
            "79001234567,O",
            "79001234567,+79000000000,O",
            "79001234567,+79000000000,O",
            "79001234567,+79000000000,smsc1,O",
            "79001234567,+79000000000,smsc1,MTS,O,-1"};
        connect(new TestApplication(), COLLECTORS[c]);
        db.createStatement().execute("drop table smppstats");

        long before = System.currentTimeMillis();
        app.multiplexor.sendMessage(TestApplication.message("+79001234567", "Hello"));
        long after = System.currentTimeMillis();

        // The file is read right after sendMessage returns, so the record must be written within
        // that call.
        List lines = Files.readAllLines(dir.resolve("failed.csv"));
        assertEquals(1, lines.size(), lines.toString());
        // The limit of 3 keeps the rest of the line, commas included, in fields[2].
        String[] fields = ((String) lines.get(0)).split(",", 3);
        assertEquals(date(before), fields[0]);
        long time = Long.parseLong(fields[1]);
        // tm must lie between the clock readings taken around sendMessage.
        assertTrue(time >= before && time <= after, lines.toString());
        assertEquals(formats[c], fields[2]);
    }

    /**
     * Builds a file-based H2 database, because an in-memory one cannot be opened from another
     * process. It writes the collector configuration and two CSV records into the temporary
     * directory. The import class then runs in a separate JVM with that directory as its working
     * directory and gets the CSV by its relative name. Each imported row is expected to carry
     * "missed stats" as its message.
     */
    @Test
    void importPutsFailedRecordsIntoTheTable() throws Exception {
        String fileUrl = "jdbc:h2:" + dir.resolve("stats").toAbsolutePath() + ";MODE=MariaDB";
        Connection file = DriverManager.getConnection(fileUrl, USER, USER);
        file.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/smppstats.sql'");
        file.close();
        FileOutputStream out = new FileOutputStream(dir.resolve("network.properties").toFile());
        config(COLLECTORS[3], fileUrl, 1).store(out, null);
        out.close();
        long t = 1704196800000L;
        Files.write(dir.resolve("in.csv"), ("20240102," + t + ",+79001234567,+79000000000,smsc1,O\n"
                + "20240102," + (t + 1000) + ",+79007654321,+79000000001,smsc2,I\n").getBytes(StandardCharsets.US_ASCII));

        Path log = dir.resolve("import.log");
        // Uses the same java executable and class path as the test; output and errors go to
        // import.log, which becomes the assertion message if the rows differ.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                SQLStatisticsCollectorWithSourceAndMessageAndConnectionNameImport.class.getName(), "in.csv")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // waitFor returns false when 60 s pass; the exit code is not checked, only the rows.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "import did not end");

        file = DriverManager.getConnection(fileUrl, USER, USER);
        try {
            // A count of 0 makes rows() read once, since the process has already ended.
            assertEquals(Arrays.asList(new String[] {
                    "[" + date(t) + ", " + t + ", O, +79001234567, +79000000000, missed stats, smsc1]",
                    "[" + date(t + 1000) + ", " + (t + 1000) + ", I, +79007654321, +79000000001, missed stats, smsc2]"}),
                    rows(file, "select rdate, tm, direction, abonentaddr, sourceaddr, message, conn_name"
                            + " from smppstats order by tm", 0),
                    new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
        } finally {
            file.close();
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4})
    void initFromAFileThatCannotBeReadFails(int c) throws Exception {
        // Creates the class named in COLLECTORS through newInstance, so each collector needs a
        // public no-argument constructor.
        final StatisticsCollector collector = (StatisticsCollector) Class.forName(COLLECTORS[c]).newInstance();
        // none.properties is never created in the temporary directory, so init cannot read it.
        assertThrows(SMPPException.class, () -> collector.init(dir.resolve("none.properties").toString(), "stats.collector"));
    }

    /**
     * Each of two configurations must make Multiplexor.init fail with the same message. The first
     * names a driver class that cannot be found. The second gives an H2 URL with IFEXISTS=TRUE for
     * a database file that does not exist, which H2 then refuses to create.
     */
    @Test
    void multiplexorDoesNotStartWithoutItsCollector() throws Exception {
        Properties config = config(COLLECTORS[3], url, 1);
        config.setProperty("stats.collector.jdbc.driver", "org.example.NoSuchDriver");
        assertInitFails(config);

        config.setProperty("stats.collector.jdbc.driver", "org.h2.Driver");
        config.setProperty("stats.collector.jdbc.source",
                "jdbc:h2:" + dir.resolve("none").toAbsolutePath() + ";IFEXISTS=TRUE");
        assertInitFails(config);
    }

    static void assertInitFails(final Properties config) {
        // The exact message text is asserted, so changing it in Multiplexor breaks this test.
        SMPPException e = assertThrows(SMPPException.class, () -> new Multiplexor().init(config, "smpp"));
        assertEquals("multiplexor can't be started because stats collector is not initialized", e.getMessage());
    }
}
