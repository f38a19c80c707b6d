package org.obvibex.railtrackr.server;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotated endpoints get one instance per connection by default, so the connection field belongs
 * to a single session.
 */
@ServerEndpoint("/push")
public class Server {

    private final static Logger LOGGER = LoggerFactory.getLogger(Server.class);
    /**
     * The registry that broadcasts to this session and sends its keep-alives, and the session's
     * entry in it.
     */
    ClientRegistry clients;
    ClientConnection connection;

    @OnOpen
    public void onOpen(Session session) {
        AppContext context = AppContext.current();
        // send state as soon as they connect
        try {
            // The full state is sent before the session joins the registry at the end of this
            // method.
            session.getBasicRemote().sendText(context.dbHandler().getStateJson().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        clients = context.clients();
        connection = clients.newConnection(session);
        clients.add(connection);
        LOGGER.debug("Client Connected. Total open Sessions: {}", clients.size());
    }

    @OnError
    public void onError(Throwable t) {
        LOGGER.debug("Client error", t);
        if (connection != null) {
            clients.remove(connection);
        }
    }

    @OnClose
    public void onClose(Session session) {
        if (connection != null) {
            clients.remove(connection);
            LOGGER.debug("Client Disconnected. Total open Sessions: {}", clients.size());
        }
    }

    /** Hands the message on to the running server's client registry, which sends it to every client. */
    public synchronized static void broadcast(String message) {
        AppContext.current().clients().broadcast(message);
    }
}
