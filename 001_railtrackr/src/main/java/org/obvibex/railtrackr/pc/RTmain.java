/*
 * Starts the desktop application by opening a window that holds a Surface, and keeps the main
 * thread alive until the window is closed. An optional first command-line argument is stored in
 * the static conf_dir field. A helper also reads the build time from the jar manifest.
 */
package org.obvibex.railtrackr.pc;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.security.auth.login.LoginException;
import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTmain {
    private static final Logger LOG = LogManager.getLogger(RTmain.class);

    static String conf_dir = null;

    public static void main(String[] args) throws LoginException, IOException, InterruptedException {
        if (args.length > 0) {
            // Without an argument conf_dir stays null.
            conf_dir = args[0];
        }

        Surface surface = new Surface();
        GraphicsEnvironment graphEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice graphDevice = graphEnv.getDefaultScreenDevice();
        GraphicsConfiguration graphicConf = graphDevice.getDefaultConfiguration();

        JFrame frame = new JFrame("Rail Tracker", graphicConf);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.add(surface, BorderLayout.CENTER);
        // The window opens at a fixed 1550 by 800 pixels on the default screen device.
        frame.setSize(1550, 800);
        frame.setVisible(true);

        // This sleep loop never returns; the process exits through EXIT_ON_CLOSE when the window
        // is closed.
        while (true) { Thread.sleep(100000); }
    }

    /**
     * Reads Build-Time from the first /META-INF/MANIFEST.MF the class sees. Returns null if the
     * attribute is absent, and "Unknown" when there is no manifest or it can't be read.
     */
    public static String getBuildTime() {
        // The leading slash makes the name absolute, so it is not resolved against this class's
        // package, and try-with-resources closes the stream on every path.
        try (final InputStream stream = RTmain.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {

            if (stream == null) {
                LOG.error("Couldn't find manifest.");
                return "Unknown";
            }

            Manifest manifest = new Manifest(stream);
            Attributes attributes = manifest.getMainAttributes();

            return attributes.getValue("Build-Time");
        } catch (Exception e) {
            // Any exception, such as a malformed manifest, ends here.
            e.printStackTrace();
            return "Unknown";
        }
    }
}
