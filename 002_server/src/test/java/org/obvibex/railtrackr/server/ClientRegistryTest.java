package org.obvibex.railtrackr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class ClientRegistryTest {
    /** A session that records what is sent to it, and "closed" when it's closed. */
    static Session session(List<String> received, CountDownLatch sendBlocker) {
        RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(
                Session.class.getClassLoader(), new Class<?>[] {RemoteEndpoint.Basic.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendText")) {
                        sendBlocker.await();
                        received.add((String) args[0]);
                    }
                    return null;
                });
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getBasicRemote" -> remote;
                    case "isOpen" -> !received.contains("closed");
                    case "close" -> received.add("closed");
                    default -> null;
                });
    }

    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    private final ClientRegistry registry = new ClientRegistry(Executors.newCachedThreadPool(),
            Executors.newSingleThreadScheduledExecutor(), 200, 2);

    @Test
    void broadcastsReachEveryClientInOrderWithKeepAlives() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        ClientConnection firstConnection = registry.newConnection(session(first, new CountDownLatch(0)));
        registry.add(firstConnection);
        registry.add(registry.newConnection(session(second, new CountDownLatch(0))));
        registry.broadcast("a");
        registry.broadcast("b");
        await("both got a, b", () -> first.equals(List.of("a", "b")) && second.equals(List.of("a", "b")));
        await("keep-alive", () -> second.contains(ClientRegistry.KEEP_ALIVE_MESSAGE));

        registry.remove(firstConnection);
        await("closed on removal", () -> first.contains("closed"));
        registry.broadcast("c");
        await("second got c", () -> second.contains("c"));
        assertEquals(1, registry.size());
        assertTrue(!first.contains("c"));

        registry.shutdown();
        await("closed on shutdown", () -> second.contains("closed"));
        assertEquals(0, registry.size());
    }

    @Test
    void aClientThatCantKeepUpIsDropped() throws Exception {
        List<String> slow = new CopyOnWriteArrayList<>(), fast = new CopyOnWriteArrayList<>();
        CountDownLatch stuck = new CountDownLatch(1);
        registry.add(registry.newConnection(session(slow, stuck)));
        registry.add(registry.newConnection(session(fast, new CountDownLatch(0))));
        for (String message : List.of("1", "2", "3", "4")) {
            registry.broadcast(message);
            Thread.sleep(20);
        }
        assertEquals(1, registry.size());
        stuck.countDown();
        await("slow one closed", () -> slow.contains("closed"));
        await("fast one got all", () -> fast.containsAll(List.of("1", "2", "3", "4")));
        registry.shutdown();
    }
}
