/*
 * A themed dialog for picking an integer from a range, optionally shown with text labels, that
 * reports the choice through a listener. The Builder collects the range, preset value, labels,
 * title and listener and passes them to the private constructor, which inflates the layout and
 * configures the picker view. Tapping the confirm image goes through the dialog click handler as a
 * positive button, which reports the picker's current value. Rotary scrolls move the picker
 * directly.
 */
package com.torsazo.health.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.wearable.input.RotaryEncoder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lib.common.health.ui.res.DialogIds;
import lib.common.health.ui.res.DialogLayout;
import lib.common.health.ui.res.StyleIds;

public class NumberPickerDialog extends Dialog implements
        DialogInterface.OnClickListener, View.OnClickListener {

    public interface ValueListener {
        void onValueSelected(NumberPickerDialog dialog, int value);
    }

    /**
     * Called for any button code other than BUTTON_POSITIVE that reaches the dialog click handler.
     */
    public interface CancelListener {
        void onCancel(NumberPickerDialog dialog);
    }

    private NumberPickerView pickerView;
    private TextView titleView;
    /**
     * Looked up only when a message is given, so it stays null otherwise.
     */
    private TextView messageView;
    private ImageView confirmButton;
    private ValueListener listener;
    private CancelListener cancelListener;

    @Override
    public void onClick(View v) {
        // Forwarding as BUTTON_POSITIVE makes the confirm image and a positive dialog button share
        // one path.
        if (v == confirmButton) {
            NumberPickerDialog.this.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Non-scroll events, and scrolls from other sources, get the default handling.
        if (event.getAction() != MotionEvent.ACTION_SCROLL || !RotaryEncoder.isFromRotaryEncoder(event)) {
            return super.onGenericMotionEvent(event);
        }

        // Rounding to whole pixels makes any delta from -0.5 up to just under 0.5 scroll nothing.
        float delta = RotaryEncoder.getRotaryAxisValue(event)
                * RotaryEncoder.getScaledScrollFactor(getContext());

        pickerView.scrollBy(0, Math.round(delta));
        return true;
    }

    /**
     * Also writes the custom title view, so titleView must be found first; the constructor calls
     * this only after that lookup.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    /**
     * Starts with the dialog theme, a range of 0 to 0, and Integer.MIN_VALUE as the marker for no
     * preset value, so that exact value cannot be preset.
     */
    public static class Builder {
        private Context context;
        private int theme;
        private CharSequence title;
        private int minValue;
        private int maxValue;
        private int value;
        String[] displayedValues;
        private ValueListener valueListener;
        private CancelListener cancelListener;
        private String message = null;

        public Builder(Context context) {
            this.context = context;
            theme = StyleIds.dialog_theme;
            minValue = 0;
            maxValue = 0;
            value = Integer.MIN_VALUE;
        }

        public NumberPickerDialog build() {
            return new NumberPickerDialog(context, theme, title, valueListener,
                    cancelListener, minValue, maxValue, value, displayedValues, message);
        }

        public Builder setValue(int value) {
            this.value = value;
            return this;
        }

        public Builder setDisplayedValues(String[] displayedValues) {
            this.displayedValues = displayedValues;
            return this;
        }

        public Builder setMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder setMinValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setValueListener(ValueListener valueListener) {
            this.valueListener = valueListener;
            return this;
        }
    }


    private NumberPickerDialog(Context context, int themeResId, CharSequence title,
                               ValueListener valueListener, CancelListener cancelListener,
                               int minValue, int maxValue,int value, String[] displayedValues, String message) {
        super(context, themeResId);

        // Set content
        setContentView(DialogLayout.number_picker);

        titleView = (TextView)findViewById(DialogIds.title);
        pickerView = (NumberPickerView)findViewById(DialogIds.picker);

        pickerView.setDisplayedValues(displayedValues);
        pickerView.setMinValue(minValue);
        pickerView.setMaxValue(maxValue);

        if(value != Integer.MIN_VALUE) {
            pickerView.setValue(value);
        }

        this.listener = valueListener;
        this.cancelListener = cancelListener;

        // A null or empty title leaves both the dialog title and the title view unset.
        if(!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        confirmButton = (ImageView)findViewById(DialogIds.confirm);
        confirmButton.setOnClickListener(this);

        // The message view is made visible only for a non-empty message; otherwise it keeps the
        // visibility set in its layout.
        if(!TextUtils.isEmpty(message)) {
            messageView = (TextView) findViewById(DialogIds.message);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE){
            if (listener != null) {
                // The value is read at click time, so it includes any touch or rotary scrolling.
                listener.onValueSelected(NumberPickerDialog.this, pickerView.getValue());
            }
        } else if (cancelListener != null) {
            cancelListener.onCancel(NumberPickerDialog.this);
        }
    }
}
