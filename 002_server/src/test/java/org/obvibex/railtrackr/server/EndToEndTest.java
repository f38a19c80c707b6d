package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.jms.Connection;
import jakarta.jms.Session;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.ee10.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.ee10.webapp.MetaInfConfiguration;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvibex.railtrackr.lib_client.Client;
import org.obvibex.railtrackr.lib_client.LayoutConfig;
import org.obvibex.railtrackr.lib_client.Train;

/**
 * The whole system: the webapp as Jetty hosts it (start listener, /push, JNDI on H2), an in-VM
 * broker for the feed, and lib_client Clients connected to /push on localhost:8080.
 */
class EndToEndTest {
    private static final String BROKER = "vm://e2e?broker.persistent=false&broker.useJmx=false";
    private static org.eclipse.jetty.server.Server jetty;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("org.obvibex.railtrackr.feedUrl", BROKER);
        System.setProperty("org.example.railtrackr.localserver", "true");
        jetty = new org.eclipse.jetty.server.Server(8080);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/railtrackr");
        webapp.setParentLoaderPriority(true);
        webapp.setAttribute(MetaInfConfiguration.CONTAINER_JAR_PATTERN, ".*/target/classes/?");
        webapp.addConfiguration(new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration());
        jetty.setHandler(webapp);
        jetty.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        jetty.stop();
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = Client.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Client client() throws IOException {
        return new Client(new LayoutConfig(resource("tracks/Y1"), resource("signals/Y1"), resource("routes/Y1"),
                resource("labels")));
    }

    private static Train trainOn(Client client, String trackId) {
        return client.getLayout().getRoute().getTrack("Y1", trackId).getTrain();
    }

    @Test
    void aTdStepReachesConnectedAndLaterClients() throws Exception {
        Client first = client();
        ClientRegistryTest.await("first client registered", () -> AppContext.current().clients().size() == 1);

        Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createProducer(session.createTopic("TD_ALL_SIG_AREA")).send(session.createTextMessage(
                "[{\"CA_MSG\":{\"area_id\":\"Y1\",\"time\":\"1797000000000\",\"descr\":\"1A23\","
                + "\"from\":\"0012\",\"to\":\"0014\"}}]"));
        ClientRegistryTest.await("train on 14", () -> trainOn(first, "14") != null);
        assertEquals("1A23", trainOn(first, "14").getDescr());
        assertEquals(1797000000000L, trainOn(first, "14").getTime().getMillis());

        ClientRegistryTest.await("train stored", () -> AppContext.current().dbHandler().getStateJson()
                .getJSONObject("trains").has("1A23"));
        Client later = client();
        ClientRegistryTest.await("train on 14 from the full state", () -> trainOn(later, "14") != null);
        assertEquals("1A23", trainOn(later, "12").getDescr());
        assertEquals(1797000000000L, trainOn(later, "14").getTime().getMillis());

        first.disconnect();
        later.disconnect();
        connection.close();
        // A disconnect sticks: the close it makes does not bring the client back.
        ClientRegistryTest.await("both clients gone", () -> AppContext.current().clients().size() == 0);
        Thread.sleep(1000);
        assertEquals(0, AppContext.current().clients().size());
    }
}
