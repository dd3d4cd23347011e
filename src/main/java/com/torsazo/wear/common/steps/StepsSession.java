package com.torsazo.wear.common.steps;

/**
 * Runs its steps one after another, each once the one before has finished, whatever its result;
 * finishes Success after the last.
 */
public class StepsSession extends PageStep {
    private final PageStep[] steps;
    private int next;

    public StepsSession(PageStep... steps) {
        this.steps = steps;
    }

    @Override
    protected void onStart() {
        next = 0;
        startNext();
    }

    private void startNext() {
        if (next < steps.length) {
            steps[next++].start((step, result) -> startNext());
        } else {
            finish(PageStepResult.Success);
        }
    }

    @Override
    public String getName() {
        return "StepsSession";
    }
}
