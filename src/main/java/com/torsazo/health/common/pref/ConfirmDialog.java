/*
 * Shows a confirmation dialog with a title, a message, optional HTML text, image buttons with
 * optional custom icons and an optional check box, and reports the result to a
 * ConfirmDialogListener. The title and callback are set before show. onCreate reads the screen
 * height. onViewCreated pads the panel, fills the texts, binds the buttons and sets the check box
 * visibility, and onResume focuses the scroll view. A positive click reports onConfirmed, and also
 * onCancelled when the shown check box is ticked.
 */
package com.torsazo.health.common.pref;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import platform.base.ui.widget.resources.DialogIds;
import platform.base.ui.widget.resources.DialogLayout;
import platform.base.ui.widget.resources.DialogStyle;

public class ConfirmDialog extends DialogFragment {

    private CharSequence title;

    /**
     * A value of 0 keeps the icon from the layout; any other value is an image resource set in
     * onViewCreated.
     */
    private int positiveIconRes;
    private int negativeIconRes;

    private CharSequence message;
    private CharSequence htmlBody;

    /**
     * Controls both whether the check box is shown and whether its state is read on a positive
     * click.
     */
    private boolean showCheckBox = false;

    private View.OnClickListener negativeListener;
    private DialogInterface.OnDismissListener dismissListener;
    private ConfirmDialogListener callback;
    private CheckBox checkBox;
    private boolean defaultStyle = true;

    private int screenHeight;

    private ScrollView scrollView;

    private void applyPadding(ViewGroup viewGroup) {
        // Inset by (1 - 1/sqrt(2)) / 2 of the screen height on each side.
        int padding = (int) (screenHeight * 0.146447f + 0.5f);
        viewGroup.setPadding(padding, padding, padding, padding);
    }

    /**
     * The callback receives the ok button and is cleared after use, so it runs at most once;
     * without a callback the click just hides the button.
     */
    private void onPositiveClicked(ImageButton button, View v) {
        negativeListener = null;
        dismiss();
        if (callback != null) {
            callback.onConfirmed(button);
            // Because of short-circuiting, isChecked is consulted only when the check box is meant
            // to be shown.
            if (showCheckBox && checkBox.isChecked()) {
                callback.onCancelled();
            }
            callback = null;
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void onNegativeClicked(View v) {
        dismiss();
        if (negativeListener != null) {
            negativeListener.onClick(v);
            this.negativeListener = null;
        }
    }

    private void updateCheckBoxVisibility() {
        checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    }

    public ConfirmDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setCallback(ConfirmDialogListener callback) {
        this.callback = callback;
        return this;
    }

    public void show(FragmentManager manager) {
        show(manager, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!defaultStyle) {
            setStyle(DialogFragment.STYLE_NO_FRAME, DialogStyle.dialog);
        }
        // Set before onViewCreated, which needs it for the padding; it is the system display
        // height in pixels.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(DialogLayout.confirmDialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (negativeListener != null) {
            // A dismissal by back or an outside touch reaches a negative listener still set; a
            // positive click drops it first. Both listeners get null.
            negativeListener.onClick(null);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollView.requestFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageButton okButton = (ImageButton) view.findViewById(DialogIds.positiveButton);
        ImageButton cancelButton = (ImageButton) view.findViewById(DialogIds.negativeButton);
        TextView titleText = (TextView) view.findViewById(DialogIds.title);
        TextView messageText = (TextView) view.findViewById(DialogIds.message);

        scrollView = (ScrollView) view.findViewById(DialogIds.scrollView);

        checkBox = (CheckBox) view.findViewById(DialogIds.checkBox);

        final ViewGroup panel = (ViewGroup) view.findViewById(DialogIds.panel);
        applyPadding(panel);

        // Unlike the title, the message is applied with no emptiness check, and the text view
        // stays visible either way.
        messageText.setText(message);

        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }

        if (!TextUtils.isEmpty(htmlBody)) {
            titleText.setText(Html.fromHtml(htmlBody.toString()));
        }

        okButton.setOnClickListener(v -> onPositiveClicked(okButton, v));

        // Without a negative listener set before the view exists, the cancel button is hidden.
        if (negativeListener == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(v -> onNegativeClicked(v));
        }

        if (positiveIconRes != 0) {
            okButton.setImageResource(positiveIconRes);
        }

        if (negativeIconRes != 0) {
            cancelButton.setImageResource(negativeIconRes);
        }

        // Runs last, after checkBox has been looked up from the inflated view.
        updateCheckBoxVisibility();
    }

    /**
     * Both methods run after dismiss has been called, and only for an ok click with a callback
     * set.
     */
    public interface ConfirmDialogListener {

        /**
         * Called if the user confirms the action.
         */
        void onConfirmed(View view);

        /**
         * Called after {@link #onConfirmed(View)} if the check box is shown and checked.
         */
        void onCancelled();
    }
}
