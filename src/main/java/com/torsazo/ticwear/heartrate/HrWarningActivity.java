/*
 * Hosts an HrWarningFragment in the activity content view, giving it the launch intent's extras as
 * arguments. The fragment is added only on first creation, because the fragment manager restores
 * it after recreation.
 */
package com.torsazo.ticwear.heartrate;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsazo.ticwear.heartrate.warning.ui.HrWarningFragment;

public class HrWarningActivity extends FragmentActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         Fragment fragment = new HrWarningFragment();
         fragment.setArguments(this.getIntent().getExtras());
         this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
      }

   }
}
