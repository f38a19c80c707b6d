package org.obvibex.railtrackr.server;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.SessionException;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotated endpoints get one instance per connection by default, so the timer field belongs to a
 * single session.
 */
@ServerEndpoint("/push")
public class Server {

    private final static Logger LOGGER = LoggerFactory.getLogger(Server.class);
    /**
     * Static and shared by all endpoint instances. Access goes through the synchronized wrapper.
     */
    private final static Set<Session> sessions = Collections.synchronizedSet(new HashSet<>());
    Timer timer;

    @OnOpen
    public void onOpen(Session session) {
        // send state as soon as they connect
        try {
            // The full state is sent before the session joins the broadcast set at the end of this
            // method.
            session.getBasicRemote().sendText(DBHandler.getInstance().getStateJson().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // start a timer to keep the connection alive
        timer = new Timer();
        // The first keep-alive "{}" is sent at once, then every 30000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //send a keep alive to make sure still open
                try {
                    if(session.isOpen()) {
                        session.getBasicRemote().sendText(new JSONObject().toString());
                    } else {
                        // A session found closed cancels its own timer and leaves the set.
                        onClose(session);
                    }
                    LOGGER.debug("Client Connected. Total open Sessions: {}", sessions.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 30000);
        sessions.add(session);
    }

    @OnError
    public void onError(Throwable t) {
        if(t instanceof SessionException) {
            SessionException se = (SessionException) t;
            se.getSession();
            timer.cancel();
            sessions.remove(((SessionException) t).getSession());
        }
    }

    @OnClose
    public void onClose(Session session) {
        timer.cancel();
        sessions.remove(session);
        LOGGER.debug("Client Disconnected. Total open Sessions: {}", sessions.size());
    }

    /**
     * Static synchronized, so broadcasts never overlap. A failed send drops the session and closes
     * it.
     */
    public synchronized static void broadcast(String message) {
        for (Session s : sessions) {
            try {
                s.getBasicRemote().sendText(message);
            } catch (IOException e) {
                e.printStackTrace();
                sessions.remove(s);
                try {
                    s.close();
                } catch (IOException e1) {
                    // Close failures are only logged
                    e1.printStackTrace();
                }
            }
        }
    }
}
