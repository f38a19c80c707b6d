package org.obvibex.railtrackr.server;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.lang.invoke.MethodHandles;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the server with the webapp.
 * <p>
 * On start it installs the {@link AppContext} (the database handler and the
 * client registry) and subscribes the TD and TM listeners to the feed; on stop
 * it undoes all of that in reverse.
 * <p>
 * The feed broker's URL, user and password, and the two topic names, are read
 * from system properties.
 */
@WebListener
public class AppLifecycle implements ServletContextListener {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * A broker on localhost. A start without a broker fails after a few tries rather
	 * than hanging; once connected, failover reconnects by itself.
	 */
	static final String DEFAULT_FEED_URL = "failover:(tcp://localhost:61616)?startupMaxReconnectAttempts=3";

	private Connection feedConnection;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		DBHandler db = DBHandler.getInstance();
		ClientRegistry clients = ClientRegistry.create();
		AppContext.install(new AppContext(db, clients));

		String url = System.getProperty("org.obvibex.railtrackr.feedUrl", DEFAULT_FEED_URL);
		try {
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
					System.getProperty("org.obvibex.railtrackr.feedUser"),
					System.getProperty("org.obvibex.railtrackr.feedPassword"), url);
			feedConnection = factory.createConnection();
			Session session = feedConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createConsumer(session.createTopic(
					System.getProperty("org.obvibex.railtrackr.tdTopic", "TD_ALL_SIG_AREA")))
					.setMessageListener(new TDlistener(db, clients::broadcast));
			session.createConsumer(session.createTopic(
					System.getProperty("org.obvibex.railtrackr.tmTopic", "TRAIN_MVT_ALL_TOC")))
					.setMessageListener(new TMlistener(db));
			feedConnection.start();
			LOGGER.info("Subscribed to the feed at {}", url);
		} catch (JMSException e) {
			LOGGER.error("Failed to connect to the feed at {}", url, e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		AppContext context = AppContext.current();
		if (feedConnection != null) {
			try {
				feedConnection.close();
			} catch (JMSException e) {
				LOGGER.warn("Failed to close the feed connection", e);
			}
		}
		context.clients().shutdown();
		context.dbHandler().stop();
		AppContext.clear();
	}
}
