package org.obvibex.railtrackr.stubs.feed;

import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the rail data feed, which can't be had here: a real ActiveMQ broker on localhost
 * (where the server's feed URL points by default) and a publisher of TD and TM JSON messages read
 * from files.
 * <p>
 * Each argument is TOPIC=FILE: every non-blank line of FILE is one message body, sent to TOPIC with
 * a pause between lines (-Dpause=MS, default 2000), with each ${now} in it replaced by the current
 * time in epoch milliseconds, as the feed stamps its messages. The files are published in order
 * each time Enter is pressed; the broker keeps running until the process is stopped.
 */
public final class FeedStandIn {
    private FeedStandIn() {
    }

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("brokerUrl", "tcp://localhost:61616");
        long pause = Long.getLong("pause", 2000);

        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        System.out.println("Feed stand-in: broker listening at " + url);

        Connection connection = new ActiveMQConnectionFactory(url).createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Feed stand-in: press Enter to publish the files");
        while (console.readLine() != null) {
            for (String arg : args) {
                String[] topicFile = arg.split("=", 2);
                MessageProducer producer = session.createProducer(session.createTopic(topicFile[0]));
                for (String line : Files.readAllLines(Path.of(topicFile[1]))) {
                    if (line.isBlank()) {
                        continue;
                    }
                    Thread.sleep(pause);
                    line = line.replace("${now}", Long.toString(System.currentTimeMillis()));
                    producer.send(session.createTextMessage(line));
                    System.out.println("Feed stand-in: " + topicFile[0] + " <- " + line);
                }
            }
            System.out.println("Feed stand-in: all published; press Enter to publish again");
        }
        broker.waitUntilStopped();
    }
}
