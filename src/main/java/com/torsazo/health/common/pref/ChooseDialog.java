/*
 * Shows a dialog fragment with a title, an optional message, an ok button and an optional cancel
 * button, and reports the choice to a ChooseDialogListener or a click listener. Callers set the
 * title, callback and negative listener before showing it. onCreate reads the screen height,
 * onViewCreated uses that height for padding and binds the buttons, and onResume moves focus to
 * the scroll view. Each click handler clears the listener it uses, so a repeated click does not
 * report again.
 */
package com.torsazo.health.common.pref;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import platform.base.ui.widget.resources.DialogIds;
import platform.base.ui.widget.resources.DialogLayout;
import platform.base.ui.widget.resources.DialogStyle;

public class ChooseDialog extends DialogFragment {

    private CharSequence title;
    private CharSequence message;


    private boolean cancelOnPositive = false;

    private View.OnClickListener negativeListener;
    private DialogInterface.OnDismissListener dismissListener;
    private ChooseDialogListener callback;
    private boolean defaultStyle = true;

    private int screenHeight;

    private ScrollView scrollView;

    private void applyPadding(ViewGroup viewGroup) {
        // Inset by (1 - 1/sqrt(2)) / 2 of the screen height on each side.
        int padding = (int) (screenHeight * 0.146447f + 0.5f);
        viewGroup.setPadding(padding, padding, padding, padding);
    }

    /**
     * Passes the ok button to the callback once and then clears the callback; a further click with
     * no callback only hides the button.
     */
    private void onPositiveClicked(Button button, View v) {
        negativeListener = null;
        dismiss();
        if (callback != null) {
            callback.onConfirmed(button);
            if (cancelOnPositive) {
                callback.onCancelled();
            }
            callback = null;
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void onNegativeClicked(View v) {
        // The dialog is dismissed before the listener runs, and the listener is cleared after its
        // single call.
        dismiss();
        if (negativeListener != null) {
            negativeListener.onClick(v);
            this.negativeListener = null;
        }
    }

    public ChooseDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ChooseDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    public ChooseDialog setCallback(ChooseDialogListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Shows the dialog without a fragment tag.
     */
    public void show(FragmentManager manager) {
        show(manager, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!defaultStyle) {
            setStyle(DialogFragment.STYLE_NO_FRAME, DialogStyle.dialog);
        }
        // Read here so the height is set before onViewCreated pads the panel; it comes from the
        // system display metrics, not the activity.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(DialogLayout.chooseDialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (negativeListener != null) {
            // A dismissal by back or an outside touch reaches a negative listener that is still
            // set; a positive click drops it first. Both listeners get null instead of a view or
            // dialog.
            negativeListener.onClick(null);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // scrollView is assigned in onViewCreated, which runs before onResume.
        scrollView.requestFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button okButton = (Button) view.findViewById(DialogIds.positiveButton);
        Button cancelButton = (Button) view.findViewById(DialogIds.negativeButton);
        TextView titleText = (TextView) view.findViewById(DialogIds.title);
        TextView messageText = (TextView) view.findViewById(DialogIds.message);

        scrollView = (ScrollView) view.findViewById(DialogIds.scrollView);

        final ViewGroup panel = (ViewGroup) view.findViewById(DialogIds.panel);
        applyPadding(panel);


        // An empty or null message hides its text view; an empty title leaves the layout's own
        // title text in place.
        if (TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
        }

        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }

        okButton.setOnClickListener(v -> onPositiveClicked(okButton, v));

        // The cancel button shows only when a negative listener was set before the view was
        // created.
        if (negativeListener == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(v -> onNegativeClicked(v));
        }
    }

    /**
     * Both methods run after dismiss has been called, and only from an ok click when a callback is
     * set.
     */
    public interface ChooseDialogListener {

        /**
         * Called if the user confirms the action.
         */
        void onConfirmed(View view);

        /**
         * Called after {@link #onConfirmed(View)} if the dialog cancels on confirmation.
         */
        void onCancelled();
    }
}
