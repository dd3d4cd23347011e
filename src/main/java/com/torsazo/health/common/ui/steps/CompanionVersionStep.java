/*
 * A setup page step that finishes as Skipped the moment it starts, so it never shows a page. Its
 * nested receiver turns a result code into a short success or failure toast, shown with the step's
 * context.
 */
package com.torsazo.health.common.ui.steps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.torsazo.wear.common.steps.PageStep;

import lib.common.health.ui.res.StringIds;

public class CompanionVersionStep extends PageStep {
    final Context context;

    public CompanionVersionStep(Context context) {
        this.context = context;
    }

    @Override
    protected void onStart() {
        finish(PageStepResult.Skipped);
    }

    @Override
    public String getName() {
        return "CompanionVersion";
    }

    static class ResultToastReceiver extends ResultReceiver {
        CompanionVersionStep step;

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only code 0 counts as success. The step field must be assigned before any result
            // arrives, because both branches read its context.
            if(resultCode == 0){
                Toast.makeText(step.context, StringIds.result_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(step.context, StringIds.result_failed, Toast.LENGTH_SHORT).show();
            }
        }

        protected ResultToastReceiver() {
            super((Handler) null);
        }
    }
}
