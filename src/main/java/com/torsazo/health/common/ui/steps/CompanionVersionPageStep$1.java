package com.torsazo.health.common.ui.steps;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import lib.common.health.ui.res.StringIds;

class CompanionVersionPageStep$1 extends ResultReceiver
{
	/**
	 * This must be assigned before any result arrives, because onReceiveResult reads step.context.
	 */
	CompanionVersionStep step;

	@Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    	super.onReceiveResult(resultCode, resultData);
    	// A result code of 0 shows the success toast. Any other code, including negatives, shows
    	// the failure toast.
    	if(resultCode == 0){
            Toast.makeText(step.context, StringIds.result_success, Toast.LENGTH_SHORT).show();
        } else {
        	Toast.makeText(step.context, StringIds.result_failed, Toast.LENGTH_SHORT).show();
        }
    }

    protected CompanionVersionPageStep$1() {
        super((Handler) null);
    }
}
