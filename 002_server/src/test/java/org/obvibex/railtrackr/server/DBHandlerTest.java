package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBHandlerTest {
    private static DBHandler db;

    @BeforeAll
    static void start() throws Exception {
        TestJndi.install();
        db = DBHandler.getInstance();
        awaitEquals("23", () -> query("SELECT COUNT(*) FROM toc"));
    }

    /** The rows of a query, each as its columns joined by commas, the rows by semicolons. */
    static String query(String sql) throws SQLException {
        try (Connection conn = TestJndi.H2.getConnection(); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join(",", row));
            }
            return String.join(";", rows);
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    static void awaitEquals(String expected, Callable<String> actual) throws Exception {
        String last = null;
        for (int i = 0; i < 100 && !expected.equals(last = actual.call()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, last);
    }

    @Test
    void trainStepsReplaceTheRowAndDelOrCoutDeletesIt() throws Exception {
        db.queueDBmsg(new Cmsg("1A23", "Y1", "0012", "0014", new Timestamp(1000)));
        db.queueDBmsg(new Cmsg("1A23", "Y1", "0014", "0018", new Timestamp(2000)));
        db.queueDBmsg(new Cmsg("2B45", "Y1", "STIN", "0050", new Timestamp(3000)));
        awaitEquals("1A23,Y1,0014,0018;2B45,Y1,0050,0050",
                () -> query("SELECT descr, areaId, from_sig, to_sig FROM trains ORDER BY descr"));
        db.queueDBmsg(new Cmsg("1A23", "Y1", "0018", "del", new Timestamp(4000)));
        db.queueDBmsg(new Cmsg("2B45", "Y1", "0050", "COUT", new Timestamp(5000)));
        awaitEquals("", () -> query("SELECT descr FROM trains WHERE areaId = 'Y1'"));
        assertEquals("5", query("SELECT COUNT(*) FROM tdlog WHERE areaId = 'Y1'"));
    }

    @Test
    void signalBytesUpsertAndLogOnlyTheChangedBits() throws Exception {
        db.queueDBmsg(new Smsg(7, "Y2", 0x05, new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, new Timestamp(1000)));
        db.queueDBmsg(new Smsg(7, "Y2", 0x06, new int[] {0, 1, -1, -1, -1, -1, -1, -1}, new Timestamp(2000)));
        awaitEquals("Y2,7,6", () -> query("SELECT areaId, addr, data FROM signals WHERE areaId = 'Y2'"));
        awaitEquals("7,0,0;7,1,1", () -> query("SELECT addr, bit, state FROM siglog WHERE areaId = 'Y2' ORDER BY bit"));
    }

    @Test
    void movementsGiveTheTocNameAndTheStateCarriesIt() throws Exception {
        db.queueDBmsg(new Mvmt("3C67", 23, new Timestamp(1000)));
        db.queueDBmsg(new Mvmt("3C67", 61, new Timestamp(2000)));
        db.queueDBmsg(new Cmsg("3C67", "Y3", "0012", "0014", new Timestamp(1_700_000_000_000L)));
        db.queueDBmsg(new Smsg(2, "Y3", 9, new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, new Timestamp(3000)));
        awaitEquals("London North Eastern Railway", () -> db.getTOC("3C67"));
        assertEquals("", db.getTOC("9Z99"));

        awaitEquals("1", () -> query("SELECT COUNT(*) FROM signals WHERE areaId = 'Y3'"));
        JSONObject state = db.getStateJson();
        assertEquals(true, state.getBoolean("fullSync"));
        JSONObject train = state.getJSONObject("trains").getJSONObject("3C67");
        assertEquals(new JSONObject("{'areaId':'Y3','from':'0012','to':'0014','timestamp':1700000000000,"
                + "'toc':'London North Eastern Railway'}").toMap(), train.toMap());
        assertEquals("Y3-2=9", "Y3-2=" + db.getSignals().get("Y3-2"));
    }
}
