/*
 * Turns two config texts into signal-bit lookups and answers signal and route queries from raw
 * data values stored per area and address. reload parses signal lines into sigMap and parses route
 * lines into routeMap, using Route.shortestPath to spread each route bit over every track between
 * two signals. setSig and clear maintain sigData, which is the state that changes between reloads.
 * Every query ends in bitValue, which picks one bit out of the value stored for a SigBit's area
 * and address.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Signals {
    private static final Logger LOG = LoggerFactory.getLogger(Signals.class);

    private final Route route;
    private final Map<String, Map<String, SigBit>> sigMap; // Area ID -> Signal Name -> Signal Bit
    /**
     * Maps area ID to track ID to the bits that mark a route as set over that track; one route bit
     * is listed under every track of its path.
     */
    private final Map<String, Map<String, List<SigBit>>> routeMap;
    /**
     * Maps area ID to address to the last value given to setSig; reload does not touch it, so
     * signal state survives a config reload.
     */
    private final Map<String, Map<Integer, Integer>> sigData;
    private String signalText;
    private String routeText;

    Signals(Route route, LayoutConfig lc) {
        this.route = route;
        this.sigMap = new HashMap<>();
        this.routeMap = new HashMap<>();
        sigData = new HashMap<>();

        reload(lc);
    }

    /**
     * The texts are read before loadMapping, which clears and rebuilds both maps; it asks route
     * for paths while parsing route lines.
     */
    void reload(LayoutConfig lc) {
        signalText = lc.getSignalStr();
        routeText = lc.getRouteStr();
        loadMapping();

        checkForDuplicates();
    }

    private void loadMapping() {
        sigMap.clear();
        routeMap.clear();

        // Generate sigMap parse the config text
        Scanner scanner = new Scanner(signalText);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Whitespace goes first, so comments are matched on the squeezed line; a block comment
            // is only removed when it opens and closes on one line.
            line = line.replaceAll("\\s", ""); // Remove all whitespace
            line = line.replaceAll("//.*?$", ""); // Remove "//" comments
            line = line.replaceAll("/\\*.*?\\*/", ""); // Remove "/* */" comments

            // Fields are signal name, area, address and bit, and extra fields are ignored. A blank
            // or comment-only line splits to one field and logs a warning. A non-numeric address
            // or bit throws NumberFormatException out of reload.
            List<String> split = Arrays.asList(line.split(","));
            if (split.size() >= 4) {
                String sigid = split.get(0);
                SigBit newSig = new SigBit(split.get(1),
                        Integer.parseInt(split.get(2)),
                        Integer.parseInt(split.get(3)));
                if (!sigMap.containsKey(split.get(1))) {
                    sigMap.put(newSig.areaId(), new HashMap<String, SigBit>());
                }

                Map<String, SigBit> currAreaSigMap = sigMap.get(newSig.areaId());
                SigBit prevSig = currAreaSigMap.get(sigid);
                // After this warning the later line replaces the earlier one.
                if (prevSig != null) {
                    LOG.warn("Signal conflict {}->{} - oldSig={}, newSig={}", newSig.areaId(), sigid, prevSig, newSig);
                }
                // New Signal
                sigMap.get(split.get(1)).put(split.get(0), newSig);
            } else {
                LOG.warn("Failed to parse signal line: {}", line);
            }
        }
        scanner.close();

        // Generate routeMap parse the config text
        scanner = new Scanner(routeText);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            line = line.replaceAll("\\s", ""); // Remove all whitespace
            line = line.replaceAll("//.*?$", ""); // Remove "//" comments
            line = line.replaceAll("/\\*.*?\\*/", ""); // Remove "/* */" comments

            if (!line.isEmpty()) {
                // Fields are from-signal, to-signal, area, address and bit; shorter lines are
                // skipped without a warning.
                List<String> split = Arrays.asList(line.split(","));

                if (split.size() >= 5) {
                    String fromSig = split.get(0);
                    String toSig = split.get(1);

                    SigBit newSigBit = new SigBit(split.get(2),
                            Integer.parseInt(split.get(3)),
                            Integer.parseInt(split.get(4)));

                    // With no path the line adds nothing; for a path A-B-C the same SigBit is
                    // appended under A, B and C in that area.
                    List<Track> path = route.shortestPath(newSigBit.areaId(), fromSig, toSig);
                    if (path != null && !path.isEmpty()) {
                        for (Track t : path) {
                            if (!routeMap.containsKey(newSigBit.areaId())) {
                                routeMap.put(newSigBit.areaId(), new HashMap<String, List<SigBit>>());
                            }
                            if (!routeMap.get(newSigBit.areaId()).containsKey(t.getId())) {
                                routeMap.get(newSigBit.areaId()).put(t.getId(), new ArrayList<SigBit>());
                            }
                            routeMap.get(newSigBit.areaId()).get(t.getId()).add(newSigBit);
                        }
                    }
                }
            }
        }
        scanner.close();
    }

    /**
     * Relies on SigBit's equals and hashCode; repeats are only logged, and both names stay in
     * sigMap.
     */
    public void checkForDuplicates() {
        HashSet<SigBit> dup_set = new HashSet<>();
        for (Map.Entry<String, Map<String, SigBit>> ent : sigMap.entrySet()) {
            for (Map.Entry<String, SigBit> ent2 : ent.getValue().entrySet()) {
                if (dup_set.contains(ent2.getValue())) {
                    LOG.info("Found duplicate signal bit: {} {} {}",
                            ent2.getValue().areaId(), ent2.getValue().addr(), ent2.getValue().bit());
                }
                dup_set.add(ent2.getValue());
            }
        }

    }

    /**
     * Returns 1 at the first area reporting on, else -1 if any area reported off, else 0. For
     * areas [A, B] giving -1 and 0, the result is -1; an empty list gives 0.
     */
    public int getSigState(List<String> areaIds, String signal) {
        int result = 0; // UNKNOWN
        for (String areaId : areaIds) {
            int newResult = getSigState(areaId, signal);
            switch (newResult) {
                case 1: return newResult; // ON - Early return
                case -1: result = newResult; break; // OFF - Late return
            }
        }
        return result;
    }

    /**
     * An unmapped signal gives 0; a mapped one gives 1 if its bit is set, else -1, including
     * before any data arrives for its address.
     */
    private int getSigState(String areaId, String signal) {
        int retval = -1;
        if (sigMap.containsKey(areaId) && sigMap.get(areaId).containsKey(signal)) {
            if (bitValue(sigMap.get(areaId).get(signal))) {
                retval = 1;
            }
        }
        if (!sigMap.containsKey(areaId) || !sigMap.get(areaId).containsKey(signal)) {
            retval = 0;
        }

        return retval;
    }

    public boolean isRouteSet(Track track) {
        return isRouteSet(track.getAreaIds(), track.getId());
    }

    public Set<SigBit> getRoutesSet(Track track) {
        return getRoutesSet(track.getAreaIds(), track.getId());
    }

    private Set<SigBit> getRoutesSet(List<String> areaIds, String trackId) {
        Set<SigBit> setBits = new HashSet<>();
        for (String areaId : areaIds) {
            setBits.addAll(getRouteSetBits(areaId, trackId));
        }
        return setBits;
    }

    boolean isRouteSet(List<String> areaIds, String trackId) {
        for (String areaId : areaIds) {
            Set<SigBit> setBits = getRouteSetBits(areaId, trackId);
            if (!setBits.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    Set<SigBit> getRouteSetBits(Track track) {
        Set<SigBit> routeSetBits = new HashSet<>();
        for (String areaId : track.getAreaIds()) {
            routeSetBits.addAll(getRouteSetBits(areaId, track.getId()));
        }
        return routeSetBits;
    }

    /**
     * Returns only bits currently set; a track with no route entries gives an empty set, not null.
     */
    Set<SigBit> getRouteSetBits(String areaId, String section) {
        List<SigBit> bits = null;
        if (routeMap.containsKey(areaId)) {
            bits = routeMap.get(areaId).get(section);
        }
        Set<SigBit> setBits = new HashSet<>();
        if (bits != null) {
            for (SigBit b : bits) {
                if (bitValue(b)) {
                    setBits.add(b);
                }
            }
        }
        return setBits;
    }

    /**
     * A missing area map, or a null Integer for a missing address while it is unboxed, raises
     * NullPointerException and reads as false. Example: value 5 (binary 101) at bit 2 gives (5 >>
     * 2) & 1 = 1, so true.
     */
    private boolean bitValue(SigBit bit) {
        try {
            int byteValue = sigData.get(bit.areaId()).get(bit.addr());
            return ((byteValue >> bit.bit()) & 0x1) == 1;
        } catch (NullPointerException e) {
            // Bit is not set because relevant key isn't present in map
            return false;
        }
    }

    /**
     * The mappings are kept; every bit reads false until setSig stores data again.
     */
    void clear() {
        sigData.clear();
    }

    /**
     * Replaces the whole value at the address, so every bit mapped there changes at once.
     */
    void setSig(String areaId, int addr, int data) {
        if (!sigData.containsKey(areaId)) {
            sigData.put(areaId, new HashMap<Integer, Integer>());
        }
        sigData.get(areaId).put(addr, data);
    }
}
