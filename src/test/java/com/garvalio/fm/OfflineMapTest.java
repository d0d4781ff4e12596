/*
 * Checks the offline map actions against the city list that the SDK's OfflineMapManager supplies
 * under Robolectric. List actions answer JSON array strings, and downloads are queued and managed
 * by city code. The manager's download listener is translated into offlineDownloading and
 * deleteCompleted events. That listener is not reached through the plugin; it is read by
 * reflection from the manager the plugin holds in amapManager.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.offlinemap.OfflineMapManager;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline city lists from the SDK, downloads and the SDK's download reports. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * Calls a list action with no arguments and parses its string answer as a JSON array.
     */
    static JSONArray list(Harness h, String action) throws Exception {
        return new JSONArray((String) h.map(action, "{}"));
    }

    @Test
    public void listsSortTheSdkCityList() throws Exception {
        Harness h = new Harness();
        JSONArray nation = list(h, "getMapListByNationWide");
        assertEquals(1, nation.length());
        assertEquals("全国概要图", nation.getJSONObject(0).getString("name"));
        JSONArray municipalities = list(h, "getMapListMunicipalities");
        // The nationwide list holds only the overview map. Municipalities exclude it and the two
        // regions named in the message, leaving one entry with adcode 010.
        assertEquals("single cities but the overview, Hong Kong and Macau", 1, municipalities.length());
        assertEquals("北京市", municipalities.getJSONObject(0).getString("name"));
        assertEquals("010", municipalities.getJSONObject(0).getString("adcode"));
        JSONArray provinces = list(h, "getMapListProvinces");
        // The expected province comes last, with its size as a string and its cities nested; the
        // city used below, 0755, is the second of them.
        JSONObject guangdong = provinces.getJSONObject(provinces.length() - 1);
        assertEquals("广东省", guangdong.getString("name"));
        assertEquals("3072", guangdong.getString("size"));
        assertEquals("深圳市", guangdong.getJSONArray("cities").getJSONObject(1).getString("name"));
        // Six cities are listed, and nothing starts out as downloaded.
        assertEquals(6, list(h, "getMapListCities").length());
        assertEquals(0, list(h, "getOfflineDownloadComplete").length());
    }

    @Test
    public void startDownloadQueuesTheCity() throws Exception {
        Harness h = new Harness();
        h.map("startDownload", "{\"cityID\":\"0755\"}");
        // The queued city may only appear later, so the test polls every 50 ms for up to 10
        // seconds before reading the queue.
        long end = System.currentTimeMillis() + 10000;
        while (!h.map("getOfflineDownloading", "{}").toString().contains("深圳市") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        JSONObject queued = new JSONArray((String) h.map("getOfflineDownloading", "{}")).getJSONObject(0);
        assertEquals("深圳市", queued.getString("name"));
        assertEquals("nothing downloaded yet", 0, queued.getLong("downloadedSize"));
        // A queued city with nothing downloaded yet is not counted as downloading.
        assertEquals(Boolean.FALSE, h.map("isDownloading", "{\"cityID\":\"0755\"}"));
        // Pause, cancel, delete and clear are run only to check that they add no errors.
        int errors = h.errors().size();
        h.map("pauseDownload", "{\"cityID\":\"0755\"}");
        h.map("cancelDownload", "{}");
        h.map("deleteOfflineItem", "{\"cityID\":\"0755\"}");
        h.map("clearOfflineItem", "{}");
        assertEquals(errors, h.errors().size());
    }

    @Test
    public void downloadReportsTranslateTheSdkState() throws Exception {
        Harness h = new Harness();
        OfflineMapManager manager = h.mapField("amapManager");
        OfflineMapManager.OfflineMapDownloadListener listener = null;
        // Finds the manager's OfflineMapDownloadListener field by its type. If several fields
        // match, the last one read is kept.
        for (Field field : OfflineMapManager.class.getDeclaredFields()) {
            if (field.getType() == OfflineMapManager.OfflineMapDownloadListener.class) {
                field.setAccessible(true);
                listener = (OfflineMapManager.OfflineMapDownloadListener) field.get(manager);
            }
        }
        // Each row is SDK status, SDK progress and the status the plugin is expected to send. The
        // codes are remapped, and -1 and 1002 both become 7.
        int[][] reports = {{0, 0, 1}, {0, 45, 2}, {4, 100, 6}, {5, 50, 4}, {-1, 0, 7}, {1002, 0, 7}, {3, 0, 0}};
        for (int[] report : reports) {
            listener.onDownload(report[0], report[1], "广州市");
            JSONObject event = new JSONObject(h.event("offlineDownloading"));
            assertEquals("SDK status " + report[0], report[2], event.getInt("status"));
            assertEquals("020", event.getString("adcode"));
            // Every report carries the city's adcode 020 and a total size printed with two
            // decimals and a unit.
            assertEquals("2.00KB", event.getString("totalSize"));
        }
        listener.onDownload(0, 45, "广州市");
        // Progress 45 is sent as 0.45, that is divided by 100 and printed with two decimals.
        assertEquals("0.45", new JSONObject(h.event("offlineDownloading")).getString("progress"));
        listener.onDownload(0, 0, "香港特别行政区");
        // Sizes switch to KB only above 1024, so exactly 1024 stays 1024.00B.
        assertEquals("1024 is not yet a kilobyte", "1024.00B", new JSONObject(h.event("offlineDownloading")).getString("totalSize"));

        // onRemove with false sends no deleteCompleted event. With true it sends the event with an
        // empty payload, and the city is then not downloading.
        listener.onRemove(false, "广州市", "");
        assertEquals(null, h.event("deleteCompleted"));
        listener.onRemove(true, "广州市", "");
        assertEquals("", h.event("deleteCompleted"));
        assertFalse((Boolean) h.map("isDownloading", "{\"cityID\":\"020\"}"));
    }
}
