/*
 * Hosts an HrWarningDetailFragment in the content view, with the intent extras as its arguments.
 * It is added only when there is no saved state.
 */
package com.torsazo.ticwear.heartrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsazo.ticwear.heartrate.warning.ui.HrWarningDetailFragment;

public class HrWarningDetailActivity extends FragmentActivity {
   /**
    * The warning id goes in under "warning_id" and reaches the fragment through the copied extras.
    * Unlike HelpActivity's helpers, no FLAG_ACTIVITY_NEW_TASK is set.
    */
   public static void startWithWarningId(Context context, int warningId) {
      Intent intent = new Intent(context, HrWarningDetailActivity.class);
      intent.putExtra("warning_id", warningId);
      context.startActivity(intent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         Fragment fragment = new HrWarningDetailFragment();
         fragment.setArguments(this.getIntent().getExtras());
         this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }

   }
}
