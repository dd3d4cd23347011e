package lib.shared.wear.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.torsazo.wear.common.steps.PageStep;
import com.torsazo.wear.info.PrivacyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A step asking consent to privacy scopes (such as "data_hrm"), not Android permissions. With
 * every scope granted it finishes Success at once; otherwise it shows the descriptions and grants
 * the missing scopes when the user agrees (Success), or finishes Failed on a refusal.
 */
public class PermissionRequestBuilder extends PageStep {
    private final Activity activity;
    private String[] scopes = new String[0];
    private String[] descriptions = new String[0];

    public PermissionRequestBuilder(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequestBuilder setPermissions(String... scopes) {
        this.scopes = scopes;
        return this;
    }

    public PermissionRequestBuilder setDescriptions(String... descriptions) {
        this.descriptions = descriptions;
        return this;
    }

    public PermissionRequestBuilder setRationale(String... descriptions) {
        return setDescriptions(descriptions);
    }

    @Override
    protected void onStart() {
        PrivacyInfo privacyInfo = PrivacyInfo.getInstance(activity);
        List<String> missing = new ArrayList<>();
        for (String scope : scopes) {
            if (!privacyInfo.isScopeGranted(scope)) {
                missing.add(scope);
            }
        }
        if (missing.isEmpty()) {
            finish(PageStepResult.Success);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(TextUtils.join("\n", descriptions))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (String scope : missing) {
                        privacyInfo.setScopeGranted(scope, true);
                    }
                    finish(PageStepResult.Success);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish(PageStepResult.Failed))
                .setOnCancelListener(dialog -> finish(PageStepResult.Failed))
                .show();
    }

    @Override
    public String getName() {
        return "PermissionRequest";
    }
}
