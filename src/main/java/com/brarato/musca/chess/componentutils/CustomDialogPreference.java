/*
 * Base for list-choice preferences that show their options as a picture list in a custom dialog
 * instead of the stock list dialog. Subclasses fill entries, entryValues and either bitmaps or
 * drawables in initEntries, which both constructors call right after the platform setup.
 * showDialog builds the themed dialog itself, onCreateDialogView makes a tap on a row commit that
 * row and close, and onDialogClosed turns the chosen index into a value through setValue, which
 * stores it and refreshes the summary. The selected value string, not the index, is what gets
 * stored and restored.
 */
package com.brarato.musca.chess.componentutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.vallanor.BoardStyleAdapter;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds;
import app.resources2.StyleIds;

public abstract class CustomDialogPreference extends DialogPreference {

    /**
     * Row tapped while the dialog is open; showDialog resets it to -1, and onDialogClosed commits
     * only a non-negative index.
     */
    private int mSelectedIndex;
    private AlertDialog.Builder mBuilder;
    private Dialog mDialog;
    protected CharSequence[] entries;
    protected CharSequence[] entryValues;
    protected Bitmap[] bitmaps;
    protected Drawable[] drawables;
    /**
     * Summary kept as a format pattern that getSummary fills with the current entry label; null
     * means the platform summary is shown unchanged.
     */
    private String mSummary;
    /**
     * False until the first setValue call, which persists the value even when it equals the one
     * loaded in initEntries.
     */
    private boolean mValueSet;
    protected String value;

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initEntries runs before any subclass field initializers, so implementations can rely
        // only on fields declared here.
        initEntries(context, attrs);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries(context, attrs);
    }

    private int getSelectedIndex() {
        return indexOfValue(value);
    }

    public int indexOfValue(String value) {
        if (value != null && entryValues != null) {
            // Scans from the end, so with duplicate values the last match wins: values
            // {"a","b","b"} and "b" give 2. A null value, no entryValues or no match give -1.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getCurrentEntry();

        if (mSummary == null) {
            return super.getSummary();
        } else {
            // With pattern "Board: %s" and entry "A" this gives "Board: A"; a value matching no
            // entry formats with an empty string.
            return String.format(mSummary, entry == null ? "" : entry);
        }
    }

    public Drawable[] getDrawables() {
        return drawables;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence getCurrentEntry() {
        int index = getSelectedIndex();
        // Label lookup reuses the value's index, so entries and entryValues must share order and
        // length.
        return index >= 0 && entries != null ? entries[index] : null;
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }

    public String getValue() {
        return value;
    }

    public abstract void initEntries(Context context, AttributeSet attrs);

    public void setValue(String value) {
        // Always persist/notify the first time.
        final boolean changed = !TextUtils.equals(this.value, value);
        if (changed || !mValueSet) {
            this.value = value;
            mValueSet = true;
            persistString(value);
            // Listeners are notified only on a real change, even on the first call that persists.
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        View contentView = View.inflate(getContext(), LayoutIds.board_style_grid, null);
        ((TextView)contentView.findViewById(IdIds.header_title)).setText(getDialogTitle());

        ListView listView = contentView.findViewById(IdIds.VallaNorGrid);
        // The adapter and the list both get this index so the current choice shows as checked; -1
        // when the value matches no entry.
        int selectedValueIndex = indexOfValue(getValue());

        ListAdapter adapter = new BoardStyleAdapter(getContext(), getEntries(), getDrawables(), getBitmaps(), selectedValueIndex);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selectedValueIndex, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemClicked, int position, long id) {
                // A tap stands in for the removed OK button: it records the row and marks the
                // positive button as pressed, so the dismiss that follows makes DialogPreference
                // report a positive result to onDialogClosed.
                mSelectedIndex = position;
                onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                mDialog.dismiss();
            }
        });
        return contentView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Back, Cancel or an outside tap leave mSelectedIndex at -1 or the result negative, so
        // nothing is stored; the change listener can still veto a chosen value.
        if (positiveResult && mSelectedIndex >= 0 && entryValues != null) {
            String value = entryValues[mSelectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default arrives as a string, matching the string values kept here.
        return a.getString(index);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Remove default title view
        // Remove default positive button "OK" as well
        // Set the dialog title with our custom view to pick-up not only the title but also disposition
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "CustomDialogPreference requires an entries array and an entryValues array.");
        }
        // Cleared after the base builder setup so the layout's own header and the row taps take
        // the place of the title and OK button.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state made by onSaveInstanceState below is unpacked; any other state goes
        // straight to the base class.
        if (state != null && state.getClass().equals(SavedState.class)) {
            // Restore the instance state
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValue(myState.value);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored string wins and the value set in initEntries is only the
        // fallback; otherwise the XML default from onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // Caches the text as the pattern for getSummary; passing null drops the pattern so the
        // base summary is used again.
        if (summary == null && mSummary != null) {
            mSummary = null;
        } else if (summary != null && !summary.equals(mSummary)) {
            mSummary = summary.toString();
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        final Context context = getContext();
        // No item is tapped yet, so a Back or outside tap commits nothing.
        mSelectedIndex = -1;

        // Builds a themed AlertDialog in place of the platform's, passing this as the button
        // listener so clicks still reach DialogPreference.onClick.
        mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.boardThemeDialogStyle))
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(context.getResources().getString(StringIds.action_cancel), this);
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
        } else {
            mBuilder.setMessage(getDialogMessage());
        }

        onPrepareDialogBuilder(mBuilder);
        // Create the dialog
        final AlertDialog dialog = mBuilder.create();
        mDialog = dialog;
        if (contentView != null) {
            dialog.setView(contentView, 0, 0, 0, 0);
        }
        // No window title; the layout's header_title carries the dialog title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        // Dismissal goes back to DialogPreference, which then calls onDialogClosed with the last
        // button pressed.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Parcels only the value string after the base state; the read and write order must match.
     */
    private static class SavedState extends BaseSavedState {

        String value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
