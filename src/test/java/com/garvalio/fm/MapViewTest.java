/*
 * Checks the map's life cycle and settings as driven through the plugin. Open places the map view
 * in the activity's decor view at the given size and offset, with the compass and two zoom buttons
 * on top. A second open reuses the view, a page load tears it down, and clear empties overlays but
 * not buttons. The remaining tests change display settings and raise the SDK's own listeners to
 * check the events the page receives. open() is the shared entry the other test classes use to get
 * a ready map.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening, closing and clearing the map, its display settings and the map's own events. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * An 800x600 map at x 10, y 50. position false keeps a location client from being created.
     */
    static final String OPEN = "{\"x\":10,\"y\":50,\"width\":800,\"height\":600,\"position\":false}";

    /**
     * Returns a Harness whose map is already open with OPEN.
     */
    static Harness open() {
        Harness h = new Harness();
        h.map("open", OPEN);
        return h;
    }

    /**
     * Gives the status bar height in pixels from the platform's own dimen resource, or 0 when that
     * resource id is not found. Expected map y values add this height.
     */
    static int statusBar(Harness h) {
        int id = h.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? h.activity.getResources().getDimensionPixelSize(id) : 0;
    }

    @Test
    public void openPutsTheMapWithCompassAndZoomButtonsInTheDecorView() {
        Harness h = new Harness();
        // The error list is taken before the first open, so the final check shows that open adds
        // no errors even though it clears while no map exists yet.
        java.util.List<String> errors = h.errors();
        h.map("open", OPEN);
        MapView map = h.mapField("mapView");
        assertSame(h.activity.getWindow().getDecorView(), map.getParent());
        assertEquals(800, map.getLayoutParams().width);
        assertEquals(600, map.getLayoutParams().height);
        assertEquals(10f, map.getX(), 0);
        // The given y counts from below the status bar, so y 50 lands at 50 plus its height.
        assertEquals(50f + statusBar(h), map.getY(), 0);
        // The compass image and the two zoom buttons are the last three children, in that order,
        // so they are drawn over the map's own views.
        assertSame(h.mapField("guideimg"), map.getChildAt(map.getChildCount() - 3));
        assertTrue(map.getChildAt(map.getChildCount() - 2) instanceof Button);
        assertTrue(map.getChildAt(map.getChildCount() - 1) instanceof Button);
        assertNull(h.mapField("mLocationClient"));
        assertEquals("the first open clears before the map exists", errors, h.errors());
    }

    @Test
    public void positionDecidesWhetherLocatingStarts() {
        Harness h = new Harness();
        // With no position key a location client is created. After a page load, an open with a
        // non-boolean position does not create another, so the field still holds the same object.
        h.map("open", "{}");
        Object client = h.mapField("mLocationClient");
        assertNotNull("absent position locates", client);
        h.activity.loadPage("about:blank");
        h.settle();
        h.map("open", "{\"position\":\"sometimes\"}");
        assertSame("an unreadable position does not", client, h.mapField("mLocationClient"));
    }

    @Test
    public void pageLoadClosesTheMapAndASecondOpenKeepsTheView() {
        Harness h = open();
        MapView first = h.mapField("mapView");
        // A second open while the map is shown keeps the same MapView.
        h.map("open", OPEN);
        assertSame(first, h.mapField("mapView"));
        h.activity.loadPage("file:///next.html");
        h.settle();
        // A page load detaches the view and clears both mapView and gaodeMap. A later close
        // followed by open builds a view that is attached again.
        assertNull(first.getParent());
        assertNull(h.mapField("mapView"));
        assertNull(h.mapField("gaodeMap"));
        h.map("close", "{}");
        h.map("open", OPEN);
        assertNotNull(((MapView) h.mapField("mapView")).getParent());
    }

    @Test
    public void clearRemovesOverlaysAndKeepsButtons() {
        Harness h = open();
        h.map("addMarker", "{\"tag\":\"m\",\"latitude\":39.9,\"longitude\":116.4,\"icon\":\"Icon_mark1.png\"}");
        h.map("addButton", "{\"tag\":\"b\",\"text\":\"B\"}");
        h.map("clear", "{}");
        // clear removes markers but leaves buttons added with addButton.
        assertTrue(h.<Map<?, ?>>mapField("markers").isEmpty());
        assertEquals(1, h.<Map<?, ?>>mapField("buttons").size());
    }

    @Test
    public void displaySettingsReachTheMapAndItsControls() {
        Harness h = open();
        AMap map = h.mapField("gaodeMap");
        MapView view = h.mapField("mapView");
        // The error count is taken here so the whole series of settings below can be checked to
        // add none.
        java.util.List<String> errors = h.errors();
        h.map("setType", "{\"type\":1}");
        // Type numbers are mapped rather than passed through: 1 gives the SDK's 2, and 7 gives 3.
        assertEquals(2, map.getMapType());
        h.map("setType", "{\"type\":7}");
        assertEquals(3, map.getMapType());
        h.map("setTrafficEnabled", "{\"enable\":true}");
        h.map("setBuildingsEnabled", "{\"enable\":false}");
        // A URL template with three %d slots creates mtileOverlay.
        h.map("setMapTile", "{\"tile\":\"http://127.0.0.1/%d/%d/%d.png\"}");
        assertNotNull(h.mapField("mtileOverlay"));
        h.map("showScaleControl", "{\"isShow\":false}");
        assertFalse(map.getUiSettings().isScaleControlsEnabled());
        h.map("showZoomControls", "{\"isShow\":false}");
        // Hiding zoom controls sets both plugin buttons, putbut and shrinkbut, to GONE.
        assertEquals(View.GONE, ((Button) h.mapField("putbut")).getVisibility());
        assertEquals(View.GONE, ((Button) h.mapField("shrinkbut")).getVisibility());
        h.map("resize", "{\"x\":5,\"y\":20,\"width\":400,\"height\":300}");
        assertEquals(400, view.getLayoutParams().width);
        // resize follows the same rule as open: y counts from below the status bar.
        assertEquals(20f + statusBar(h), view.getY(), 0);
        h.map("resetCompass", "{\"x\":7,\"y\":9,\"width\":30,\"height\":30}");
        // The compass takes y as its top margin directly, with no status bar added.
        assertEquals(9, ((FrameLayout.LayoutParams) ((ImageView) h.mapField("guideimg")).getLayoutParams()).topMargin);
        h.map("resetScale", "{\"enlargeY\":100,\"shrinkY\":220}");
        FrameLayout.LayoutParams put = (FrameLayout.LayoutParams) ((Button) h.mapField("putbut")).getLayoutParams();
        assertEquals(100, put.topMargin);
        // Only y values are given, so the left margin comes from the map width: 800 minus 132
        // places the enlarge button 132 px from the right edge.
        assertEquals(800 - 132, put.leftMargin);
        assertEquals(errors, h.errors());
    }

    @Test
    public void setMapVisibleHidesShowsOrFades() {
        Harness h = open();
        MapView view = h.mapField("mapView");
        // setMapVisible answers the value it was given. gone hides the view and clears
        // isMapVisible, and visible shows it and sets the flag again.
        assertEquals("gone", h.map("setMapVisible", "{\"visible\":\"gone\"}"));
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(h.<Boolean>mapField("isMapVisible"));
        h.map("setMapVisible", "{\"visible\":\"visible\"}");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(h.<Boolean>mapField("isMapVisible"));
        // half keeps the view VISIBLE but sets its alpha to 0 at once.
        h.map("setMapVisible", "{\"visible\":\"half\"}");
        assertEquals(0f, view.getAlpha(), 0);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void mapEventsReachThePage() throws Exception {
        Harness h = open();
        h.listener(AMap.OnMapClickListener.class).onMapClick(new LatLng(39.5, 116.5));
        assertEquals(39.5, new JSONObject(h.event("clicked")).getDouble("latitude"), 0);
        h.listener(AMap.OnMapLongClickListener.class).onMapLongClick(new LatLng(30, 120));
        assertEquals(120, new JSONObject(h.event("longClicked")).getDouble("longitude"), 0);
        h.listener(AMap.OnMapLoadedListener.class).onMapLoaded();
        // loaded carries an empty payload.
        assertEquals("", h.event("loaded"));

        AMap.OnCameraChangeListener camera = h.listener(AMap.OnCameraChangeListener.class);
        CameraPosition position = new CameraPosition(new LatLng(39, 116), 12, 0, 90);
        // With no touch before it, a camera change counts as a zoom. It sends scaleChangeStart
        // with the zoom, and bearing 90 turns the compass to 270.
        camera.onCameraChange(position);
        assertEquals(12, new JSONObject(h.event("scaleChangeStart")).getDouble("zoom"), 0);
        assertEquals("the compass turns against the bearing", 270f, h.<Float>mapField("lastBearing"), 0);
        // A move touch marks a pan, so the next change sends targetChangeStart and its finish
        // sends targetChangeEnd. The finish after that, with the pan cleared, sends
        // scaleChangeEnd.
        h.listener(AMap.OnMapTouchListener.class).onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        camera.onCameraChange(position);
        assertNotNull(h.event("targetChangeStart"));
        camera.onCameraChangeFinish(position);
        assertNotNull(h.event("targetChangeEnd"));
        camera.onCameraChangeFinish(position);
        assertNotNull("a pan's end clears the pan", h.event("scaleChangeEnd"));
    }
}
