/*
 * Checks the map plug-in's answers for distances, the nearest point on a line, coordinate
 * conversion, screen points and bounds, then its own-location marker and location client. Tests
 * open the map through MapViewTest.open or a fresh Harness, call map actions and compare the
 * returned strings or the plug-in's fields. The location test plays the SDK's callback directly
 * through the listener stored in the plug-in.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Geometry answers and the own location. */
@RunWith(RobolectricTestRunner.class)
public class MapAnswersTest {

    @Test
    public void geometryAnswers() throws Exception {
        Harness h = MapViewTest.open();
        // Distances come back as strings with two decimals.
        assertEquals("3598.01", h.map("getDistance", "{\"startLatitude\":39.9087,\"startLongitude\":116.3975,"
                + "\"endLatitude\":39.9405,\"endLongitude\":116.3897}"));
        // With both start and end longitudes missing, the answer is an empty string rather than a
        // distance.
        assertEquals("equal points give no distance", "", h.map("getDistance", "{\"startLatitude\":39.9,\"endLatitude\":39.9}"));

        // The projection of the point onto the north–south segment at longitude 116.40 keeps its
        // latitude of 39.92 and takes the segment's longitude.
        JSONObject nearest = new JSONObject((String) h.map("getNearestPointFromLine", "{\"latitude\":39.92,\"longitude\":116.41,"
                + "\"points\":[{\"latitude\":39.90,\"longitude\":116.40},{\"latitude\":39.95,\"longitude\":116.40}]}"));
        assertEquals(39.92, nearest.getDouble("latitude"), 1e-9);
        assertEquals(116.40, nearest.getDouble("longitude"), 1e-9);

        JSONObject converted = new JSONObject((String) h.map("convertGPS2AMap", "{\"latitude\":39.9087,\"longitude\":116.3975}"));
        // The converted point is compared only to within 1e-3 degrees.
        assertEquals(39.9101, converted.getDouble("latitude"), 1e-3);
        assertEquals(116.4038, converted.getDouble("longitude"), 1e-3);

        assertTrue(new JSONObject((String) h.map("coordinateForMapPoint", "{\"x\":10.7,\"y\":20}")).has("latitude"));
        assertTrue(new JSONObject((String) h.map("mapPointForCoordinate", "{\"latitude\":39.9,\"longitude\":116.4}")).has("x"));
        assertEquals(2, new JSONArray((String) h.map("getScreenBounds", "{}")).length());
        // After the page changes, getScreenBounds answers an empty JSON array instead of two
        // corners.
        h.activity.loadPage("about:blank");
        h.settle();
        assertEquals("[]", h.map("getScreenBounds", "{}"));
    }

    @Test
    public void locationMarkerIsPlacedByOpenAndMovedByUpdateLocation() {
        Harness h = new Harness();
        // With position false, the marker is still placed at the given coordinates and keeps the
        // title landian.
        h.map("open", "{\"position\":false,\"latitude\":39.9,\"longitude\":116.4}");
        Marker own = h.mapField("marker");
        assertEquals("landian", own.getTitle());
        assertEquals(new LatLng(39.9, 116.4), own.getPosition());
        h.map("updateLocation", "{\"latitude\":31.2,\"longitude\":121.5}");
        assertEquals(new LatLng(31.2, 121.5), own.getPosition());
    }

    @Test
    public void locationClientReportsFixesAndSwitchesModeOnError14() throws Exception {
        Harness h = new Harness();
        h.map("open", "{}");
        // The listener stored in the plug-in is called directly to play the SDK's location
        // callback.
        AMapLocationListener listener = h.mapField("aMapLocationListener");
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        listener.onLocationChanged(fix);
        assertEquals(30.5, new JSONObject(h.event("didUpdateUserLocation")).getDouble("latitude"), 0);
        h.events.clear();
        // The second identical fix is suppressed, so only a change of fix produces a new event.
        listener.onLocationChanged(fix);
        assertNull("the same fix is not reported again", h.event("didUpdateUserLocation"));

        AMapLocationClientOption option = h.mapField("mLocationOption");
        // The location client starts in Device_Sensors mode.
        assertEquals(AMapLocationClientOption.AMapLocationMode.Device_Sensors, option.getLocationMode());
        AMapLocation weak = new AMapLocation("gps");
        weak.setErrorCode(14);
        // A fix with error code 14 moves the client to Hight_Accuracy and shows a toast; settle
        // lets that work finish first.
        listener.onLocationChanged(weak);
        h.settle();
        assertEquals(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy, option.getLocationMode());
        assertNotEquals(0, ShadowToast.shownToastCount());
    }
}
