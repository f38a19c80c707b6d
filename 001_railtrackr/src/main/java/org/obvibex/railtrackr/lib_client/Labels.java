/*
 * Turns the label configuration text into Label objects bound to tracks of the Route. Each line is
 * split on commas, and lines with fewer than five fields are skipped. A label whose area and
 * signal ids match no track is logged and dropped. The constructor and reload both refill the same
 * set, so the set that getAllLabels returns shows the new contents after a reload.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Labels for the layout
 *
 */
public class Labels {
    private static final Logger LOG = LoggerFactory.getLogger(Labels.class);

    Set<Label> labelSet;
    private String labelsText = null;
    private Route route = null;

    Labels(Route route, LayoutConfig lc) {
        labelsText = lc.getLabelStr();
        this.route = route;
        labelSet = new HashSet<>();
        loadMapping();
    }

    void reload(LayoutConfig lc) {
        labelsText = lc.getLabelStr();
        loadMapping();
    }

    /** Load the labels for tracks
     */
    private void loadMapping() {
        // Clearing first makes a reload replace the previous labels rather than add to them.
        labelSet.clear();

        // parse label lines

        Scanner scanner = new Scanner(labelsText);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            List<String> split = Arrays.asList(line.split(","));
            // Fields past the fifth are ignored; e.g. "AB, 12, 5, -3, Main" gives offsets 5 and -3
            // and the label "Main".
            if (split.size() >= 5) {
                String areaId = split.get(0).replaceAll("\\s+","");
                String sigId = split.get(1).replaceAll("\\s+","");
                // All whitespace is removed before parsing, and a non-numeric offset throws
                // NumberFormatException out of loadMapping.
                int x_offset = Integer.parseInt(split.get(2).replaceAll("\\s+",""));
                int y_offset = Integer.parseInt(split.get(3).replaceAll("\\s+",""));
                // Only leading and trailing spaces are trimmed, so inner spaces in the label
                // survive, but a label cannot hold a comma.
                String label = split.get(4).replaceAll("(^\\s+|\\s+$)","");

                Track track = route.getTrack(areaId, sigId);
                if (track != null)
                    labelSet.add(new Label(track, x_offset, y_offset, label));
                else
                    LOG.warn("Labels associated track not found: areaId: {}, sigId: {}", areaId, sigId);
            }
        }

        scanner.close();

        if (LOG.isDebugEnabled())
            for (Label l : getAllLabels())
                LOG.info("Label - AreaID: {}, sigId: {}, x offset: {}, y offset: {}, label '{}'",
                        String.join(", ", l.getTrack().getAreaIds()),
                        l.getTrack().getId(),
                        l.getX_offset(),
                        l.getY_offset(),
                        l.getLabel());

    }

    public Set<Label> getAllLabels() {
        return labelSet;
    }
}
