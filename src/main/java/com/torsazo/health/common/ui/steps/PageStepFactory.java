/*
 * Builds the setup flow for an activity. Unless the device mode skips setup entirely, it returns a
 * session holding a sync step, the companion version step and a final page, in that order. The
 * sync step depends on the network_sync flag and on the device: a forced device sync step, a
 * forced consent confirmation step, or an empty step. Whichever step is chosen gets a listener
 * that shows a long toast when the step ends as Failed.
 */
package com.torsazo.health.common.ui.steps;

import android.app.Activity;
import android.widget.Toast;

import lib.common.health.ui.res.StringIds;
import lib.shared.wear.device.config.FeatureFlags;
import lib.common.wear.steps.DeviceSyncStep;
import lib.common.wear.steps.EmptyStep;
import lib.common.wear.steps.FinalPageStep;
import lib.common.wear.steps.SyncConfirmStep;
import lib.common.wear.steps.SyncSummary;

import com.torsazo.wear.common.steps.PageStep;
import com.torsazo.wear.common.steps.StepsSession;
import com.torsazo.wear.info.DeviceInfo;
import com.torsazo.wear.info.PrivacyInfo;
import com.torsazo.wear.util.DeviceModeUtils;

import lib.shared.base.core.util.AppInfo2;

public class PageStepFactory {
    public static PageStep createStep(Activity activity) {
        // An empty step here replaces the whole session, final page included.
        if (DeviceModeUtils.shouldSkipSetup(activity)) {
            return new EmptyStep();
        }

        return new StepsSession(createDefaultStep(activity),
                new CompanionVersionStep(activity), new FinalPageStep(activity));
    }

    public static PageStep createDefaultStep(Activity activity) {
        return buildStep(activity, false);
    }

    /**
     * skipOptionalOperation reaches only the device sync step; the consent step always gets false.
     */
    public static PageStep buildStep(final Activity activity, boolean skipOptionalOperation) {
        PageStep result;
        if(!FeatureFlags.isEnabled("network_sync")) {
            result = new EmptyStep();
        }else if (DeviceInfo.isDeviceSyncSupported(activity)) {
            result = new DeviceSyncStep(activity)
                    .setForced(true)
                    .setSkipOptional(skipOptionalOperation);
        } else if (PrivacyInfo.isConsentRequired(activity)) {
            // The sync summary and the app name fill both placeholders in all four texts, and the
            // first and second messages use the same resource.
            String uploadedMonitorList = SyncSummary.describe(activity);
            String wearApp = AppInfo2.getAppName(activity);
            result = new SyncConfirmStep(activity)
                    .setTitle(activity.getString(StringIds.sync_title,
                            wearApp, uploadedMonitorList))
                    .setMessage(activity.getString(StringIds.sync_message,
                            wearApp, uploadedMonitorList))
                    .setSecondTitle(activity.getString(StringIds.sync_second_title,
                            wearApp, uploadedMonitorList))
                    .setSecondMessage(activity.getString(StringIds.sync_message,
                            wearApp, uploadedMonitorList))
                    .setForced(true)
                    .setSkipOptional(false);
        } else {
            result = new EmptyStep();
        }

        // The listener is attached to whichever step was chosen, an empty step included.
        return result
                .setOnFinishListener((step, stepResult) -> {
                    if (stepResult == PageStep.PageStepResult.Failed) {
                        Toast.makeText(activity,
                                activity.getString(StringIds.sync_failed),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
