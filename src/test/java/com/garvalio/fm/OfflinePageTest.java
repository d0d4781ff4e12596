/*
 * Builds a minimal page on the SDK's page base class and pairs it with a recording
 * OfflineMapActivity to check two expectations. Dp values must convert both before and after the
 * page is attached, and handing the page a Bundle must make the activity's showScr run once.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.offlinemap.OfflineMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A page of the SDK's offline map activity built on com.amap.api.b.b. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePageTest {

    /**
     * Overrides with empty bodies, so Page can be created with no content of its own; b answers
     * null.
     */
    static class Page extends com.amap.api.b.b {
        @Override
        public void a() {
        }

        @Override
        public RelativeLayout b() {
            return null;
        }

        @Override
        public void a(View v) {
        }

        @Override
        public void c() {
        }
    }

    /** Records that the page asked it to show its screen. */
    public static class ScreenActivity extends OfflineMapActivity {
        /**
         * Counts showScr calls instead of running the inherited method.
         */
        int shown;

        @Override
        public void showScr() {
            shown++;
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void pageConvertsDpAndShowsTheActivityScreen() {
        Page page = new Page();
        // Before the activity is attached, the value comes back unchanged.
        assertEquals("unattached, dp come back as they are", 3, page.a(3f));
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).get();
        page.a(activity);
        // At hdpi the density is 1.5, so 3 dp is 4.5 px, and the expected 5 is that value rounded.
        assertEquals("3 dp at 240 dpi", 5, page.a(3f));
        page.a(new android.os.Bundle());
        assertEquals(1, activity.shown);
    }
}
