/*
 * Keeps a websocket connection to the server open and applies each pushed JSON message to the
 * Layout. A daemon thread wakes every 15 seconds and opens or closes the session according to the
 * volatile connect flag. reconnect and disconnect set that flag, close any open session and
 * interrupt the thread so it acts at once. On open, a text handler is added that clears data on a
 * full sync and then updates trains and signals. After every message, even one that failed
 * part-way, it records the receive time and flags a state change.
 */
package org.obvibex.railtrackr.lib_client;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage connection to the server & receive data feed, and update layout state as received
 *
 */
class Receiver {
    private static final Logger LOG = LoggerFactory.getLogger(Receiver.class);

    /**
     * Static, so the switch to the local address made in the constructor affects every Receiver in
     * the JVM.
     */
    private static String serverAddress = "wss://railtrackr.example/push";
    private final WebSocketClient wsClient;
    private final WebSocketContainer wsContainer;
    private final Layout layout;
    private final Thread connectionManager;
    private Session session;
    /**
     * The wanted connection state, written by reconnect and disconnect and read by the manager
     * thread; volatile so that thread sees the change.
     */
    private volatile boolean connect = true;

    Receiver(Layout layout) {
        if (System.getProperty("org.example.railtrackr.localserver") != null) {
            serverAddress = "ws://localhost:8080/railtrackr/push";
            LOG.info("Using Local Server");
        }

        LOG.info("Initialising Receiver");

        this.layout = layout;
        wsClient = new WebSocketClient();
        wsContainer = ContainerProvider.getWebSocketContainer();
        // The container closes a session idle for 30 s, which the manager then sees as closed and
        // reopens while connect is true.
        wsContainer.setDefaultMaxSessionIdleTimeout(30000L);
        wsContainer.setDefaultMaxTextMessageBufferSize(200000);

        // manage the connection to the server
        connectionManager = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    // reconnect if connection dropped
                    if (connect && (session == null || !session.isOpen() )) {
                        try {
                            LOG.info("Connecting to Railtrackr");
                            session = wsContainer.connectToServer(wsClient,
                                    ClientEndpointConfig.Builder.create().build(),
                                    new URI(serverAddress));
                        } catch (DeploymentException | IOException | URISyntaxException e) {
                            Throwable thr = e.getCause();
                            if (thr != null) {
                                LOG.warn("Failed to connect to Railtrackr: {} -- {}", e.getMessage(), thr.getMessage());
                            } else {
                                LOG.warn("Failed to connect to Railtrackr: {}", e.getMessage());
                            }

                        }
                    }

                    // disconnect if asked to do so

                    if (!connect && session != null && session.isOpen()) {
                        try {
                            LOG.info("Disconnecting from Railtrackr");
                            session.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // sleep and recheck connection
                    try {
                        // Catching the interrupt ends the sleep early and clears the interrupted
                        // status, so the loop runs its checks again right away and then sleeps the
                        // full 15 s.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        LOG.info("ConnectionManager - Interrupted");
                    }
                }
            }
        });
        // A daemon, so it does not keep the JVM alive once the program using this client is done.
        connectionManager.setDaemon(true);
        connectionManager.start();
    }

    /**
     * With no open session only the flag changes, and the manager connects on its next pass, up to
     * 15 s later.
     */
    void reconnect() {
        // flag for connection manager to connect and interrupt to reconnect now
        connect = true;
        if (session != null && session.isOpen()) {
            try {
                // Closing before the interrupt lets the woken loop see a closed session and open a
                // new one at once.
                session.close();
                connectionManager.interrupt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void disconnect() {
        // flag for connection manager to disconnect and interrupt to disconnect now
        connect = false;
        // The flag is already false here, so onClose, which checks it, does not reconnect.
        if (session != null && session.isOpen()) {
            try {
                session.close();
                connectionManager.interrupt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Websocket client to connect to the server
     */
    public class WebSocketClient extends Endpoint {
        public void onOpen(Session session, EndpointConfig config) {
            LOG.info("Socket Opened");
            // Set on open so lastUpdateTime has a value before the first message arrives.
            layout.setMessageReceived(new DateTime()); // set to now

            // callback for message receiving
            session.addMessageHandler(new MessageHandler.Whole<String>(){
                @Override
                public void onMessage(String message) {
                    try {
                        LOG.trace("Message recieved: {}", message);

                        // convert string to JSON
                        JSONObject json = new JSONObject(message);
                        // A full sync clears trains and signals first, so this message's lists
                        // rebuild the state from empty.
                        if (json.has("fullSync") && json.getBoolean("fullSync")) {
                            layout.clearData();
                        }

                        // parse trains reported
                        if (json.has("trains")) {
                            JSONObject jsonTrains = json.getJSONObject("trains");
                            Iterator<String> keys = jsonTrains.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONObject trainJson = jsonTrains.getJSONObject(key);
                                LOG.debug("{}: {} {} --> {}", key, trainJson.getString("areaId"),
                                        trainJson.getString("from"), trainJson.getString("to"));

                                // Only toc is optional and defaults to empty. A missing areaId,
                                // from, to or timestamp throws, is caught below, and leaves the
                                // remaining trains and all signals of this message unapplied.
                                String toc = "";
                                if (trainJson.has("toc"))
                                    toc = trainJson.getString("toc");

                                // The timestamp is taken as epoch milliseconds and expressed in
                                // UTC.
                                layout.getTrains().updateTrain(key, trainJson.getString("areaId"),
                                        trainJson.getString("from"), trainJson.getString("to"), toc,
                                        new DateTime(trainJson.getLong("timestamp")).toDateTime(DateTimeZone.UTC));
                            }
                        }

                        // parse signals reported
                        if (json.has("signals")) {
                            JSONArray signalArr = json.getJSONArray("signals");
                            for (int i = 0; i < signalArr.length(); i++) {
                                JSONObject sigJson = signalArr.getJSONObject(i);
                                // Each array entry supplies an area id, a numeric address and a
                                // data value; a missing field stops the rest of the array.
                                layout.getSignals().setSig(sigJson.getString("areaId"), sigJson.getInt("addr"),
                                        sigJson.getInt("data"));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Placed outside the try, so a message that failed part-way still counts as
                    // received and still triggers a repaint check.
                    layout.setMessageReceived(new DateTime()); // set to now
                    layout.setStateChanged();
                }
            });
        }

        // callback for socket error
        public void onError(Session session, Throwable thr) {
            LOG.error("Socket error: {}", thr.getMessage());
            // reconnect only interrupts when it closes an open session, so the explicit interrupt
            // makes the manager retry at once even when the session is already closed.
            reconnect();
            connectionManager.interrupt();
        }

        // callback for socket closed
        public void onClose(Session session, CloseReason reason) {
            LOG.info("Socket Closed");
            // No interrupt here: a close that reconnect() makes runs this callback inside its
            // close(), and a second interrupt would cut short the connection it then starts. A
            // close that disconnect() asked for keeps connect false, so it sticks.
            if (connect)
                reconnect();
        }
    }
}
