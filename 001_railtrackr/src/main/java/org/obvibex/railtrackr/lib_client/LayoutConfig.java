package org.obvibex.railtrackr.lib_client;

/**
 * Holder of the configuration files for a given layout.
 *
 */
public class LayoutConfig {
    /**
     * Raw configuration text, stored as given. The label string is read line by line by Labels.
     */
    String trackStr;
    String signalStr;
    String routeStr;
    String labelStr;

    /**
     * Constructor to set all configuration data
     *
     * @param trackStr track configuration string
     * @param signalStr signal configuration string
     * @param routeStr routing configuration string
     * @param labelStr labelling configuration string
     */
    public LayoutConfig(String trackStr, String signalStr, String routeStr, String labelStr) {
        // Nothing is checked here; a null label string makes Labels throw when it opens its
        // Scanner.
        this.trackStr = trackStr;
        this.signalStr = signalStr;
        this.routeStr = routeStr;
        this.labelStr = labelStr;
    }

    public String getTrackStr() {
        return trackStr;
    }
    public String getSignalStr() {
        return signalStr;
    }
    public String getRouteStr() {
        return routeStr;
    }
    public String getLabelStr() {
        return labelStr;
    }
}
