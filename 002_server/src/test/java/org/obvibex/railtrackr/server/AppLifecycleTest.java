package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class AppLifecycleTest {
    private static final String BROKER = "vm://lifecycle?broker.persistent=false&broker.useJmx=false";

    @Test
    void startSubscribesBothFeedsAndStopUndoesIt() throws Exception {
        TestJndi.install();
        System.setProperty("org.obvibex.railtrackr.feedUrl", BROKER);
        AppLifecycle lifecycle = new AppLifecycle();
        lifecycle.contextInitialized(null);
        AppContext context = AppContext.current();
        DBHandlerTest.awaitEquals("23", () -> DBHandlerTest.query("SELECT COUNT(*) FROM toc"));
        List<String> received = new CopyOnWriteArrayList<>();
        context.clients().add(context.clients().newConnection(ClientRegistryTest.session(received, new CountDownLatch(0))));

        Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer tm = session.createProducer(session.createTopic("TRAIN_MVT_ALL_TOC"));
        tm.send(session.createTextMessage("[{\"body\":{\"loc_stanox\":\"12345\",\"actual_timestamp\":\"1000\","
                + "\"train_id\":\"121A23MX17\",\"toc_id\":\"61\"}}]"));
        DBHandlerTest.awaitEquals("London North Eastern Railway", () -> context.dbHandler().getTOC("1A23"));

        MessageProducer td = session.createProducer(session.createTopic("TD_ALL_SIG_AREA"));
        td.send(session.createTextMessage("[{\"CA_MSG\":{\"area_id\":\"Y1\",\"time\":\"2000\",\"descr\":\"1A23\","
                + "\"from\":\"0012\",\"to\":\"0014\"}}]"));
        ClientRegistryTest.await("the update with the TOC",
                () -> received.size() == 1 && received.get(0).contains("\"toc\":\"London North Eastern Railway\""));
        connection.close();

        lifecycle.contextDestroyed(null);
        ClientRegistryTest.await("client closed", () -> received.contains("closed"));
        assertThrows(IllegalStateException.class, AppContext::current);
    }
}
