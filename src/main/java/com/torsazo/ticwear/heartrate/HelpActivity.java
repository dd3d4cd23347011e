/*
 * Shows a titled help page whose HTML body is loaded from a raw resource by RawHtmlTask and
 * delivered back through onHtmlLoaded. Callers use the two static helpers, which pass the resource
 * id, the title id and optionally the scroll flag as extras. Missing extras fall back to the heart
 * help page and the about title. Each lifecycle step reports page "help" to the analytics page
 * tracker.
 */
package com.torsazo.ticwear.heartrate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.RawHtmlTask;

import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.wear.heartrate.aw.R;
import com.torsazo.wear.util.DisplayUtils;

public class HelpActivity extends Activity implements RawHtmlTask.Callback {
   private ScrollView scrollView;
   private TextView contentView;
   private TextView titleView;
   /**
    * Read in onCreate, but used only once the HTML arrives in onHtmlLoaded.
    */
   private boolean scrollToHrZone;
   int resourceId;
   int titleResId;

   private void scrollToZone() {
      // Scrolls 220 dp down from the current position, converted to pixels. At density 2.0 that is
      // 440 px.
      this.scrollView.smoothScrollBy(0, (int)DisplayUtils.dpToPx(this, 220.0F));
   }

   /**
    * FLAG_ACTIVITY_NEW_TASK is set so a non-Activity context can start the screen.
    */
   public static void startWithResource(Context context, int resourceId, int titleResId) {
      Intent intent = new Intent(context, HelpActivity.class);
      intent.putExtra("resource_ID", resourceId);
      intent.putExtra("title", titleResId);
      // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

   /**
    * Preset that opens the heart help page with the about title and asks for the scroll toward the
    * zone section.
    */
   public static void startHrAbout(Context context) {
      Intent intent = new Intent(context, HelpActivity.class);
      intent.putExtra("scroll_to_hr_zone", true);
      intent.putExtra("resource_ID", R.raw.heart_help);
      intent.putExtra("title", R.string.hr_about);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

   @Override
   public void onHtmlLoaded(Spanned text) {
      this.contentView.setText(text);
      if (this.scrollToHrZone) {
         // The scroll is posted 100 ms later so it runs after the new text has been set, not in
         // the same pass.
         this.scrollView.postDelayed(() -> this.scrollToZone(), 100L);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Analytics.getInstance().getPageTracker().startPage(this.getPageName());
      this.resourceId = this.getIntent().getIntExtra("resource_ID", R.raw.heart_help);
      this.titleResId = this.getIntent().getIntExtra("title", R.string.hr_about);
      this.setContentView(R.layout.activity_help);
      this.scrollView = (ScrollView)this.findViewById(R.id.scroll_view);
      this.contentView = (TextView)this.findViewById(R.id.content);
      this.titleView = (TextView)this.findViewById(R.id.title);
      this.titleView.setText(this.titleResId);
      // Read before the task is started, so the flag is set by the time onHtmlLoaded runs.
      this.scrollToHrZone = this.getIntent().getBooleanExtra("scroll_to_hr_zone", false);
      (new RawHtmlTask(this, this)).execute(this.resourceId);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      Analytics.getInstance().getPageTracker().endPage(this.getPageName());
   }

   @Override
   protected void onPause() {
      super.onPause();
      Analytics.getInstance().getPageTracker().pausePage(this.getPageName());
   }

   @Override
   protected void onResume() {
      super.onResume();
      Analytics.getInstance().getPageTracker().resumePage(this.getPageName());
   }

   /**
    * One constant name for every tracker call, so the start, pause, resume and end events refer to
    * the same page.
    */
   private String getPageName() {
      return "help";
   }
}
