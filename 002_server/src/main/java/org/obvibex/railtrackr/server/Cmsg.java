/*
 * Records one train movement. bindStmts first writes a row to tdlog, then either deletes the
 * train's row from trains or writes it there with REPLACE. prepStmts must run first: it appends
 * three prepared statements to a shared list and stores their positions in static fields.
 * bindStmts later looks up its statements by those positions, so the list must keep the layout
 * prepStmts gave it. The positions are static, so every instance uses the same ones.
 */
package org.obvibex.railtrackr.server;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A train movement message, logged to the 'tdlog' table and applied
 * to the 'trains' table in the database.
 */
public class Cmsg implements DBmsg {
    private static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    private final static String trainUpdateString = "REPLACE INTO trains(descr,areaId,from_sig,to_sig,timestamp) VALUES(?,?,?,?,?)";
    private final static String trainDeleteString = "DELETE FROM trains WHERE descr = ? AND areaId = ?";
    private final static String tdlogStmtString = "INSERT INTO tdlog(timestamp, descr, areaId, from_sig, to_sig) VALUES (?,?,?,?,?)";

    /**
     * Positions in the shared statement list, set by prepStmts; they stay 0 until it runs.
     */
    private static int trainInsStmtId;
    private static int trainDelStmtId;
    private static int tdlogStmtId;
    private final String descr;
    private final String areaId;
    private final String from;
    private final String to;
    private final Timestamp ts;
    private PreparedStatement trainInsStmt;
    private PreparedStatement trainDelStmt;
    private PreparedStatement tdlogStmt;

    Cmsg(String descr, String areaId, String from, String to, Timestamp ts) {
        this.descr = descr;
        this.areaId = areaId;
        this.from = from;
        this.to = to;
        this.ts = ts;
    }

    public String descr() {
        return descr;
    }

    public String areaId() {
        return areaId;
    }

    public String from() {
        return from;
    }

    public String to() {
        return to;
    }

    public Timestamp timestamp() {
        return ts;
    }

    @Override
    public void bindStmts(List<PreparedStatement> stmtArray) throws SQLException {
        // Fetches this instance's statements by the positions recorded in prepStmts.
        trainInsStmt = stmtArray.get(trainInsStmtId);
        trainDelStmt = stmtArray.get(trainDelStmtId);
        tdlogStmt = stmtArray.get(tdlogStmtId);

        tdlogStmt.setTimestamp(1, ts);
        tdlogStmt.setString(2, descr);
        tdlogStmt.setString(3, areaId);
        tdlogStmt.setString(4, from);
        tdlogStmt.setString(5, to);
        tdlogStmt.executeUpdate();
        // A move to "del" or "COUT" removes the train's row for this area rather than updating it.
        if (to.equals("del") || to.equals("COUT")) {
            trainDelStmt.setString(1, descr);
            trainDelStmt.setString(2, areaId);
            trainDelStmt.executeUpdate();
        } else {

            trainInsStmt.setString(1, descr);
            trainInsStmt.setString(2, areaId);
            trainInsStmt.setString(3, from);
            trainInsStmt.setString(4, to);
            trainInsStmt.setTimestamp(5, ts);
            // For a train arriving from "del" or "STIN", from_sig is set to the destination too.
            // For example, from "STIN" to "0123" stores 0123 in both columns.
            if (from.equals("del") || from.equals("STIN")) {
                trainInsStmt.setString(3, to);
            }
            trainInsStmt.executeUpdate();
        }
    }

    /**
     * Appends this message type's prepared statements to stmtArray and
     * records their indexes.
     */
    public static void prepStmts(Connection conn, List<PreparedStatement> stmtArray) throws SQLException {
        // With two statements already in the list, the positions become 2, 3 and 4, which matches
        // the order of the adds below.
        int last = stmtArray.size();
        trainInsStmtId = last++;
        trainDelStmtId = last++;
        tdlogStmtId = last++;
        stmtArray.add(conn.prepareStatement(trainUpdateString));
        stmtArray.add(conn.prepareStatement(trainDeleteString));
        stmtArray.add(conn.prepareStatement(tdlogStmtString));
    }

}
