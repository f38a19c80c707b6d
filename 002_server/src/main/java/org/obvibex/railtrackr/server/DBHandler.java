/*
 * Owns the server's database access. A single, lazily created instance looks up a pooled
 * DataSource through JNDI and starts one worker thread. The pool is the H2 one when the embedded
 * property is "true". The worker creates the tables, then opens a connection, has Cmsg, Smsg and
 * Mvmt add their prepared statements to a shared list, and applies queued messages through those
 * statements. Any thread can queue writes with queueDBmsg, while the read methods each borrow
 * their own pooled connection. On SQL failure the worker closes its statements and retries after a
 * doubling wait.
 */
package org.obvibex.railtrackr.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DBHandler {
    // Wait up to 2^7 seconds between (re)connection attempts
    private final static int CONNECT_BACKOFF_MAX = 8;

    // Using singleton design pattern to ensure a single handler exists
    private static DBHandler instance = null;
    private static Logger LOGGER = LoggerFactory.getLogger(DBHandler.class);
    /**
     * Producers on any thread offer to this queue and only the worker thread takes from it. Its
     * default capacity is Integer.MAX_VALUE.
     */
    private LinkedBlockingQueue<DBmsg> dbMsgQueue = new LinkedBlockingQueue<>();
    private DataSource connectionPool;
    /**
     * Read once at class load. It picks both the JNDI pool name and the SQL integer column types
     * used in initTables.
     */
    public final static boolean embedded = "true".equals(System.getProperty("org.obvibex.railtrackr.client.jettyEmbedded"));

    private Thread dbMsgThread;
    /**
     * Volatile so that a stop() call from another thread is seen by the worker's loops.
     */
    private volatile boolean running = true;

    private DBHandler() {
        LOGGER.debug("Initialising DBHandler");
        if(embedded) {
            LOGGER.info("Database in Embedded mode");
        }

        // look up the connection pool
        try {
            Context initContext = new InitialContext();
            Context envContext  = (Context)initContext.lookup("java:comp/env");
            if(embedded) {
                connectionPool = (DataSource)envContext.lookup("jdbc/h2db");
            } else {
                connectionPool = (DataSource)envContext.lookup("jdbc/railtrackrdb");
            }

        } catch (NamingException e) {
           e.printStackTrace();
        }

        LOGGER.debug("Creating dbHandler");
        // The worker starts inside the constructor, so the first getInstance call also starts
        // database processing.
        dbMsgThread = new Thread(new DBmsgHandler());
        dbMsgThread.start();
    }

    //! Get the handler if it exists, otherwise create one and return that
    static synchronized DBHandler getInstance() {
        if (instance == null)
            instance = new DBHandler();
        return instance;
    }

    //! Thread that handles database messages
    /*! Opens a connection from a pool and prepares the statements.
        Waits on a thread safe blocking queue then runs the updates described in the object
     */
    class DBmsgHandler implements Runnable {
        @Override
        public void run() {
            LOGGER.info("DBmsgHandler Starting");
            List<PreparedStatement> stmtArray = new ArrayList<>();
            int connect_attempt = 0;

            boolean initialised = false;
            // This loop does not check running, so it repeats until initTables completes on some
            // connection.
            while(!initialised) {
                try (Connection conn = connectionPool.getConnection()) {
                    initTables(conn);
                    initialised = true;
                } catch (SQLException err1) {
                    logSQLException(err1);
                    // With connect_attempt at 0 it becomes 1, and the log and sleep give 2
                    // seconds.
                    connect_attempt = (connect_attempt + 1 ) % CONNECT_BACKOFF_MAX;
                    try {
                        LOGGER.warn("DBHandler failied to initialise tables, waiting {}s then reconnecting...", 1 << connect_attempt);
                        Thread.sleep(1000L << connect_attempt);
                    } catch (InterruptedException err2) {
                        err2.printStackTrace();
                    }
                }
            }

            // Reset so that the first reconnect wait in the main loop starts from 2 seconds again.
            connect_attempt = 0;
            while (running) {
                LOGGER.info("DBMsgHandler connecting to db");
                // Each prepStmts records its statement's index as the list's current size. The
                // list must therefore be empty here, which the finally block ensures, and the call
                // order fixes the indices each message type uses.
                try (Connection conn = connectionPool.getConnection()) {
                    // Create the prepared Statements
                    Cmsg.prepStmts(conn, stmtArray);
                    Smsg.prepStmts(conn, stmtArray);
                    Mvmt.prepStmts(conn, stmtArray);

                    // Positive connection, reset the counter
                    connect_attempt = 0;
                    // take() blocks, so after stop() this loop ends only once another message has
                    // been taken. An interrupt is only printed and the loop goes on.
                    while (running ) {
                        try {
                            DBmsg msg = dbMsgQueue.take();
                            // An SQLException from a message leaves both loops for the catch
                            // below. That message is not requeued, and the connection is given up
                            // and reopened after the wait.
                            msg.bindStmts(stmtArray);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (SQLException err_sql) {
                    logSQLException(err_sql);
                } finally {
                    // Runs on every exit from the connection block. It closes the statements and
                    // then empties the list so that the indices restart at zero on the next
                    // connection.
                    for(PreparedStatement pStmt: stmtArray) {
                        if(pStmt!=null) {
                            try {
                                pStmt.close();
                            } catch (SQLException err3) {
                                logSQLException(err3);
                            }
                        }
                    }
                    stmtArray.clear();
                }
                // The wait also happens once after stop(), before running is checked again.
                connect_attempt = (connect_attempt + 1 ) % CONNECT_BACKOFF_MAX;
                try {
                    LOGGER.warn("DBHandler has exited, waiting {}s then reconnecting...", 1 << connect_attempt);
                    Thread.sleep(1000L << connect_attempt);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void queueDBmsg(DBmsg msg) {
        dbMsgQueue.offer(msg);
    }

    //! Gets the TOC from the database for a given train description
    String getTOC(String descr) {
        // mvmt's primary key is descr, so there is at most one row. The LEFT JOIN gives a null
        // name when tocId has no toc entry.
        String trainGetToc = "SELECT toc.name FROM mvmt AS m LEFT JOIN toc ON m.tocId=toc.id WHERE m.descr=?";

        //get connection
        try (Connection conn = connectionPool.getConnection()) {
            try (PreparedStatement getTOCstmt = conn.prepareStatement(trainGetToc)) {
                getTOCstmt.setString(1, descr);
                try (ResultSet rs = getTOCstmt.executeQuery()) {
                    if (rs.next())
                        return (rs.getString(1));
                }
            }
        } catch (SQLException e) {
            logSQLException(e);
        }
        // Reached when no row matches or on SQL error. Callers get an empty string, not null.
        return "";
    }

    //! Initialise database tables
    private void initTables(Connection conn) throws SQLException {

        LOGGER.info("Initializing tables");
        // Every table except toc is created only if absent. toc is dropped and rebuilt on each
        // initialisation, so it always mirrors the bundled TOC.json.
        try (Statement stmt = conn.createStatement()) {

            // Create database tables if they don't exist
            stmt.execute("CREATE TABLE IF NOT EXISTS trains ( descr CHAR(4) NOT NULL, areaId CHAR(2) NOT NULL, from_sig CHAR(4) NOT NULL, to_sig CHAR(4) NOT NULL, timestamp DATETIME NOT NULL, PRIMARY KEY (descr,areaId), UNIQUE (areaId,to_sig)) engine=InnoDB;");

            // SMALLINT when embedded, unsigned TINYINT otherwise
            stmt.execute("CREATE TABLE IF NOT EXISTS signals ( areaId CHAR(2) NOT NULL, addr "+(embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL, data "+(embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL, timestamp DATETIME NOT NULL, PRIMARY KEY (addr, areaId) ) engine=InnoDB;");

            // Prune old sig data
            checkSignalAge();

            // Create a table for the train movements
            stmt.execute("CREATE TABLE IF NOT EXISTS mvmt ( descr CHAR(4) NOT NULL,tocId "+(embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL,timestamp DATETIME NOT NULL,PRIMARY KEY (descr)) engine=InnoDB;");
        
            // Create a table for the TOCs
            stmt.execute("DROP TABLE IF EXISTS toc;");
            // Uses the same integer type choice as the other id columns: SMALLINT when embedded,
            // unsigned TINYINT otherwise.
            stmt.execute("CREATE TABLE toc ("+"id " + (embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL, name CHAR(50) NOT NULL, PRIMARY KEY (id)) engine=InnoDB;");
        
            // Create a table for the TD log
            stmt.execute("CREATE TABLE IF NOT EXISTS tdlog (id INT NOT NULL AUTO_INCREMENT, timestamp DATETIME NOT NULL, descr CHAR(4) NOT NULL, areaId CHAR(2) NOT NULL, from_sig CHAR(4) NOT NULL, to_sig CHAR(4) NOT NULL, PRIMARY KEY (id)) engine=InnoDB;");

            //Create a table for the signal log
            stmt.execute("CREATE TABLE IF NOT EXISTS siglog ( id INT NOT NULL AUTO_INCREMENT, timestamp DATETIME NOT NULL, areaId CHAR(2) NOT NULL, addr "+(embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL, bit "+(embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL, state "+(embedded?"SMALLINT":"TINYINT UNSIGNED")+" NOT NULL,PRIMARY KEY (id)) engine=InnoDB;");

            // Uses this connection. Its SQLException is logged rather than thrown, so
            // initialisation still counts as successful.
            populateTocTable(conn);

            // add events to keep the database smallish
            // Skipped in embedded mode
            if(!embedded) {
                stmt.execute("DROP EVENT IF EXISTS deleteOldTrains;");
                // Runs every two hours, starting at the next multiple of 7200 epoch seconds. For
                // example, a current time of 10000 gives ceil(1.39)*7200 = 14400. It removes train
                // rows more than 7 days old.
                stmt.execute("CREATE EVENT deleteOldTrains ON SCHEDULE EVERY 2 HOUR STARTS from_unixtime(ceil(unix_timestamp()/7200)*7200)COMMENT 'Deletes old train describer entries' DO DELETE FROM trains WHERE TIMESTAMPDIFF(DAY, timestamp, NOW())>7;");

                stmt.execute("DROP EVENT IF EXISTS deleteOldMvmts;");
                // Hourly and aligned to the next multiple of 3600 epoch seconds. It removes
                // movement rows more than 5 hours old.
                stmt.execute("CREATE EVENT IF NOT EXISTS deleteOldMvmts ON SCHEDULE EVERY 1 HOUR STARTS from_unixtime(ceil(unix_timestamp()/3600)*3600)COMMENT 'Deletes old movement entries' DO DELETE FROM mvmt WHERE TIMESTAMPDIFF(HOUR, timestamp, NOW())>5;");
            }
        }
    }

    //! Checks signal data is up to date
    /*! If the newest signal entry is over 1 hour old, all signal data is
        considered stale and removed. */
    void checkSignalAge() {
        LOGGER.info("Checking for old signals");
        // Borrows its own pooled connection, even when called from initTables, and logs failures
        // instead of throwing.
        try (Connection conn = connectionPool.getConnection()) {
            try (Statement stmt = conn.createStatement()) {

                // The newest timestamp is read through a derived copy of the table so the subquery
                // may read the table being deleted from. If that newest row is over 60 minutes
                // old, every row matches and the table empties. On an empty table the subquery is
                // null and nothing is deleted.
                stmt.executeUpdate("DELETE FROM signals WHERE TIMESTAMPDIFF(MINUTE,(select s.timestamp from (select * from signals) AS s ORDER BY timestamp DESC LIMIT 1), NOW()) > 60;");
            }
        } catch (SQLException err) {
            logSQLException(err);
        }
    }

    //! Populates the toc table
    private  void populateTocTable(Connection conn){
        try (PreparedStatement insertToc = conn.prepareStatement("INSERT INTO toc(id, name) VALUES(?, ?);")) {
            // The resource is read from the classpath root. Each element needs a string "id",
            // parsed as an int, and a "name". All rows go in through one batch.
            final JSONTokener tok = new JSONTokener(this.getClass().getResourceAsStream("/TOC.json"));
            final JSONArray arr = new JSONArray(tok);
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject tocObj = arr.getJSONObject(i);
                insertToc.setInt(1,Integer.parseInt(tocObj.getString("id")));
                insertToc.setString(2,tocObj.getString("name"));
                insertToc.addBatch();
            }
            insertToc.executeBatch();
        } catch (SQLException e) {
            logSQLException(e);
            
        }
    }

    //! Logs an SQLException
    private void logSQLException(SQLException e) {
        // Logs only state, vendor code and message, with no stack trace.
        LOGGER.error("SQL Exception");
        LOGGER.error("SQLState: {}", e.getSQLState());
        LOGGER.error("Error code: {}", e.getErrorCode());
        LOGGER.error("Message: {}", e.getMessage());
    }

    //! Returns all signals
    Map<String, Integer> getSignals() {
        Map<String, Integer> signals = new HashMap<>();
        try (Connection conn = connectionPool.getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                try(ResultSet rs = stmt.executeQuery("select areaId,addr,data from signals")) {

                    while (rs.next()) {
                        // Keys join area and address. For example, areaId "AB" with addr 12 gives
                        // "AB-12". An error leaves whatever was read so far, possibly an empty
                        // map.
                        signals.put(rs.getString("areaId") + "-" + rs.getInt("addr"), rs.getInt("data"));
                    }
                }
            }
        } catch (SQLException err) {
            logSQLException(err);
        }
        return signals;
    }

    //! Causes the DBmsg receiver thread to stop
    void stop() {
        running = false;
    }


    //! Builds a JSON object of the entire rail state
    JSONObject getStateJson(){
        JSONObject railState = new JSONObject();
        // Marks the message as a complete snapshot rather than an incremental update.
        railState.put("fullSync", true);
        try(Connection conn = connectionPool.getConnection()){
            try(Statement stmt = conn.createStatement()){
                // Both LEFT JOINs keep trains with no movement or TOC row. Their toc is then null,
                // and org.json's put with a null value leaves the key out.
                try (ResultSet rs = stmt.executeQuery("select t.*, name AS toc from trains AS t LEFT JOIN mvmt AS m ON t.descr=m.descr LEFT JOIN toc ON m.tocId=toc.id;")) {
                    JSONObject trains = new JSONObject(); // of train objects
                    while (rs.next()) {
                        JSONObject train = new JSONObject();
                        train.put("areaId", rs.getString("areaId"));
                        train.put("from", rs.getString("from_sig"));
                        train.put("to", rs.getString("to_sig"));
                        // Epoch milliseconds, as clients read them (and as ClientUpdate sends them).
                        train.put("timestamp", rs.getTimestamp("timestamp").getTime());
                        train.put("toc", rs.getString("toc"));
                        // trains is keyed by descr alone, while the table key is descr plus
                        // areaId. A descr present in two areas therefore keeps only the last row
                        // read.
                        trains.put(rs.getString("descr"), train);
                    }
                    railState.put("trains", trains);
                }

                // The same Statement is reused, which works because the previous ResultSet was
                // closed by its try block.
                try (ResultSet rs = stmt.executeQuery("SELECT * FROM signals ORDER BY areaId, addr")) {
                    JSONArray signals = new JSONArray(); // of signal byte objects
                    while (rs.next()) {
                        JSONObject sigByte = new JSONObject();
                        sigByte.put("areaId", rs.getString("areaId"));
                        // Address and data are sent as strings here, whereas getSignals reads them
                        // as integers.
                        sigByte.put("addr", rs.getString("addr"));
                        sigByte.put("data", rs.getString("data"));
                        // Signal timestamps go in as Timestamp objects, not epoch milliseconds as
                        // train timestamps do.
                        sigByte.put("timestamp", rs.getTimestamp("timestamp"));
                        signals.put(sigByte);
                    }
                    railState.put("signals", signals);
                }
            }
        } catch (SQLException e) {
            logSQLException(e);
        }
        // After an SQL error this still returns fullSync plus any section already built.
        return railState;
    }

}
