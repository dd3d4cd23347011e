package com.torsazo.wear.info;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Privacy consent per scope or category ("gdpr" entries of the privacy app's settings), such as
 * "data_hrm". With the privacy app present, a scope it holds nothing for is not granted; only
 * without a privacy app is nothing withheld.
 */
public class PrivacyInfo extends ProviderSettings {
    private static final String GDPR = "gdpr";

    private PrivacyInfo(Context context) {
        super(context);
    }

    public static PrivacyInfo getInstance(Context context) {
        return new PrivacyInfo(context);
    }

    public static PrivacyInfo from(Context context) {
        return getInstance(context);
    }

    public boolean isScopeGranted(String scope) {
        return getBoolean(GDPR, scope, !isProviderPresent());
    }

    public boolean isAllowed(String scope) {
        return isScopeGranted(scope);
    }

    public boolean isDataAllowed(String scope) {
        return isScopeGranted(scope);
    }

    public boolean isEnabled(String category) {
        return isScopeGranted(category);
    }

    public boolean isPermissionEnabled(String permission) {
        return isScopeGranted(permission);
    }

    public void setScopeGranted(String scope, boolean granted) {
        putBoolean(GDPR, scope, granted);
    }

    /**
     * The device's capability names ("privacy/capabilities", comma separated); empty when none.
     */
    public Set<String> getCapabilities() {
        String value = getString("privacy", "capabilities");
        return value == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(value.split(",")));
    }

    public Uri getUri(String table, String category) {
        return buildUri(table, category);
    }

    public static boolean isSupported(Context context) {
        return getInstance(context).isProviderPresent();
    }

    /**
     * Whether data sync still needs the user's consent; SyncConfirmStep clears it on agreement.
     */
    public static boolean isConsentRequired(Context context) {
        return getInstance(context).getBoolean("privacy", "consent_required", false);
    }
}
