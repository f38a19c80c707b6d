package org.obvibex.railtrackr.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

//! Describes the TOC of a given train id
/* Used as a lookup table to correlate TOC ids to actual names */
public class Mvmt implements DBmsg {

    /**
     * descr is the primary key, so each train has one row refreshed with its latest TOC and time.
     * Parameters 4-6 repeat 1-3.
     */
    private final static String mvmtUpdateString = "INSERT INTO mvmt(descr, tocId, timestamp) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE descr=?, tocId=?, timestamp=?";

    // Static encapsulated data
    // Complete when extending DBmsg
    private static int mvmtUpdStmtId;

    // instance specific data
    private final String descr;
    private final int tocId;
    Timestamp ts;

    Mvmt(String descr, int tocId, Timestamp ts) {
        this.descr = descr;
        this.tocId = tocId;
        this.ts = ts;
    }

    public String descr() {
        return this.descr;
    }

    public int tocId() {
        return this.tocId;
    }

    public Timestamp timestamp() {
        return this.ts;
    }


    //! Binds the prepared statement and executes the update
    @Override
    public void bindStmts(List<PreparedStatement> stmtArray) throws SQLException {
        // The index is valid only after prepStmts has run on the current list.
        PreparedStatement mvmtUpdStmt = stmtArray.get(mvmtUpdStmtId);

        // Execute update or insert
        mvmtUpdStmt.setString(1, descr());
        mvmtUpdStmt.setInt(2, tocId);
        mvmtUpdStmt.setTimestamp(3, ts);
        mvmtUpdStmt.setString(4, descr);
        mvmtUpdStmt.setInt(5, tocId);
        mvmtUpdStmt.setTimestamp(6, ts);
        mvmtUpdStmt.executeUpdate();
    }

    //! Prepare the statments required
    public static void prepStmts(Connection conn, List<PreparedStatement> stmtArray) throws SQLException {
        // The index is the list size before this add.
        mvmtUpdStmtId = stmtArray.size();
        stmtArray.add(conn.prepareStatement(mvmtUpdateString));
    }
}
