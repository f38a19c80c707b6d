/*
 * Persists one signal-channel update from the TD feed. It does this by upserting the channel's
 * latest data byte into signals and by batching one siglog row for each bit that changed.
 * prepStmts must run first on the connection. It appends both prepared statements to a shared list
 * and records their positions in static fields. bindStmts later looks the statements up by those
 * positions. The values array must hold at least eight entries, where -1 marks an unchanged bit
 * and any other value is that bit's new state.
 */
package org.obvibex.railtrackr.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class Smsg implements DBmsg {
    private final int addr;
    private final String areaId;
    private final int data;
    private final int[] values;
    Timestamp ts;

    private static final String sigdatUpdateString
        =   "INSERT INTO signals(addr, areaId, data, timestamp) VALUES(?, ?, ?, ?) "
          + "ON DUPLICATE KEY UPDATE addr=?, areaId=?, data=?, timestamp=?";
    /**
     * Index into the shared statement list, set by prepStmts; static, so all instances bind
     * against the same slot.
     */
    private static int sigdatStmtId;

    private static final String siglogStmtString
        = "INSERT INTO siglog(timestamp, areaId, addr, bit, state) VALUES (?,?,?,?,?)";
    private static int siglogStmtId;

    Smsg(int addr, String areaId, int data, int[] values, Timestamp ts) {
        this.areaId = areaId;
        this.addr = addr;
        this.data = data;
        this.values = values;
        this.ts   = ts;
    }

    public int addr() { return addr; }
    public String areaId() { return areaId; }
    public int data() { return data; }
    public Timestamp timestamp() { return ts; }
    public int[] values() { return values; }

    /**
     * Runs the upsert immediately, then the per-bit inserts as one batch on the same list of
     * statements.
     */
    @Override
    public void bindStmts(List<PreparedStatement> stmtArray) throws SQLException {
        // sigdat update statement
        PreparedStatement sigdatStmt =  stmtArray.get(sigdatStmtId);
        sigdatStmt.setInt(1, addr);
        sigdatStmt.setString(2, areaId);
        sigdatStmt.setInt(3, data);
        sigdatStmt.setTimestamp(4, ts);
        // ON DUPLICATE KEY UPDATE addr=?, areaId=?, data=?, timestamp=?
        sigdatStmt.setInt(5, addr);
        sigdatStmt.setString(6, areaId);
        sigdatStmt.setInt(7, data);
        sigdatStmt.setTimestamp(8, ts);
        sigdatStmt.executeUpdate();
        
        // siglog insert statement, one row per changed bit
        PreparedStatement siglogStmt = stmtArray.get(siglogStmtId);
        for(int i=0; i<8; ++i) {
            // For example, values {-1, 1, -1, -1, -1, -1, -1, 0} adds two rows: bit 1 with state 1
            // and bit 7 with state 0.
            if (this.values[i] != -1) {
                siglogStmt.setTimestamp(1, ts);
                siglogStmt.setString(2, areaId);
                siglogStmt.setInt(3, addr);
                siglogStmt.setInt(4, i);
                siglogStmt.setInt(5, this.values[i]);
                siglogStmt.addBatch();
            }
        }
        siglogStmt.executeBatch();
    }

    public static void prepStmts(Connection conn, List<PreparedStatement> stmtArray) throws SQLException {
        // Recording size() before add gives the index the new statement will occupy, so other
        // message types can append their own statements to the same list.
        sigdatStmtId = stmtArray.size();
        stmtArray.add(conn.prepareStatement(sigdatUpdateString));

        siglogStmtId = stmtArray.size();
        stmtArray.add(conn.prepareStatement(siglogStmtString));
    }


}
