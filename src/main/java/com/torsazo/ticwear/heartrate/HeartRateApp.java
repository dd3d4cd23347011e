/*
 * Application that returns itself as its application context. At process start it sets the key
 * prefix, then initializes AppInfo2, Analytics and the repository in that order.
 */
package com.torsazo.ticwear.heartrate;

import android.app.Application;
import android.content.Context;

import lib.shared.base.core.util.AppInfo2;
import lib.shared.base.core.util.Logger;
import app.util.KeyPrefix;

import com.torsazo.ticwear.heartrate.analytics.Analytics;
import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

public class HeartRateApp extends Application {
   @Override
   public Context getApplicationContext() {
      return this;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Assigned before any of the init calls below run.
      KeyPrefix.PREFIX = "hr.";
      AppInfo2.init(this);
      Logger.i("HeartRateApp", "App created, version %s (%d)", AppInfo2.getVersionName(), AppInfo2.getVersionCode());
      Analytics.init(this);
      HeartRateRepository.init(this);
   }
}
