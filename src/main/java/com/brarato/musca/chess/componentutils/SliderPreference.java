/*
 * Integer preference edited with a seek bar in a custom themed dialog. The constructor reads the
 * message, unit, default and max straight from android-namespace XML attributes and loads the
 * stored int. onCreateDialogView builds the message, a live value label and the bar, and
 * showDialog wraps them with Apply and Cancel buttons whose lambdas replace the base click
 * handling. Apply stores the raw bar position, while the label shows that position plus
 * progressOffset.
 */
package com.brarato.musca.chess.componentutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import app.resources2.StringIds;
import app.resources2.StyleIds;
import app.util.AppUtils;

public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private AppCompatTextView messageView, valueView;
    private AppCompatSeekBar seekBar;
    /**
     * value is the raw bar position in 0..maxValue; progressOffset is added only for display, so
     * position 0 reads as 1.
     */
    private int defaultValue, maxValue, value, progressOffset;
    private AlertDialog.Builder dialogBuilder;
    private Dialog dialog;
    private Context context;
    private String unit;
    private String dialogMessage;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // A resource reference is resolved through the context; otherwise the literal attribute
        // text, possibly null, is used. The text attribute is read the same way and holds the unit
        // label.
        int dialogId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogId == 0) {
            dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = this.context.getString(dialogId);
        }
        int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (textId == 0) {
            unit = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        } else {
            unit = this.context.getString(textId);
        }
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        // Without a max attribute the bar runs 0..100, which displays as 1..101.
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        progressOffset = 1;
        value = shouldPersist() ? getPersistedInt(defaultValue) : defaultValue;
    }

    /**
     * The selection becomes the value, and is stored only when persistence is on. The change
     * listener runs after storing and its result is ignored, so it cannot veto. The dialog
     * reference is cleared even if dismissing throws.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        try {
            value = seekBar.getProgress();
            if (shouldPersist()) {
                persistInt(value);
            }
            callChangeListener(value);
            dialog.dismiss();
        } catch (Exception e) {
        } finally {
            this.dialog = null;
        }
    }

    /**
     * Cancel leaves value and storage untouched.
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        } finally {
            this.dialog = null;
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    /*
     * Does nothing: the dialog buttons are handled by the listeners set in showDialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, unlike the dp-converted ones below.
        layout.setPadding(6, 6, 6, 20);
        ContextThemeWrapper materialDialogTheme =
                new ContextThemeWrapper(context, StyleIds.sliderContentTheme);
        messageView = new AppCompatTextView(materialDialogTheme);
        int bottomPadding = (int) AppUtils.dpToPx(getContext().getResources(), 15);
        int sidePadding = (int) AppUtils.dpToPx(getContext().getResources(), 5);
        messageView.setPadding(sidePadding, bottomPadding / 4, sidePadding, bottomPadding);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        layout.addView(messageView);
        valueView = new AppCompatTextView(materialDialogTheme);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueView.setPadding(0, 0, 0, 0);
        layout.addView(valueView, params);
        seekBar = new AppCompatSeekBar(materialDialogTheme);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (shouldPersist()) {
            // Reloaded every time the view is built, so the bar reflects any value stored since
            // construction.
            value = getPersistedInt(defaultValue);
        }
        seekBar.setMax(maxValue);
        // When value differs from the bar's position, setProgress calls onProgressChanged, which
        // writes valueView, so the label must be added first.
        seekBar.setProgress(value);
        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Position 4 with unit "min" shows "5 min"; with no unit it shows "5".
        String t = String.valueOf(value + progressOffset);
        valueView.setText(unit == null ? t : t.concat(" " + unit));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // When restoring without persistence the value becomes 0; otherwise the default object
        // supplied by the framework is unboxed as an Integer.
        if (restore) {
            value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            value = (Integer) defaultValue;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public void showDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        // The buttons call the private handlers instead of onClick, so the base class never sees a
        // button press.
        dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.boardThemeDialogStyle))
            .setPositiveButton(context.getResources().getString(StringIds.action_apply), (dialog, which) -> onPositiveClick(dialog, which))
            .setNegativeButton(context.getResources().getString(StringIds.action_cancel), (dialog, which) -> onNegativeClick(dialog, which));
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }
        onPrepareDialogBuilder(dialogBuilder);
        // Create the dialog
        final AlertDialog dialog = dialogBuilder.create();
        this.dialog = dialog;
        if (contentView != null) {
            dialog.setView(contentView, 0, 0, 0, 0);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (savedInstanceState != null) {
            dialog.onRestoreInstanceState(savedInstanceState);
        }
        // Any dismissal, Back included, clears the dialog reference through onDismiss; only Apply
        // changes the value.
        dialog.setOnDismissListener(this);
        dialog.show();
    }
}
