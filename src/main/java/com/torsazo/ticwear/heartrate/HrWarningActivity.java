package com.torsazo.ticwear.heartrate;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d;

import com.torsazo.ticwear.heartrate.warning.ui.HrWarningFragment;

public class HrWarningActivity extends d {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Skipped when restored from saved state, so a second HrWarningFragment is never created.
      if (savedInstanceState == null) {
         Fragment fragment = new HrWarningFragment();
         fragment.z1(this.getIntent().getExtras());
         this.w().m().b(android.R.id.content, fragment).h();
      }

   }
}
