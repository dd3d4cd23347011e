/*
 * Shows a confirm dialog from a fixed layout with a title, message, icon and up to three buttons,
 * and routes clicks to per-button listeners. The constructor finds every view and attaches one
 * shared click handler to the two image buttons and three text buttons. setButtonListener stores a
 * listener by DialogInterface button constant and recomputes which buttons, divider and container
 * are visible. Every click ends in dismiss, whether or not a listener was set for that button.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.DialogIds;
import app.res.DialogLayout;

public class ConfirmDialog extends Dialog {
    protected TextView titleView;
    protected TextView messageView;
    protected ImageView iconView;

    protected ImageButton positiveButton;
    protected ImageButton negativeButton;
    protected View buttonDivider;

    protected View positiveButtonContainer;
    protected View negativeButtonContainer;
    protected TextView positiveButtonText;
    protected TextView negativeButtonText;
    protected TextView neutralButtonText;

    protected OnClickListener positiveListener;
    protected OnClickListener negativeListener;
    protected OnClickListener neutralListener;

    public ConfirmDialog(Context context) {
        this(context, 0);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        // The layout must be set before the findViewById lookups below, or they would find
        // nothing.
        setContentView(DialogLayout.confirmDialog);

        titleView = findViewById(android.R.id.title);
        messageView = findViewById(android.R.id.message);
        iconView = findViewById(android.R.id.icon);

        positiveButton = findViewById(android.R.id.button1);
        negativeButton = findViewById(android.R.id.button2);
        buttonDivider = findViewById(DialogIds.buttonDivider);

        positiveButtonContainer = findViewById(DialogIds.positiveButtonContainer);
        negativeButtonContainer = findViewById(DialogIds.negativeButtonContainer);
        positiveButtonText = findViewById(DialogIds.positiveButtonText);
        negativeButtonText = findViewById(DialogIds.negativeButtonText);
        neutralButtonText = findViewById(DialogIds.neutralButtonText);

        positiveButton.setOnClickListener(buttonClickListener);
        negativeButton.setOnClickListener(buttonClickListener);
        positiveButtonText.setOnClickListener(buttonClickListener);
        negativeButtonText.setOnClickListener(buttonClickListener);
        neutralButtonText.setOnClickListener(buttonClickListener);
    }

    /**
     * Instance field initializers run after the Dialog super constructor and before the rest of
     * the constructor body, so this is non-null when the buttons are wired up.
     */
    private final View.OnClickListener buttonClickListener = (v) -> onButtonClicked(v);

    private void onButtonClicked(View v) {
        // The image button and the text view for a side both map to the same listener and button
        // constant. A click on a side with no listener falls through to dismiss.
        if ((v == positiveButton || v == positiveButtonText) && positiveListener != null) {
            positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else if ((v == negativeButton || v == negativeButtonText) && negativeListener != null) {
            negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else if (v == neutralButtonText && neutralListener != null) {
              neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        }
        dismiss();
    }

    public void setButtonListener(int whichButton, OnClickListener listener) {
        switch(whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                this.positiveListener = listener;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.negativeListener = listener;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                this.neutralListener = listener;
                break;
            // An unknown constant returns before the visibility update, leaving every view as it
            // was.
            default:
                return;
        }

        // INVISIBLE keeps the divider's space while GONE removes it, so it occupies space only
        // when both sides have listeners. Example: with only a positive listener, the divider and
        // negative button are GONE, and the positive button and container are VISIBLE.
        buttonDivider.setVisibility(positiveListener != null && negativeListener != null
                ? View.INVISIBLE :  View.GONE);
        positiveButton.setVisibility(positiveListener != null ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(negativeListener != null ? View.VISIBLE : View.GONE);

        // A neutral listener does not affect any of these visibilities. Setting only a neutral
        // listener therefore leaves the container GONE.
        positiveButtonContainer.setVisibility(positiveListener != null || negativeListener != null
                ? View.VISIBLE : View.GONE);
    }

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        setButtonListener(DialogInterface.BUTTON_NEGATIVE, listener);
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        setButtonListener(DialogInterface.BUTTON_POSITIVE, listener);
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
        // Only null hides the message; an empty string keeps it visible.
        messageView.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }
}
