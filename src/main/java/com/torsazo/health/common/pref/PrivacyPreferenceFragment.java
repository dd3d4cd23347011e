/*
 * Keeps privacy-controlled preferences enabled or disabled to match per-category switches read
 * from PrivacyInfo. Subclasses map preference keys to categories with addPreferenceToCategory.
 * When the store is supported, onStart registers the shared content observer for each category. It
 * then recomputes the enabled state of every mapped preference, and if the privacy settings entry
 * is present, it either wires that entry to its intent or removes it. onStop unregisters the
 * observer, and a change to any watched category URI leads back to the same recompute.
 */
package com.torsazo.health.common.pref;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import platform.base.core.framework.util.IntentUtils;

import com.torsazo.wear.info.PrivacyInfo;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PrivacyPreferenceFragment extends PreferenceFragment {
    private PrivacyInfo settingsStore;
    private boolean gdprSupported;

    /**
     * Its handler runs on the main looper, so onChange and the preference updates it triggers
     * happen on the UI thread.
     */
    private final ContentObserver gdprObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onGdprChanged(uri);
        }
    };

    private final Map<String, Set<String>> prefsByCategory = new TreeMap<>();

    private void onGdprChanged(Uri uri) {
        // The break means one refresh per change even if several categories share the same URI; a
        // URI that matches no category is ignored.
        for (String category : prefsByCategory.keySet()) {
            Uri settingUri = settingsStore.getUri("gdpr", category);
            if (settingUri.equals(uri)) {
                refreshPreferenceStates();
                break;
            }
        }
    }

    private void refreshPreferenceStates() {
        // A preference is enabled only if every category it belongs to is enabled.
        // Preferences that cannot be found are skipped.
        Map<String, Boolean> prefEnabledExported = new TreeMap<>();
        for (String category : prefsByCategory.keySet()) {
            collectEnabledStates(category, prefEnabledExported);
        }

        for (String pref : prefEnabledExported.keySet()) {
            Preference preference = findPreference(pref);
            if (preference != null) {
                preference.setEnabled(prefEnabledExported.get(pref));
            }
        }
    }

    /**
     * Example: with preference p in categories a (enabled) and b (disabled), visiting a stores
     * true and visiting b stores true & false = false, so p ends up disabled; the order in which
     * categories are visited does not change the result.
     */
    private void collectEnabledStates(String category, Map<String, Boolean> prefEnabledExport) {
        Set<String> preferences = prefsByCategory.get(category);
        if (preferences != null) {
            boolean categorySwitchChecked = settingsStore.isEnabled(category);
            for (String pref : preferences) {
                Boolean pre = prefEnabledExport.get(pref);
                if (pre == null) {
                    // First time we see this preference, propagate
                    // directly.
                    prefEnabledExport.put(pref, categorySwitchChecked);
                } else {
                    prefEnabledExport.put(pref, pre & categorySwitchChecked);
                }
            }
        }
    }

    /**
     * Duplicate keys collapse in the TreeSet; a category must be added before onStart for the
     * observer to be registered for it.
     */
    protected void addPreferenceToCategory(String category, String preference) {
        Set<String> preferences = prefsByCategory.get(category);
        if (preferences == null) {
            preferences = new TreeSet<>();
            prefsByCategory.put(category, preferences);
        }
        preferences.add(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        // The store is fetched here because onStart and the observer both read it.
        settingsStore = PrivacyInfo.getInstance(context);
        gdprSupported = PrivacyInfo.isSupported(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gdprSupported) {
            for (String category : prefsByCategory.keySet()) {
                settingsStore.registerObserver("gdpr", category, gdprObserver);
            }
        }

        // The refresh runs even when the store is unsupported, reading each category's state once
        // without watching for changes.
        refreshPreferenceStates();

        Preference privacyPreference = findPreference("privacy_settings");
        if (privacyPreference != null) {
            Intent intent = new Intent("com.torsazo.wear.action.PRIVACY_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity resolves the intent, the entry is removed rather than left with
            // nothing to open.
            if (IntentUtils.canResolve(getActivity(), intent)) {
                privacyPreference.setIntent(intent);
            } else {
                getPreferenceScreen().removePreference(privacyPreference);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gdprSupported) {
            settingsStore.unregisterObserver(gdprObserver);
        }
    }
}
