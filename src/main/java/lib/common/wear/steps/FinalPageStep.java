package lib.common.wear.steps;

import android.app.Activity;

import com.torsazo.wear.common.steps.PageStep;

/**
 * The end of the first-run flow. The activity that ran the flow is the page shown after it, so
 * this step finishes Success at once.
 */
public class FinalPageStep extends PageStep {
    public FinalPageStep(Activity activity) {
    }

    @Override
    protected void onStart() {
        finish(PageStepResult.Success);
    }

    @Override
    public String getName() {
        return "FinalPage";
    }
}
