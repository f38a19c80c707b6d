/*
 * Builds a track graph from the layout config's text and places trains on it. importTracks reads
 * the text twice. The first pass creates one Track per id and files it under every area id of its
 * block in sections. The second pass links neighbours, reads relative coordinates and swaps switch
 * halves for Point objects. genCoords then makes the coordinates absolute and generateMinMax
 * records the bounds. Train updates look up a cached shortest path between two ids of one area and
 * mark or clear tracks along it; because that cache holds Track objects, reload rebuilds sections
 * and paths together.
 */
package org.obvibex.railtrackr.lib_client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Route {
    private static final Logger LOG = LoggerFactory.getLogger(Route.class);

    private final Layout layout;
    /**
     * Path cache from start track to end track. A null result is stored too, because containsKey
     * is true after the put, so an unreachable pair is not searched again until reload.
     */
    private final Map<Track,Map<Track,List<Track>>> paths;
    /**
     * Area id to track id to Track. One object sits under several areas when its AREAID block
     * lists several ids, and an entry is replaced by a Point once a switch half is read.
     */
    private final Map<String, Map<String, Track>> sections = new HashMap<>();
    private String trackText;
    /**
     * Absolute origin per area, keyed by the first id of the block; genCoords applies it only to
     * tracks without a prev.
     */
    private final Map<String, Pair<Integer,Integer>> area_coord_offsets;

    /**
     * Bounds stay 0 until generateMinMax runs, which happens at the end of each import.
     */
    private int minX = 0;
    private int maxX = 0;
    private int minY = 0;
    private int maxY = 0;

    /**
     * Header lines switch the mode; every other line is handled by the mode last entered.
     */
    private enum ReadMode {AREAID, TRACKS, COORDS, COORD_OFFSET}

    /**
     * area_coord_offsets must exist before importTracks, because COORD_OFFSET lines are stored
     * during both passes.
     */
    Route(Layout layout, LayoutConfig lc) {
        this.layout = layout;
        this.trackText = lc.getTrackStr();
        this.paths = new HashMap<>();
        this.area_coord_offsets = new HashMap<>();
        importTracks();
    }

    /**
     * Track objects are rebuilt, so the cached paths that refer to the old objects have to be
     * cleared with them, and the offsets are read again from the new config.
     */
    void reload(LayoutConfig lc) {
        this.sections.clear();
        this.paths.clear();
        this.area_coord_offsets.clear();
        this.trackText = lc.getTrackStr();
        importTracks();
    }

    /**
     * The second pass needs every Track object from the first, so a link or coordinate can name a
     * track that appears later in the text. genCoords needs all links in place, and the bounds
     * need absolute coordinates.
     */
    private void importTracks() {
        LOG.info("Loading initial tracks");
        readTrackFile(false);
        LOG.info("Loading track relations and coords");
        readTrackFile(true);
        LOG.info("Generating real coordinates");
        for (Track t : getAllTracks()) {
            genCoords(t);
        }
        generateMinMax();
    }

    /**
     * Returns null when the area or track id is unknown.
     */
    protected Train getTrain(String areaId, String trackId) {
        Map<String, Track> area = sections.get(areaId);
        if (area != null) {
            Track track = area.get(trackId);
            if (track != null) {
                return track.getTrain();
            }
        }
        return null;
    }

    /**
     * Parses the text line by line. AREAID starts a new list of area ids, and the TRACKS, COORDS
     * and COORD_OFFSET sections that follow apply to that list. The same text is read by both
     * passes, and addRelations selects what each pass does.
     */
    private void readTrackFile(boolean addRelations)
    {
        Scanner scanner = new Scanner(trackText);
        List<String> areaIds = new ArrayList<>();
        ReadMode readMode = ReadMode.AREAID;
        while(scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Whitespace is removed before anything else, so "  TRACKS // main" becomes
            // "TRACKS//main" and then "TRACKS". Ids therefore cannot contain spaces, and block
            // comments are only removed when they open and close on one line.
            line = line.replaceAll("\\s","");
            line = line.replaceAll("//.*?$", "");
            line = line.replaceAll("/\\*.*?\\*/", "");
            switch (line) {
                case "AREAID":
                    LOG.debug("ReadTrackFile - Entered AREAID section");
                    // A new list is made instead of clearing the old one, so the list earlier
                    // tracks were built with stays unchanged.
                    areaIds = new ArrayList<>();
                    readMode = ReadMode.AREAID;
                    break;
                case "COORD_OFFSET":
                    LOG.debug("ReadTrackFile - Entered COORD_OFFSET section");
                    readMode = ReadMode.COORD_OFFSET;
                    break;
                case "TRACKS":
                    LOG.debug("ReadTrackFile - Entered TRACKS section for area: {}", areaIds);
                    readMode = ReadMode.TRACKS;
                    break;
                case "COORDS":
                    LOG.debug("ReadTrackFile - Entered COORDS section for area {}", areaIds);
                    readMode = ReadMode.COORDS;
                    break;

                default: //Section line
                switch (readMode)
                {
                    case AREAID:
                        // This also drops lines that are empty after stripping, so blank lines
                        // never become area ids.
                        if (line.length() >= 2) // Skip 1 char items
                            areaIds.add(line);
                        break;
                    case TRACKS:
                        // The area maps must exist before readTrack stores into them; putting only
                        // missing keys makes repeating this for each line harmless.
                        for (String areaId : areaIds) {
                            if (!sections.containsKey(areaId)) {
                                sections.put(areaId, new HashMap<>());
                            }
                        }
                        readTrack(areaIds, line, addRelations);
                        break;
                    case COORDS:
                        // Coordinates are read only in the second pass, because they can link to
                        // or replace tracks that the first pass creates.
                        if (addRelations)
                            readCoord(areaIds, line);
                        break;
                    case COORD_OFFSET:
                        // Read in both passes with the same result. At least one area id must
                        // already have been read, since the offset is stored under the first one.
                        readCoordOffset(areaIds, line);
                        break;

                }
                break;
            }
        }
        scanner.close();
    }

     /**
      * A TRACKS line is a comma-separated chain. In the first pass each id becomes a Track. In the
      * second pass each track is linked to its neighbours in the line: for "A,B,C", B gets prev A
      * and next C. An empty field is skipped, but its neighbours still look it up, so "A,,C" logs
      * that the next and prev tracks were not found.
      */
     private void readTrack(List<String> areaIds, String line, boolean addRelations) 
    {
        List<String> trackArr = Arrays.asList(line.split(","));
        for (int i = 0; i < trackArr.size(); ++i) 
        {
            if (trackArr.get(i).isEmpty())
                continue;

            String id = trackArr.get(i);

            if (addRelations) {
                LOG.trace("Adding relations to {} {}", areaIds, id);
                // Looking up the first area is enough, since the first pass put the same object
                // under every area of the block.
                Track curr = sections.get(areaIds.get(0)).get(trackArr.get(i));
                if (curr != null)
                {
                    if (i > 0) { // if there is a preceding track in the sequence, link previous->current
                        Track prev = sections.get(areaIds.get(0)).get(trackArr.get(i-1));
                        if (prev != null)
                            curr.setPrev(prev);
                        else
                            LOG.warn("ReadTracks - Prev track not found {}, {}", areaIds, trackArr.get(i-1));
                    }

                    if (i < trackArr.size()-1) { // if there is a following track in the sequence, link current->next
                        Track next = sections.get(areaIds.get(0)).get(trackArr.get(i+1));
                        if (next != null)
                            curr.setNext(next);
                        else
                            LOG.warn("ReadTracks - Next track not found {}, {}", areaIds, trackArr.get(i+1));
                    }
                }
                else {
                    LOG.warn("ReadTracks - Current track not found {}, {}", areaIds, id);
                }
            }
            else {
                LOG.trace("Creating track areaIds: {}, id: {}", areaIds, id);
                // One object is shared by all areas of the block; a repeated id replaces the
                // earlier object in the map.
                Track track = new Track(layout, areaIds, id);
                for (String areaId : areaIds) {
                    sections.get(areaId).put(id, track);
                }
            }
        }
    }

    /**
     * Only lines with exactly two fields "x,y" count. A non-integer throws NumberFormatException,
     * which is not caught here and ends the import.
     */
    private void readCoordOffset(List<String> areaIds, String line) throws NumberFormatException
    {
        List<String> sect = Arrays.asList(line.split(","));
        if (sect.size() != 2) {
            return;
        }

        int x = Integer.parseInt(sect.get(0));
        int y = Integer.parseInt(sect.get(1));

        area_coord_offsets.put(areaIds.get(0), new Pair<>(x, y));
    }

    /**
     * Line layout is id,dir,x,y with an optional fifth connection or adjacent id and a sixth area
     * id. Fewer than three fields are ignored. A three-field line fails at get(3), and the catch
     * below logs it. split drops trailing empty fields, so "T1,r,4,0,," has only four.
     */
    private void readCoord(List<String> areaIds, String line) throws NumberFormatException
    {
        try {
        List<String> sect = Arrays.asList(line.split(","));
        if (sect.size() < 3)
        {
            return;
        }
        String id = sect.get(0);
        char dir = sect.get(1).charAt(0);
        int x = Integer.parseInt(sect.get(2));
        int y = Integer.parseInt(sect.get(3));

        Track track = sections.get(areaIds.get(0)).get(id);
        if (track == null)
        {
            LOG.warn("readCoords - Curr track not found {}, {}", areaIds, id);
            return;
        }

        // These x and y are still relative; genCoords later adds the prev's position or the area
        // offset.
        track.setX(x);
        track.setY(y);
        track.setFacingRight(dir == 'r');
        track.setSpacer(dir == 'n');

        char lastChar = id.charAt(id.length()-1);
        // With both a fifth and a sixth field, the track is linked forward to a track in another
        // area, in both directions.
        if (sect.size() >= 5)
        {
            String newId = sect.get(4);
            if (sect.size() >= 6) {
                String newAreaId = sect.get(5);
                if (!newId.isEmpty() && !newAreaId.isEmpty()) {
                    Track newTrack = sections.getOrDefault(newAreaId, Collections.emptyMap()).get(newId);
                    if (newTrack == null) {
                        LOG.warn("Could not find track for connection: {}-{}", newAreaId, newId);
                    } else {
                        track.setNext(newTrack);
                        newTrack.setPrev(track);
                    }
                }
            }

            // "tun" makes the track and its next each other's tunnel.
            if (newId.equals("tun") && track.hasNext()) {
                track.setTunnel(track.getNext());
                track.getNext().setTunnel(track);
            }
        }

        // An id ending in 'a' or 'b' is a switch half and is replaced by a Point. With a fifth
        // field, that field names the adjacent track, which is pointed back at the Point: as its
        // prev when dir is 'r', otherwise as its next.
        if (lastChar == 'a' || lastChar == 'b') 
        {
            if (sect.size() >= 5 && !sect.get(4).isEmpty())
            {
                String adjId = sect.get(4);
                Track adj = sections.get(areaIds.get(0)).get(adjId);
                if (adj != null) {
                    Point point = trackToPoint(track, adj);
                    for (String areaId : point.getAreaIds())
                        sections.get(areaId).put(id, point);
                    if (dir == 'r')
                        adj.setPrev(point);
                    else
                        adj.setNext(point);
                }
                else 
                    LOG.warn("readCoords - Track {} - {}, cannot find adjacent track {}", areaIds, id, adjId);
            }
            else 
            { // tv track
                // Pairs the two halves by their last character: for "T5a" the adjacent id is
                // "T5b".
                String adjId = id.substring(0, id.length() - 1);
                if (lastChar == 'a')
                    adjId += "b";
                else
                    adjId += "a";
                Track adj = sections.get(areaIds.get(0)).get(adjId);
                if (adj != null) {
                    Point point = trackToPoint(track, adj);
                    // When the partner's line is read later, its lookup already finds the Point
                    // stored here.
                    for (String areaId : point.getAreaIds())
                        sections.get(areaId).put(id, point);
                    //Don't need to set prev-next, adjacent is already set
                }
                else
                    LOG.warn("readCoords - Track {} - {}, cannot find adjacent point {}", areaIds, id, adjId);
            }
        }
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.warn("line: {}, Exception: {}", line, e.getMessage());
        }
    }

    /**
     * A track with a prev is placed at the prev's absolute position plus its own relative values,
     * and prev is placed first through recursion. A chain head uses its area's offset, or (0,0)
     * when none is set. For example, a head at (10,0) in an area with offset (100,5) lands at
     * (110,5), and its next, given (4,0), lands at (114,5).
     */
    private void genCoords(Track curr)
    {
        // Keeps a track that was already placed by recursion from having its offset added a second
        // time.
        if (curr.isLocated())
            return;

        Track prev = curr.getPrev(); // Handles tv -> t format
        if (prev != null)
        {
            if (!prev.isLocated())
                genCoords(prev);
            int x = prev.getX() + curr.getX();
            int y = prev.getY() + curr.getY();

            curr.setCoord(x,y);
            curr.setLocated();
        }
        else
        {
            //Use given coord offset if available
            Pair<Integer,Integer> offset = area_coord_offsets.getOrDefault(curr.getAreaIds().get(0), new Pair<>(0, 0));
            int x = offset.getValue0() + curr.getX();
            int y = offset.getValue1() + curr.getY();
            
            curr.setCoord(x,y);
            curr.setLocated(); 
        }
    }

    /**
     * The set removes the copies filed under several areas. The order is unspecified, and each
     * call builds a new list from all areas.
     */
    public List<Track> getAllTracks() {
        Set<Track> trackSet = new HashSet<>();
        for (Map<String, Track> area : sections.values()) {
            trackSet.addAll(area.values());
        }
        return new ArrayList<>(trackSet);
    }

    /**
     * A shared track is visited once per area it belongs to, and setting it to null again does no
     * harm.
     */
    void clearOccupiedTrack() {
        for (Map<String, Track> area : sections.values()) {
            for (Track track : area.values()) {
                track.setTrain(null);
            }
        }
    }

    void removeTrainFromSection(Train train) {
        // This is the same lookup as in addTrainToSection, so the same tracks are cleared.
        List<Track> path = shortestPath(train.getAreaId(), train.getFrom(), train.getTo());
        if (path != null && !path.isEmpty()) {
            Iterator<Track> pathItr = path.iterator();

            // The path runs from the destination back to the start, so the destination and the
            // track before it are always cleared, and the walk then stops at the first Point.
            for (int i=0;i<2;i++) { // First 2 are always handled, even if they are points
                if (pathItr.hasNext())
                    pathItr.next().removeTrain(train);
            }

            while (pathItr.hasNext()) {
                Track next = pathItr.next();
                if (next instanceof Point) // Stop at the next switch
                    break;

                next.removeTrain(train);
            }
        }
        else
        {
            LOG.debug("Failed to find path to remove train: {}, areaId: {}, {} -> {}", train.getDescr(), train.getAreaId(), train.getFrom(), train.getTo());
        }
    }

    /**
     * Marks the destination and the track before it, then follows the path backwards until the
     * first Point. For [to, t4, P, t2, from], to and t4 get the train, and P, t2 and from do not.
     */
    void addTrainToSection(Train train)  {
        List<Track> path = shortestPath(train.getAreaId(), train.getFrom(), train.getTo());
        if (path != null && !path.isEmpty()) {
            // A warning needs more than five entries and at least five tracks that are neither
            // Points nor spacers, so a path of exactly five signals never logs. The text lists ids
            // from the destination back to the start, with signals in parentheses.
            if (path.size() > 5) {
                int signal_count = 0;
                StringBuilder pathStr = new StringBuilder();
                boolean first = true;
                for (Track t: path) {
                    boolean signal = false;
                    if (!(t instanceof Point) && !t.isSpacer()) {
                        signal_count++;
                        signal = true;
                    }
                    if (!first)
                        pathStr.append(" -> ");
                    else
                        first = false;
                    
                    if (signal)
                        pathStr.append("( ");
                    pathStr.append(t.getId());
                    if (signal)
                        pathStr.append(" )");
                }
                if (signal_count >= 5) {
                    LOG.warn("Found long path ({} signals): {}", signal_count, pathStr);
                }
            }
            Iterator<Track> pathItr = path.iterator();

            for (int i=0;i<2;i++) { // First 2 are always handled, even if they are points
                if (pathItr.hasNext())
                    pathItr.next().setTrain(train);
            }

            while (pathItr.hasNext()) {
                Track next = pathItr.next();
                if (next instanceof Point) // Stop at the next switch
                    break;

                next.setTrain(train);
            }
        }
        else
        {
            LOG.debug("Failed to find path for train: {}, areaId: {}, {} -> {}", train.getDescr(), train.getAreaId(), train.getFrom(), train.getTo());
        }
    }

    /**
     * Both ids must be in the same area's map. Returns null, with a debug log, when the area or
     * either id is unknown, and otherwise the cached path, which can also be null.
     */
    List<Track> shortestPath(String areaId, String fromId, String toId) 
    {
        if (sections.containsKey(areaId)) 
        {
            if (sections.get(areaId).containsKey(fromId)) 
            {
                if (sections.get(areaId).containsKey(toId)) 
                {
                    Track from = sections.get(areaId).get(fromId);
                    Track to = sections.get(areaId).get(toId);
                    List<Track> sp = shortestPath(from, to);

                    if (sp == null || sp.isEmpty())
                        LOG.debug("Failed to find path {}: {} -> {}, path not found", areaId, fromId, toId);

                    return sp;
                } 
                else 
                {
                    LOG.debug("Failed to find path {}: {} -> {}, toId not found in route", areaId, fromId, toId);
                }
            } 
            else 
            {
                LOG.debug("Failed to find path {}: {} -> {}, fromId not found in route", areaId, fromId, toId);
            }
        } 
        else 
        {
            LOG.debug("Failed to find path {}: {} -> {}, areaId not found in route", areaId, fromId, toId);
        }
        return null;
    }

    /**
     * Memoises _shortestPath per Track pair; the entry is created on first use.
     */
    private List<Track> shortestPath(Track from, Track to) {
        if (!paths.containsKey(from)) {
            paths.put(from, new HashMap<>());
        }

        Map<Track,List<Track>> fromPaths = paths.get(from);
        if (!fromPaths.containsKey(to)) {
            fromPaths.put(to, _shortestPath(from, to));
        }

        return fromPaths.get(to);
    }

    /**
     * A Dijkstra-style search over all tracks that finds the next closest reached track by a
     * linear scan. Each track relaxes one forward link and, at a Point, possibly its adjacent
     * link. The result runs from `to` back to `from`, so from == to gives [from]. It returns null
     * when `to` cannot be reached.
     */
    private List<Track> _shortestPath(Track from, Track to) {
        Map<Track,Integer> dist = new HashMap<>();
        Map<Track,Track> path = new HashMap<>();
        // Every area's tracks are included, so a path may pass through tracks outside the area the
        // ids came from.
        Set<Track> unvisited = new HashSet<>(getAllTracks());
        
        dist.put(from, 0);
        path.put(from, null);
        
        while (!unvisited.isEmpty()) {
            
            Track closest = null;
            int closestDist = -1;
            for (Track track : unvisited) {
                // Only tracks already given a predecessor are candidates; `from` is seeded with a
                // null predecessor.
                if (!path.containsKey(track)) continue;
                int nextDist = dist.get(track);
                if (closestDist < 0 || closestDist > nextDist) {
                    closestDist = nextDist;
                    closest = track;
                }
            }
            // No reached track is left unvisited, so `to` is unreachable.
            if (closest == null) break;
            unvisited.remove(closest);

            if (closest.equals(to)) {
                List<Track> shortestPath = new ArrayList<>();
                // Follows predecessors until the null one stored for `from`.
                while (closest != null) {
                    shortestPath.add(closest);
                    closest = path.get(closest);
                }
                return shortestPath;
            }
            
            Track curr = closest;
            Track pathNext = null;
            // Only one direction is explored: next when there is one, otherwise prev, so a track
            // with a next never leads back to its prev.
            if (curr.hasNext()) {
                pathNext = curr.getNext();
            }
            else if (curr.hasPrev()) {
                pathNext = curr.getPrev();
            }
            
            if (pathNext != null) {
                // Cost is the horizontal distance only: going from x=10 to x=14 adds 4, and a
                // change of row costs nothing.
                int newDist = dist.get(curr) + Math.abs(curr.getX()-pathNext.getX());
                if (dist.containsKey(pathNext)) {
                    if (dist.get(pathNext) > newDist) {
                        dist.put(pathNext,newDist);
                        path.put(pathNext,curr);
                    }
                }
                else {
                    dist.put(pathNext,newDist);
                    path.put(pathNext,curr);
                }
            }
                
            // The adjacent branch is taken only when the Point was entered through its adjacent
            // link, from its PREV side when it faces right, or from its NEXT side when it does
            // not. Otherwise continue skips it.
            if (curr instanceof Point) {
                Point p = (Point) curr;
                // The predecessor on the found path tells which side of the point was used to
                // reach it.
                Track prev = path.get(curr);
                ConnectionType connectionType = p.getConnectionType(prev);
                
                if (!(connectionType == ConnectionType.ADJACENT
                || (p.isFacingRight() && connectionType == ConnectionType.PREV)
                || (!p.isFacingRight() && connectionType == ConnectionType.NEXT))) {
                    continue;
                }
                
                if (p.getAdjacent() != null) {
                    // The +1 makes a branch at the same x cost 1 instead of 0. Because the check
                    // below uses >=, a tie is won by the adjacent route.
                    int distAdd = Math.abs(curr.getX()-p.getAdjacent().getX())+1;
                    int newDist = dist.get(curr) + distAdd;
                    if (dist.containsKey(p.getAdjacent())) {
                        if (dist.get(p.getAdjacent()) >= newDist) {
                            dist.put(p.getAdjacent(), newDist);
                            path.put(p.getAdjacent(), curr);
                        }
                    }
                    else {
                        dist.put(p.getAdjacent(), newDist);
                        path.put(p.getAdjacent(), curr);
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Wraps track in a Point with adj, then redirects every link that pointed at track, including
     * next.prev, prev.next, a neighbouring Point's adjacent, and adj's own links, to the Point.
     * Without this, neighbours would keep the old Track, which no longer appears in sections once
     * the caller replaces the entry.
     */
    private Point trackToPoint(Track track, Track adj) {
        Point point = new Point(track, adj);

        // Set point as track->next
        if (track.hasNext())
        {
            Track next = track.getNext(); // Handles tv -> t format
            // Links are rewritten only where the back reference is the very same track object.
            if (next.getPrev() == track)
                next.setPrev(point);
            else if (next instanceof Point && ((Point) next).hasAdjacent() && ((Point) next).getAdjacent() == track) 
                ((Point) next).setAdjacent(point);
        }

        // Set point as track->prev
        if (track.hasPrev()) 
        {
            Track prev = track.getPrev(); // Handles tv -> t format
            if (prev.getNext() == track)
                prev.setNext(point);
            else if (prev instanceof Point && ((Point) prev).hasAdjacent() && ((Point) prev).getAdjacent() == track) 
                ((Point) prev).setAdjacent(point);
        }

        // Set point as adj->adjacent
        if (adj instanceof Point && ((Point) adj).getAdjacent() == track) {
            ((Point) adj).setAdjacent(point);
        } 

        // Set point as adj->next
        if (adj.hasNext() && adj.getNext() == track) {
          adj.setNext(point);
        } 

        // Set point as adj->prev
        if (adj.hasPrev() && adj.getPrev() == track) {
          adj.setPrev(point);
        }
        return point;
    }

    private void testTrack() {
        for (Track t : getAllTracks())
        {
            Track next = t.getNext();
            Track prev = t.getPrev();
            Track adj = (t instanceof Point) ? ((Point)t).getAdjacent() : null;

            if (next != null) {
                boolean error = !next.hasPrev() || next.getPrev() != t;
                if (next instanceof Point && ((Point)next).getAdjacent() == t)
                    error = false;
                if (error)
                    LOG.error("Next Not connected properly t: {}, " +
                            "n: {}, np: {}, na: {}",
                            t.getId(),
                            next.getId(),
                            next.hasPrev() ? next.getPrev().getId() : "null",
                            (next instanceof Point) ? ((Point)next).getAdjacent().getId() : "null");
            }

            if (prev != null) {
                boolean error = !prev.hasNext() || prev.getNext() != t;
                if (prev instanceof Point && ((Point)prev).getAdjacent() == t)
                    error = false;

                if (error)
                    LOG.error("Prev Not connected properly t: {}, " +
                            "p: {}, pn: {}, pa: {}",
                            t.getId(),
                            prev.getId(),
                            prev.hasNext() ? prev.getNext().getId() : "null",
                            (prev instanceof Point) ? ((Point)prev).getAdjacent().getId() : "null");
            }

            if (adj != null) {
                boolean error = !adj.hasNext() || adj.getNext() != t;
                if (adj.hasPrev() && adj.getPrev() == t)
                    error = false;
                if (adj instanceof Point && ((Point)adj).getAdjacent() == t)
                    error = false;

                if (error)
                    LOG.error("Adj  Not connected properly t: {}, " +
                            "a: {}, ap: {}, an: {}, aa: {}",
                            t.getId(),
                            adj.getId(),
                            adj.hasPrev() ? adj.getPrev().getId() : "null",
                            adj.hasNext() ? adj.getNext().getId() : "null",
                            (adj instanceof Point) ? ((Point)adj).getAdjacent().getId() : "null");
            }
        }
    }

    /**
     * Returns the first track, in unspecified order, whose segment covers the cell on its row. A
     * chain head matches only its own x. With the prev on the same row, the track covers x from
     * prevX+1 to its own x, for example 11 to 14 when prev is at 10 and the track at 14. With the
     * prev on another row, the span starts |dy| later, so prev at 10 with dy 2 gives 12 to 14.
     */
    public Track getTrackAt(int x, int y) {
        for (Track t : getAllTracks()) {
            if (t.getY() == y) {
                if (!t.hasPrev() && x == t.getX())
                    return t;
                if (t.hasPrev()) {
                    if (t.getPrev().getY() == t.getY()) 
                    {
                        if (x > t.getPrev().getX() && x <= t.getX()) 
                        {
                            return t;
                        }
                    }
                    else 
                    {
                        if (Math.abs(t.getY() - t.getPrev().getY()) + t.getPrev().getX() <= x && x <= t.getX())
                        {
                            return t;
                        }
                    }
                }
            }
        }
        return null;
    }

    public Track getTrack(String areaId, String sigId) {
        // The area must be known, since an unknown area yields a null map here; an unknown id
        // returns null.
        return sections.get(areaId).get(sigId);
    }
    
    /**
     * Starting from the opposite extremes means an empty route leaves min above max, with minX at
     * Integer.MAX_VALUE and maxX at Integer.MIN_VALUE.
     */
    private void generateMinMax() {
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        for (Track t : getAllTracks()) {
            if (t.getY() > maxY)
                maxY = t.getY();
            if (t.getY() < minY)
                minY = t.getY();
            if (t.getX() > maxX)
                maxX = t.getX();
            if (t.getX() < minX)
                minX = t.getX();
        }
    }
    
    /**
     * The bounds are absolute coordinates from the last import or reload.
     */
    public int getMinX() {
        return minX;
    }
    
    public int getMaxX() {
        return maxX;
    }
    
    public int getMinY() {
        return minY;
    }
    
    public int getMaxY() {
        return maxY;
    }
}
