/*
 * Hosts an HrWarningListFragment in the content view, passing any intent extras as arguments. It
 * is added only on first creation so recreation does not stack a second list.
 */
package com.torsazo.ticwear.heartrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsazo.ticwear.heartrate.warning.ui.HrWarningListFragment;

public class HrWarningListActivity extends FragmentActivity {
   /**
    * Starts the list with no extras and without FLAG_ACTIVITY_NEW_TASK.
    */
   public static void launch(Context context) {
      Intent intent = new Intent(context, HrWarningListActivity.class);
      context.startActivity(intent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         Fragment fragment = new HrWarningListFragment();
         fragment.setArguments(this.getIntent().getExtras());
         this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }

   }
}
