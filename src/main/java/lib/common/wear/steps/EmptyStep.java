package lib.common.wear.steps;

import com.torsazo.wear.common.steps.PageStep;

/**
 * A step with nothing to do: finishes Skipped as soon as it starts.
 */
public class EmptyStep extends PageStep {
    @Override
    protected void onStart() {
        finish(PageStepResult.Skipped);
    }

    @Override
    public String getName() {
        return "Empty";
    }
}
