package com.torsazo.health.common.ui.steps;

import android.content.Context;

import com.torsazo.wear.common.steps.PageStep;

public class CompanionVersionStep extends PageStep {
    final Context context;

    public CompanionVersionStep(Context context) {
        this.context = context;
    }

    @Override
    protected void onStart() {
        // This step finishes as Skipped as soon as it starts, so it never shows a page of its own.
        finish(PageStepResult.Skipped);
    }

    @Override
    public String getName() {
        return "CompanionVersion";
    }
}
