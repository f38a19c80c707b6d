package org.obvibex.railtrackr.lib_client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LayoutTest {
    private final Layout layout = new Layout(TestLayouts.bundled());
    private final Route route = layout.getRoute();

    private Track track(String id) {
        return route.getTrack("Y1", id);
    }

    private Set<String> occupied() {
        return route.getAllTracks().stream().filter(t -> t.getTrain() != null).map(Track::getId)
                .collect(Collectors.toSet());
    }

    @Test
    void bundledLayoutLoadsTracksPointsAndCoordinates() {
        assertEquals(18, route.getAllTracks().size());
        Point turnout = assertInstanceOf(Point.class, track("16a"));
        assertSame(track("30"), turnout.getAdjacent());
        assertSame(turnout, track("30").getPrev());
        assertSame(turnout, track("14").getNext());
        assertSame(turnout, track("18").getPrev());
        assertEquals(ConnectionType.ADJACENT, turnout.getConnectionType(track("30")));
        Point crossA = assertInstanceOf(Point.class, track("22a"));
        Point crossB = assertInstanceOf(Point.class, track("22b"));
        assertSame(crossB, crossA.getAdjacent());
        assertSame(crossA, crossB.getAdjacent());
        assertFalse(crossB.isFacingRight());

        // Offset (240,2), then each track relative to its prev.
        assertEquals(List.of(241, 2), List.of(track("12").getX(), track("12").getY()));
        assertEquals(List.of(247, 3), List.of(track("30").getX(), track("30").getY()));
        assertEquals(List.of(245, 5), List.of(track("50").getX(), track("50").getY()));
        assertEquals(List.of(241, 260, 2, 5),
                List.of(route.getMinX(), route.getMaxX(), route.getMinY(), route.getMaxY()));

        assertEquals(1, track("26").getTunnel(track("28")));
        assertEquals(1, track("28").getTunnel(track("26")));
        assertEquals(0, track("24").getTunnel(track("26")));
        assertEquals(-1, track("12").getTunnel(track("30")));
        assertTrue(track("sp1").isSpacer());
        assertFalse(track("20").isSpacer());

        assertSame(track("18"), route.getTrackAt(246, 2));
        assertSame(track("30"), route.getTrackAt(247, 3));
        assertNull(route.getTrackAt(100, 2));
    }

    @Test
    void aTrainOccupiesItsPathUpToTheNextPointAndMovesOn() {
        TestLayouts.updateTrain(layout, "1A23", "0012", "0014");
        assertEquals(Set.of("12", "14"), occupied());
        assertTrue(track("14").isHead());
        assertEquals(TrackState.OCCUPIED, track("12").getState());

        TestLayouts.updateTrain(layout, "1A23", "0014", "0030");
        assertEquals(Set.of("14", "16a", "30"), occupied());
        assertEquals(TrackState.OCCUPIED, ((Point) track("16a")).getDivergentState());

        // 20 -> 14 -> 16a: the path stops at the point.
        TestLayouts.updateTrain(layout, "2B45", "0014", "0020");
        assertEquals(Set.of("14", "16a", "30", "18", "20"), occupied());
        assertEquals("2B45", track("18").getTrain().getDescr());

        layout.clearData();
        assertEquals(Set.of(), occupied());
    }

    @Test
    void signalBytesAndRouteBits() {
        Signals signals = layout.getSignals();
        assertEquals(-1, signals.getSigState(List.of("Y1"), "14"));
        TestLayouts.setSig(layout, 0, 0b10);
        assertEquals(1, signals.getSigState(List.of("Y1"), "14"));
        assertEquals(-1, signals.getSigState(List.of("Y1"), "12"));
        assertEquals(0, signals.getSigState(List.of("Y1"), "99"));
        assertEquals(0, signals.getSigState(List.of("ZZ"), "14"));

        assertFalse(signals.isRouteSet(track("30")));
        TestLayouts.setSig(layout, 4, 0b011);
        assertEquals(TrackState.ROUTE_SET, track("30").getState());
        assertEquals(TrackState.ROUTE_SET, ((Point) track("16a")).getDivergentState());
        assertEquals(TrackState.CLEAR, track("16a").getState());
        assertEquals(TrackState.ROUTE_SET, track("22a").getState());
        assertEquals(TrackState.CLEAR, ((Point) track("22a")).getDivergentState());
        assertEquals(TrackState.CLEAR, track("54").getState());
        assertEquals("[{ SigBit: Y1=>4:0 }]", signals.getRoutesSet(track("14")).toString());

        TestLayouts.updateTrain(layout, "1A23", "0012", "0014");
        assertEquals(TrackState.OCCUPIED, track("14").getState());

        layout.clearData();
        assertEquals(-1, signals.getSigState(List.of("Y1"), "14"));
        assertEquals(TrackState.CLEAR, track("30").getState());
    }

    @Test
    void labelsKeepTheirTextAndDropUnknownTracks() {
        Set<String> labels = layout.getLabels().getAllLabels().stream()
                .map(l -> l.getTrack().getId() + ":" + l.getX_offset() + ":" + l.getY_offset() + ":" + l.getLabel())
                .collect(Collectors.toSet());
        assertEquals(Set.of("14:0:-1:Demo Junction", "32:0:1:Branch", "52:0:1:Down Loop"), labels);

        LayoutConfig bundled = TestLayouts.bundled();
        layout.reloadLayout(new LayoutConfig(bundled.getTrackStr(), bundled.getSignalStr(),
                bundled.getRouteStr(), "Y1, 99, 0, 0, Nowhere\nY1, 12, 1\n Y1 , 1 2 , 2 , 3 ,  Far  Away \n"));
        Label label = layout.getLabels().getAllLabels().iterator().next();
        assertEquals(1, layout.getLabels().getAllLabels().size());
        assertEquals(List.of("12", 2, 3, "Far  Away"),
                List.of(label.getTrack().getId(), label.getX_offset(), label.getY_offset(), label.getLabel()));
    }

    @Test
    void reloadingTheLayoutKeepsTrainsAndSignals() {
        TestLayouts.updateTrain(layout, "1A23", "0012", "0014");
        TestLayouts.setSig(layout, 0, 0b10);
        Track before = track("14");
        layout.reloadLayout(TestLayouts.bundled());
        assertTrue(track("14") != before);
        assertEquals(Set.of("12", "14"), occupied());
        assertEquals(1, layout.getSignals().getSigState(List.of("Y1"), "14"));
    }

    @Test
    void aLinkToAnAreaNotLoadedOnlyWarns() {
        LayoutConfig bundled = TestLayouts.bundled();
        layout.reloadLayout(new LayoutConfig(bundled.getTrackStr().replace("28,r,4,0", "28,r,4,0,99,ZZ"),
                bundled.getSignalStr(), bundled.getRouteStr(), bundled.getLabelStr()));
        assertNull(track("28").getNext());
        assertInstanceOf(Point.class, track("22b"));
        assertEquals(260, route.getMaxX());
    }
}
