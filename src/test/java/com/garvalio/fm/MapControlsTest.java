/*
 * Checks the buttons that the map plug-in adds over its MapView and the actions that move its
 * camera. The button tests read the plug-in's buttons and imgAndTvButtons maps, keyed by tag, and
 * check parent, text, position, clicks and removal. Camera checks read the last queued camera
 * update that the Harness finds among the open map's objects, because the test engine never moves
 * the camera itself.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;
import com.garvalio.fm.plugins.mapview.StyleButton;
import com.garvalio.fm.plugins.mapview.StyleLinerlayout;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** View buttons, image-and-text buttons and the camera controls. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

    @Test
    public void viewButtonIsAddedChangedClickedAndRemoved() {
        Harness h = MapViewTest.open();
        h.map("addButton", "{\"tag\":\"layers\",\"text\":\"Layers\",\"color\":\"#00796b\",\"x\":20,\"y\":30}");
        // The map is keyed by the tag given to addButton.
        StyleButton button = h.<Map<String, StyleButton>>mapField("buttons").get("layers");
        MapView map = h.mapField("mapView");
        assertSame(map, button.getParent());
        assertEquals("Layers", button.getText().toString());
        // addButton places the button at the given y, while changeButton below adds the status bar
        // height to y.
        assertEquals(30f, button.getY(), 0);
        button.performClick();
        // A click sends a buttonClicked event whose data is the tag.
        assertEquals("layers", h.event("buttonClicked"));

        h.map("changeButton", "{\"tag\":\"layers\",\"text\":\"Maps\",\"y\":100}");
        assertEquals("Maps", button.getText().toString());
        assertEquals(100f + MapViewTest.statusBar(h), button.getY(), 0);

        h.map("removeButton", "{\"tag\":\"layers\"}");
        assertNull(button.getParent());
        // Removing a button both detaches it from the MapView and drops its tag from the map.
        assertTrue(h.<Map<?, ?>>mapField("buttons").isEmpty());
    }

    @Test
    public void buttonRules() {
        Harness h = MapViewTest.open();
        h.map("addButton", "{\"tag\":\"off\",\"text\":\"Off\",\"isEnabled\":false}");
        h.map("addButton", "{\"tag\":\"center\",\"text\":\"+\"}");
        Map<String, StyleButton> buttons = h.mapField("buttons");
        buttons.get("off").performClick();
        // A button added with isEnabled false sends no event when clicked.
        assertNull("a disabled button reports no click", h.event("buttonClicked"));
        // The button added without isEnabled is also expected to be disabled.
        assertFalse(buttons.get("center").isEnabled());
        StyleButton center = buttons.get("center");
        h.map("removeButton", "{\"tag\":\"  \"}");
        assertTrue("a blank tag removes every button", buttons.isEmpty());
        assertNull(center.getParent());
        h.map("addButton", "{\"tag\":\"again\",\"text\":\"A\"}");
        h.map("removeButton", "{}");
        assertTrue("so does a missing tag", buttons.isEmpty());
    }

    @Test
    public void imageAndTextButtonIsAddedChangedClickedAndRemoved() {
        Harness h = MapViewTest.open();
        h.map("addCustomButton", "{\"tag\":\"home\",\"text\":\"Home\",\"icon\":\"Icon_mark1.png\",\"iconWidth\":40,\"iconHeight\":40}");
        StyleLinerlayout button = h.<Map<String, StyleLinerlayout>>mapField("imgAndTvButtons").get("home");
        assertSame(h.mapField("mapView"), button.getParent());
        // The custom button holds an image as child 0 and its text as child 1.
        assertTrue(button.getChildAt(0) instanceof ImageView);
        TextView text = (TextView) button.getChildAt(1);
        assertEquals("Home", text.getText().toString());
        button.performClick();
        assertEquals("home", h.event("buttonClicked"));

        h.map("changeCustomButton", "{\"tag\":\"home\",\"text\":\"Back\"}");
        assertEquals("Back", text.getText().toString());

        // Removing by tag detaches the layout; a missing tag clears all of them.
        h.map("removeTextImageButton", "{\"tag\":\"home\"}");
        assertNull(button.getParent());
        h.map("addCustomButton", "{\"tag\":\"work\",\"text\":\"Work\"}");
        h.map("removeTextImageButton", "{}");
        assertTrue("a missing tag removes every one", h.<Map<?, ?>>mapField("imgAndTvButtons").isEmpty());
    }

    @Test
    public void cameraActionsAndControlsRunOnTheOpenMap() {
        Harness h = MapViewTest.open();
        AMap map = h.mapField("gaodeMap");
        CameraPosition now = map.getCameraPosition();
        // Errors logged before the actions are captured so that the final check counts only new
        // ones.
        List<String> errors = h.errors();
        h.map("setCenter", "{\"latitude\":31.2,\"longitude\":121.5}");
        // Each camera action queues an update whose position keeps the zoom read at the start;
        // setCenter is expected with tilt 1 and bearing 0.
        assertCamera(h, new CameraPosition(new LatLng(31.2, 121.5), now.zoom, 1, 0));
        h.map("setZoom", "{\"level\":12}");
        h.map("setOverlook", "{\"angle\":30}");
        // The last update after setZoom and then setOverlook carries tilt 30 with the starting
        // target and zoom.
        assertCamera(h, new CameraPosition(now.target, now.zoom, 30, 0));
        h.map("setRotation", "{\"angle\":90}");
        assertCamera(h, new CameraPosition(now.target, now.zoom, 1, 90));
        h.map("setCenterScreen", "{\"x\":100,\"y\":100}");
        // setCenterScreen shifts the screen y by the status bar height before turning it into a
        // coordinate.
        LatLng under = map.getProjection().fromScreenLocation(new Point(100, 100 + MapViewTest.statusBar(h)));
        assertCamera(h, new CameraPosition(under, now.zoom, 1, 0));
        h.map("setNewLatLngBounds", "{\"maxLatitude\":40,\"maxLongitude\":117,\"minLatitude\":39,\"minLongitude\":116}");
        ((ImageView) h.mapField("guideimg")).performClick();
        ((Button) h.mapField("putbut")).performClick();
        ((Button) h.mapField("shrinkbut")).performClick();
        h.settle();
        assertEquals(errors, h.errors());
    }

    /** The camera position of the last update the map was given: the engine never moves it here. */
    static void assertCamera(Harness h, CameraPosition expected) {
        // Takes the last update in the order the search found them, which the assertions treat as
        // the most recent one.
        List<AbstractCameraUpdateMessage> updates = h.held(AbstractCameraUpdateMessage.class);
        assertEquals(expected, updates.get(updates.size() - 1).cameraPosition);
    }
}
