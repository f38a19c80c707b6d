/*
 * Keeps the known trains by area and description and mirrors them onto route as track occupancy.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Trains {

    private static final Logger LOG = LoggerFactory.getLogger(Trains.class);
    private final Route route;
    // AreaID/TrainDescr/Train Object
    private final Map<String, Map<String, Train>> trains = new HashMap<>();

    Trains(Route route) {
        this.route = route;
    }

    private Train getTrain(String areaId, String trainId) {
        Train train = null;
        Map<String, Train> area = trains.get(areaId );
        if (area != null) {
            train = area.get(trainId);
        }
        return train;
    }

    /**
     * Rebuilds occupancy from scratch by clearing all occupied track and placing every stored
     * train again.
     */
    void refreshOccupiedTracks() {
        route.clearOccupiedTrack();
        for (Map<String, Train> area : trains.values()) {
            for (Train train : area.values()) {
                route.addTrainToSection(train);
            }
        }
    }

    /**
     * Area keys stay. Route occupancy is cleared with the trains, so no track stays occupied.
     */
    void clear() {
        for (Map<String, Train> area : trains.values()) {
            area.clear();
        }
        route.clearOccupiedTrack();
    }

    /**
     * A known train is removed from its section while its old locations are still set, then
     * updated; in both cases it is then placed by its new locations.
     */
    void updateTrain(String descr, String areaId, String from, String to, String toc, DateTime tstamp) {
        if (!trains.containsKey(areaId)) {
            trains.put(areaId, new HashMap<String, Train>());
        }
        // Keys are per area, so one description in two areas is two separate trains.
        Train train = trains.get(areaId).get(descr);
        if (train == null) {
            // New
            train = new Train(descr, areaId, from, to, toc, tstamp);
            trains.get(areaId).put(descr, train);
        } else {
            // Move
            route.removeTrainFromSection(train);
            train.update(areaId, from, to, toc, tstamp);
        }
        route.addTrainToSection(train);
    }
}
