/*
 * Checks how the plugin adds, changes and removes map overlays (markers, text labels, polylines,
 * POI markers, route plans and traces) and the batch draw action that dispatches to them. Every
 * test opens the map first with MapViewTest.open, since the overlays go onto the map that open
 * creates. Overlays are found again through the plugin's own collections (markers, textMarkerMap,
 * lineList, poiSearch, routePlan, traceLineList), which are read by name through the Harness. SDK
 * callbacks are raised by fetching the registered listener and calling it directly. Tags are the
 * key throughout: adding under a used tag replaces the overlay, and removal is by tag.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Markers, texts, lines, POIs, routes, traces and the batch call. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {
    /**
     * Points use the latitude/longitude JSON shape that every overlay action reads. P2 lies 0.05
     * north and 0.05 east of P1.
     */
    static final String P1 = "{\"latitude\":39.90,\"longitude\":116.40}";
    static final String P2 = "{\"latitude\":39.95,\"longitude\":116.45}";

    /**
     * Looks a marker up by tag in the plugin's markers map. Returns null when no marker has that
     * tag.
     */
    static Marker marker(Harness h, String tag) {
        return h.<Map<String, Marker>>mapField("markers").get(tag);
    }

    @Test
    public void markerIsAddedClickedDraggedAndRemoved() throws Exception {
        Harness h = MapViewTest.open();
        // addMarker answers with the tag it stored the marker under.
        assertEquals("gate", h.map("addMarker", "{\"tag\":\"gate\",\"latitude\":39.9,\"longitude\":116.4,"
                + "\"icon\":\"Icon_mark1.png\",\"title\":\"Gate\",\"text\":\"A\",\"level\":5,\"extendData\":{\"id\":7}}"));
        Marker marker = marker(h, "gate");
        assertEquals(new LatLng(39.9, 116.4), marker.getPosition());
        assertEquals("Gate", marker.getTitle());
        // The snippet holds the tag, not the text value.
        assertEquals("gate", marker.getSnippet());

        // The click is reported with the tag and the extendData object. It also raises the
        // marker's z-index to 1.
        assertTrue(h.listener(AMap.OnMarkerClickListener.class).onMarkerClick(marker));
        JSONObject clicked = new JSONObject(h.event("markerClicked"));
        assertEquals("gate", clicked.getString("tag"));
        assertEquals(7, clicked.getJSONObject("extendData").getInt("id"));
        assertEquals(1f, marker.getZIndex(), 0);

        // Each drag callback sends its own event: start as markerDragged, move as markerDragging
        // and end as markerDragEnd. Each carries the marker's title and position.
        AMap.OnMarkerDragListener drag = h.listener(AMap.OnMarkerDragListener.class);
        drag.onMarkerDragStart(marker);
        drag.onMarkerDrag(marker);
        drag.onMarkerDragEnd(marker);
        assertEquals("Gate", new JSONObject(h.event("markerDragged")).getString("title"));
        assertEquals(39.9, new JSONObject(h.event("markerDragging")).getDouble("latitude"), 0);
        assertEquals(116.4, new JSONObject(h.event("markerDragEnd")).getDouble("longitude"), 0);

        h.map("changeMarker", "{\"fromLatitude\":39.9,\"fromLongitude\":116.4,\"title\":\"Moved\"}");
        h.map("removeMarker", "{\"tag\":\"gate\"}");
        assertTrue(marker.isRemoved());
    }

    @Test
    public void markerRules() {
        Harness h = MapViewTest.open();
        h.map("addMarker", "{\"tag\":\"a\",\"latitude\":1,\"longitude\":2,\"icon\":\"Icon_mark1.png\","
                + "\"xOffset\":1.4,\"yOffset\":-0.2,\"rotate\":30}");
        Marker first = marker(h, "a");
        // Offsets are clamped into the 0..1 anchor range, so xOffset 1.4 becomes anchor 1 and
        // yOffset -0.2 becomes 0.
        assertEquals(1f, first.getAnchorU(), 0);
        assertEquals(0f, first.getAnchorV(), 0);
        // The rotate value is applied negated, so 30 gives -30.
        assertEquals(-30f, first.getRotateAngle(), 0);
        // Re-adding tag a removes the first marker. With only xOffset given, the offset is not
        // used and anchor U stays 0.
        h.map("addMarker", "{\"tag\":\"a\",\"latitude\":3,\"longitude\":4,\"icon\":\"Icon_mark2.png\",\"xOffset\":0.3}");
        assertTrue("the same tag replaces the marker", first.isRemoved());
        assertEquals("one offset alone keeps the default anchor", 0f, marker(h, "a").getAnchorU(), 0);
        // An icon name with no matching resource leaves the tag unbound, rather than adding a
        // marker without an image.
        h.map("addMarker", "{\"tag\":\"none\",\"latitude\":1,\"longitude\":2,\"icon\":\"no_such_icon.png\"}");
        assertNull("a missing icon adds no marker", marker(h, "none"));
    }

    @Test
    public void textIsAddedAndRemoved() {
        Harness h = MapViewTest.open();
        assertEquals("label", h.map("addText", "{\"tag\":\"label\",\"text\":\"Old town\",\"latitude\":39.92,"
                + "\"longitude\":116.39,\"isStroke\":true,\"rotate\":15}"));
        // Text labels are kept in textMarkerMap, apart from markers. They are not clickable and
        // are rotated with the sign flipped, as markers are.
        Marker text = h.<Map<String, Marker>>mapField("textMarkerMap").get("label");
        assertEquals(new LatLng(39.92, 116.39), text.getPosition());
        assertFalse(text.isClickable());
        assertEquals(-15f, text.getRotateAngle(), 0);
        h.map("removeText", "{\"tag\":\"label\"}");
        assertTrue(text.isRemoved());
    }

    @Test
    public void lineIsDrawnClickedAndRemoved() throws Exception {
        Harness h = MapViewTest.open();
        // The middle point has no longitude, and reading stops there. The line ends up holding
        // only P1, not P1 and P2.
        assertEquals("axis", h.map("drawLine", "{\"tag\":\"axis\",\"color\":\"#ff0000\",\"width\":10,"
                + "\"extendData\":{\"k\":1},\"points\":[" + P1 + ",{\"latitude\":1}," + P2 + "]}"));
        Polyline line = h.<Map<String, Polyline>>mapField("lineList").get("axis");
        assertEquals("points stop at the first malformed one", 1, line.getPoints().size());
        assertEquals(10f, line.getWidth(), 0);
        // The polyline click reports the line's tag and extendData as polyLineClicked.
        h.listener(AMap.OnPolylineClickListener.class).onPolylineClick(line);
        JSONObject clicked = new JSONObject(h.event("polyLineClicked"));
        assertEquals("axis", clicked.getString("tag"));
        assertEquals(1, clicked.getJSONObject("extendData").getInt("k"));
        // h.onMap tells whether the polyline is still on the map, so the pair of checks shows that
        // removeLine takes it off.
        assertTrue(h.onMap(line));
        h.map("removeLine", "{\"tag\":\"axis\"}");
        assertFalse(h.onMap(line));
    }

    @Test
    public void poiSearchDrawsAtMostTenAndIsRemoved() {
        Harness h = MapViewTest.open();
        StringBuilder data = new StringBuilder();
        // Builds eleven POIs, p1 to p11, with p2 the only one whose enabled is false.
        for (int i = 1; i <= 11; i++) {
            data.append(i > 1 ? "," : "").append("{\"name\":\"P").append(i).append("\",\"tag\":\"p").append(i)
                    .append("\",\"latitude\":39.9,\"longitude\":116.").append(i).append(",\"enabled\":").append(i != 2).append("}");
        }
        assertEquals("shops", h.map("drawPoiSearch", "{\"tag\":\"shops\",\"data\":[" + data + "]}"));
        List<Marker> pois = h.mapField("poiSearch");
        // Only the first ten become markers and p11 is dropped. The POIs are also findable by
        // their own tags in markers.
        assertEquals(10, pois.size());
        assertEquals("P10", marker(h, "p10").getTitle());
        assertNull(marker(h, "p11"));
        // enabled false makes the marker unclickable.
        assertFalse(marker(h, "p2").isClickable());
        h.map("removePoiSearch", "{\"tag\":\"shops\"}");
        // Removal empties the poiSearch list in place, so the reference taken earlier sees it
        // empty.
        assertTrue(marker(h, "p1").isRemoved());
        assertTrue(pois.isEmpty());
    }

    @Test
    public void routeIsDrawnWithStartStepEndAndRemoved() throws Exception {
        Harness h = MapViewTest.open();
        // All three steps share direction 90, the entrance P2 and the points P1 to P2. Only the
        // instruction differs.
        String step = "{\"instruction\":\"%s\",\"direction\":90,\"stepType\":1,\"entrance\":" + P2 + ",\"points\":[" + P1 + "," + P2 + "]}";
        h.map("drawRouteLine", "{\"tag\":\"r\",\"distance\":1500,\"duration\":600,\"starting\":" + P1 + ",\"terminal\":" + P2
                + ",\"wayPoints\":[{\"name\":\"via\",\"latitude\":39.93,\"longitude\":116.42}],\"steps\":["
                + String.format(step, "go") + "," + String.format(step, "turn") + "," + String.format(step, "arrive") + "]}");
        List<Marker> route = h.mapField("routePlan");
        // There are four markers: the waypoint, the start, the middle step and the end. Of the
        // three steps only turn appears under its own instruction, with the start and end markers
        // in the places of go and arrive.
        assertEquals(4, route.size());
        assertEquals("via", route.get(0).getTitle());
        // The start title is built from the totals: distance 1500 shows as 1.50Km and duration 600
        // as 10, that is divided by 1000 and by 60.
        assertEquals("开始出发,全程1.50Km,大约需要10分钟", route.get(1).getTitle());
        assertEquals("turn", route.get(2).getTitle());
        // Direction 90 becomes rotation 270, the same sign flip as markers but kept within 0..360.
        assertEquals(270f, route.get(2).getRotateAngle(), 0);
        assertEquals("到达终点", route.get(3).getTitle());
        h.map("addMarker", "{\"tag\":\"gate\",\"latitude\":1,\"longitude\":2,\"icon\":\"Icon_mark1.png\"}");
        // A route marker's click is still handled and reports its title. Its event has no tag key,
        // unlike a marker added with addMarker.
        assertTrue(h.listener(AMap.OnMarkerClickListener.class).onMarkerClick(route.get(1)));
        JSONObject clicked = new JSONObject(h.event("markerClicked"));
        assertEquals(route.get(1).getTitle(), clicked.getString("title"));
        assertFalse("a route marker has no tag", clicked.has("tag"));
        h.map("removeRouteLine", "{\"tag\":\"r\"}");
        // removeRouteLine empties routePlan in place.
        assertTrue(route.isEmpty());
    }

    @Test
    public void traceJoinsStartEndThenPointsAndIsRemoved() {
        Harness h = MapViewTest.open();
        assertEquals("walk", h.map("drawTrace", "{\"tag\":\"walk\",\"start_point\":" + P1 + ",\"end_point\":" + P2
                + ",\"points\":[{\"latitude\":39.92,\"longitude\":116.42}]}"));
        Polyline trace = h.<Map<String, Polyline>>mapField("traceLineList").get("walk");
        // The polyline runs start_point, then end_point, then the points array. So index 1 is P2
        // and index 2 is the first listed point.
        List<LatLng> points = trace.getPoints();
        assertEquals(new LatLng(39.95, 116.45), points.get(1));
        assertEquals(new LatLng(39.92, 116.42), points.get(2));
        assertTrue(h.onMap(trace));
        // Drawing under a used tag takes the old polyline off the map and stores a new one. That
        // is why the field is read again before removing.
        h.map("drawTrace", "{\"tag\":\"walk\",\"start_point\":" + P2 + ",\"end_point\":" + P1 + "}");
        assertFalse("drawing again with the tag replaces the trace", h.onMap(trace));
        trace = h.<Map<String, Polyline>>mapField("traceLineList").get("walk");
        h.map("removeTrace", "{\"tag\":\"walk\"}");
        assertFalse(h.onMap(trace));
    }

    @Test
    public void drawRoutesEachEntryByOperaAndType() {
        Harness h = MapViewTest.open();
        h.map("addMarker", "{\"tag\":\"old\",\"latitude\":1,\"longitude\":1,\"icon\":\"Icon_mark1.png\"}");
        Marker old = marker(h, "old");
        // Entries are dispatched by opera and type. The unknown type circle does not stop the
        // batch, and a completed batch answers an empty string.
        assertEquals("", h.map("draw", "{"
                + "\"1\":{\"opera\":\"add\",\"type\":\"marker\",\"data\":{\"tag\":\"new\",\"latitude\":2,\"longitude\":2,\"icon\":\"Icon_mark2.png\"}},"
                + "\"2\":{\"opera\":\"add\",\"type\":\"line\",\"data\":{\"tag\":\"l\",\"points\":[" + P1 + "," + P2 + "]}},"
                + "\"3\":{\"opera\":\"remove\",\"type\":\"marker\",\"data\":{\"tag\":\"old\"}},"
                + "\"4\":{\"opera\":\"add\",\"type\":\"circle\",\"data\":{}}}"));
        assertTrue(old.isRemoved());
        assertEquals(new LatLng(2, 2), marker(h, "new").getPosition());
        assertEquals(2, h.<Map<String, Polyline>>mapField("lineList").get("l").getPoints().size());

        // An entry missing opera makes the whole call answer null. The later add of tag late is
        // then not applied.
        assertNull("an entry without opera stops the batch", h.map("draw", "{"
                + "\"1\":{\"type\":\"marker\",\"data\":{\"tag\":\"x\"}},"
                + "\"2\":{\"opera\":\"add\",\"type\":\"marker\",\"data\":{\"tag\":\"late\",\"latitude\":2,\"longitude\":2,\"icon\":\"Icon_mark2.png\"}}}"));
        assertNull(marker(h, "late"));
    }
}
