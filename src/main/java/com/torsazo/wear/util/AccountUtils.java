package com.torsazo.wear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torsazo.wear.info.DeviceInfo;

public class AccountUtils {
    /**
     * Logged in when the account app holds a user id ("account"/"user_id").
     */
    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(DeviceInfo.getInstance(context).getAccount("user_id"));
    }

    /**
     * Opens the account app's login, or its profile page when profile is true.
     */
    public static void startLogin(Context context, boolean profile, int requestCode) {
        Intent intent = new Intent("com.torsazo.wear.action.ACCOUNT_LOGIN").putExtra("profile", profile);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
