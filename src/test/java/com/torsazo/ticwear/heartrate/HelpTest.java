package com.torsazo.ticwear.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import com.torsazo.wear.heartrate.aw.R;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static HelpActivity open(Intent intent) {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The page loads on a worker thread; then the looper runs on past the scroll's delay.
        for (int i = 0; i < 50 && text(activity, R.id.content).isEmpty(); i++) {
            Host.idle(Duration.ofMillis(100));
        }
        Host.idle(Duration.ofSeconds(1));
        return activity;
    }

    private static String text(HelpActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The suggestion page as the settings and warning list start it: its own HTML and title, no scroll. */
    @Test
    public void suggestPageLoadsItsHtmlWithTitle() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        HelpActivity.startWithResource(host.app, R.raw.heart_suggest, R.string.hr_suggestion);
        HelpActivity activity = open(shadowOf(host.app).getNextStartedActivity());
        assertEquals("Suggestions", text(activity, R.id.title));
        String content = text(activity, R.id.content);
        assertTrue(content, content.startsWith("A heart rate warning means"));
        assertTrue("markup must be rendered, not shown", !content.contains("<p>"));
        assertEquals(0, ((ScrollView) activity.findViewById(R.id.scroll_view)).getScrollY());
    }

    /** The HR-about page from the home screen: help HTML, about title, scrolled down to the zone part. */
    @Test
    public void hrAboutScrollsToZones() throws Exception {
        Host host = Host.start(Data.DEFAULT);
        HelpActivity.startHrAbout(host.app);
        HelpActivity activity = open(shadowOf(host.app).getNextStartedActivity());
        assertEquals("About heart rate", text(activity, R.id.title));
        assertTrue(text(activity, R.id.content).contains("Heart rate zones"));
        // A frame drawn after the smooth scroll's time has passed shows where it ends.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(((ScrollView) activity.findViewById(R.id.scroll_view)).getScrollY() > 0);
    }
}
