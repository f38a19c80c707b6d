/*
 * Runs one batched feed message through the listener against the in-memory database and checks
 * three things: it yields a single broadcast of the valid train and signal entries, those entries
 * reach the trains, signals and siglog tables, and unparsable or fully filtered messages broadcast
 * nothing.
 */
package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TDlistenerTest {
    private static ActiveMQTextMessage message(String body) throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        // Lets test bodies use single quotes in place of JSON double quotes.
        message.setText(body.replace('\'', '"'));
        return message;
    }

    @Test
    void aMessageIsStoredAndBroadcastOnceAndBadOnesAreSkipped() throws Exception {
        TestJndi.install();
        DBHandler db = DBHandler.getInstance();
        // Waits for the toc table to hold its 23 rows before the listener is built.
        DBHandlerTest.awaitEquals("23", () -> DBHandlerTest.query("SELECT COUNT(*) FROM toc"));
        List<String> broadcasts = new ArrayList<>();
        TDlistener listener = new TDlistener(db, broadcasts::add);

        // The entry with a non-numeric time and the one from unwatched area ZZ are expected to be
        // skipped.
        listener.onMessage(message("[{'CA_MSG':{'area_id':'Y1','time':'1000','descr':'1A23','from':'0012','to':'0014'}},"
                + "{'CA_MSG':{'area_id':'Y1','time':'oops','descr':'2B45','from':'0012','to':'0014'}},"
                + "{'CA_MSG':{'area_id':'ZZ','time':'1000','descr':'9Z99','from':'0001','to':'0002'}},"
                + "{'SF_MSG':{'area_id':'Y1','time':'1000','address':'04','data':'01'}},"
                + "{'SF_MSG':{'area_id':'Y1','time':'2000','address':'04','data':'03'}}]"));
        assertEquals(1, broadcasts.size());
        JSONObject update = new JSONObject(broadcasts.get(0));
        assertEquals(new JSONObject("{'1A23':{'timestamp':1000,'from':'0012','to':'0014','areaId':'Y1','toc':''}}")
                .toMap(), update.getJSONObject("trains").toMap());
        assertEquals(2, update.getJSONArray("signals").length());
        assertEquals(3, update.getJSONArray("signals").getJSONObject(1).getInt("data"));

        DBHandlerTest.awaitEquals("1A23,0012,0014", () -> DBHandlerTest.query("SELECT descr, from_sig, to_sig FROM trains"));
        DBHandlerTest.awaitEquals("Y1,4,3", () -> DBHandlerTest.query("SELECT areaId, addr, data FROM signals"));
        // Data 0x01 then 0x03 at address 4 changes only bit 1, to 1, so there is a single log row.
        DBHandlerTest.awaitEquals("1,1", () -> DBHandlerTest.query("SELECT bit, state FROM siglog"));

        listener.onMessage(message("not json"));
        listener.onMessage(message("[{'CA_MSG':{'area_id':'ZZ','time':'1','descr':'9Z99','from':'1','to':'2'}}]"));
        assertEquals(1, broadcasts.size());
    }
}
