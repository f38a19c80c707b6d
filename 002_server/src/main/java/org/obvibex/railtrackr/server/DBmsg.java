package org.obvibex.railtrackr.server;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

//! Message sent to the DB via the DBHandler
/* Messages contain data of a single update for various tables.
 * They are published to a blocking queue, where they can
 * be handled in a dedicated thread.
 * Each message type keeps static indices of its PreparedStatements in a shared list.
 * The prepStmts() function of each type populates that list when a connection is opened.
 * PreparedStatements are held by element in an ArrayList(). Since all messages are handled
 * in one thread this is thread safe.
 */
public interface DBmsg {
    /**
     * Called only on the handler thread, with the list prepared for the current connection. It
     * binds parameters and executes at once.
     */
    public void bindStmts(List<PreparedStatement> stmtArray) throws SQLException;
}
