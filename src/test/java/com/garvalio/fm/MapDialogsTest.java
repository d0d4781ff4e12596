/*
 * Drives the plugin's dialogs, toast, legend and picker through the Harness, and checks both what
 * they show and what they send back to the page. Each test opens a dialog with h.map and picks up
 * the newest one through Robolectric's ShadowDialog. It then clicks or touches its views and reads
 * the JSON the plugin reports, either as an event from h.event or as an entry in h.answers. Only
 * the legend test needs a map, so it starts from MapViewTest.open; the others work on a bare
 * Harness.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.garvalio.fm.plugins.mapview.R;
import com.garvalio.fm.plugins.mapview.picker.wheelview.view.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Prompt and choice dialogs, the busy dialog, the info toast, the legend and the picker. */
@RunWith(RobolectricTestRunner.class)
public class MapDialogsTest {

    /**
     * The right-hand button is but_b. It is expected to report rightText as the title with index
     * 1, and to dismiss the dialog.
     */
    @Test
    public void promptReportsTheButtonPressed() throws Exception {
        Harness h = new Harness();
        h.map("showBox", "{\"title\":\"Save?\",\"leftText\":\"No\",\"rightText\":\"Yes\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Save?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.but_b).performClick();
        JSONObject clicked = new JSONObject(h.event("alertViewClicked"));
        assertEquals("Yes", clicked.getString("title"));
        assertEquals(1, clicked.getInt("index"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choiceDialogChecksOneBoxAtMost() throws Exception {
        // The two boxes act like radio buttons: checking share unchecks upload. Confirm then
        // reports index 1 with the checked box's name.
        Harness h = new Harness();
        h.map("showAlertView", "{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox upload = (CheckBox) dialog.findViewById(R.id.cb_upload);
        CheckBox share = (CheckBox) dialog.findViewById(R.id.cb_share);
        upload.setChecked(true);
        share.setChecked(true);
        assertFalse(upload.isChecked());
        dialog.findViewById(R.id.but_determine).performClick();
        JSONObject clicked = new JSONObject(h.event("alertViewClicked"));
        assertEquals(1, clicked.getInt("index"));
        assertEquals("share", clicked.getString("selected"));

        // A fresh dialog starts with nothing checked. Cancelling it reports index 0 and leaves the
        // selected key out entirely, rather than sending an empty value.
        h.map("showAlertView", "{}");
        ShadowDialog.getLatestDialog().findViewById(R.id.but_cancel).performClick();
        clicked = new JSONObject(h.event("alertViewClicked"));
        assertEquals(0, clicked.getInt("index"));
        assertFalse("nothing checked reports no selection", clicked.has("selected"));
    }

    @Test
    public void busyDialogKeepsItsFirstTitleAndInfoShowsAToast() {
        Harness h = new Harness();
        h.map("showBusyDialog", "{\"title\":\"Loading\"}");
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        h.map("hideBusyDialog", "{}");
        assertFalse(busy.isShowing());
        // Showing again after a hide reuses the same Dialog object and does not apply the new
        // title, so the text stays "Loading".
        h.map("showBusyDialog", "{\"title\":\"Other\"}");
        assertTrue(busy.isShowing());
        assertEquals("Loading", ((TextView) busy.findViewById(R.id.tv_loadingmsg)).getText().toString());

        h.map("showInfo", "{\"title\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legendSlidesInUnderTheButtons() {
        Harness h = MapViewTest.open();
        h.map("showLegend", "{\"x\":10,\"y\":20,\"width\":200,\"height\":300}");
        LinearLayout legend = h.mapField("legendLayout");
        MapView map = h.mapField("mapView");
        // The legend becomes the map view's second child and takes the requested width.
        assertSame(legend, map.getChildAt(1));
        assertEquals(200, legend.getLayoutParams().width);
        h.map("hideLegend", "{}");
        // Hiding does not detach the legend. It moves it left by its own width, so width 200 gives
        // translationX -200.
        assertEquals(-200f, legend.getTranslationX(), 0);
    }

    @Test
    public void pickerAnswersTheChosenEntry() throws Exception {
        Harness h = new Harness();
        h.map("showPicker", "{\"data\":[{\"id\":\"1\",\"name\":\"North\",\"lat\":\"40\",\"lon\":\"116\"},"
                + "{\"id\":\"2\",\"name\":\"Middle\",\"lat\":\"39\",\"lon\":\"116\"},"
                + "{\"id\":\"3\",\"name\":\"South\",\"lat\":\"38\",\"lon\":\"116\"}]}");
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        WheelView wheel = (WheelView) picker.findViewById(R.id.options1);
        // With three entries the wheel starts on index 1.
        assertEquals("the wheel starts in the middle", 1, wheel.getCurrentItem());
        // One row is taken as 40 dp in pixels. The touch goes down at row 3 and up at row 2, a
        // one-row upward drag that is expected to move the selection from Middle to South, id 3.
        float row = 40 * h.activity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 3 * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2 * row, 0));
        picker.findViewById(R.id.tv_finish).performClick();
        h.settle();
        assertEquals("3", ((JSONObject) h.answers.get(0)).getString("id"));
        assertEquals("South", ((JSONObject) h.answers.get(0)).getString("name"));
        assertFalse(picker.isShowing());
    }
}
