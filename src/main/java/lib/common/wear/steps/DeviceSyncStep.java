package lib.common.wear.steps;

import android.app.Activity;

import com.torsazo.wear.common.steps.PageStep;

/**
 * Sync for watches that sync by themselves (DeviceInfo.isDeviceSyncSupported). That sync is run
 * by the companion app, not by this one, so the step has no page and finishes Skipped at once;
 * forced and skip-optional are the companion's options.
 */
public class DeviceSyncStep extends PageStep {
    public DeviceSyncStep(Activity activity) {
    }

    public DeviceSyncStep setForced(boolean forced) {
        return this;
    }

    public DeviceSyncStep setSkipOptional(boolean skipOptional) {
        return this;
    }

    @Override
    protected void onStart() {
        finish(PageStepResult.Skipped);
    }

    @Override
    public String getName() {
        return "DeviceSync";
    }
}
