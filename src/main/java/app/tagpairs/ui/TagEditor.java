/*
 * Lets the user view a game's PGN header tags and edit some of them. The process runs in three
 * steps. First, editTagPairs copies the game and builds a TagPairAdapter over its tags. It then
 * posts an event carrying both, and it does not open a dialog itself. Next, showEditDialog lists
 * the rows. Per-row dialogs change TagPair values in the adapter's list in place. Finally, the
 * outer Save runs saveTagPairs, which writes each changed value into the copied game and posts it
 * for display. Cancel on the outer dialog leaves the game untouched, but any row edits already
 * made stay in the adapter's TagPair objects.
 */
package app.tagpairs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import app.resources2.ArrayIds;
import app.resources2.DrawableIds;
import app.resources2.StringIds;
import app.resources2.StyleIds;
import app.util.AppUtils;
import chess.GameResult;
import app.util2.PgnTag;
import text.StringUtils;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.backgroundanalysis.events.ShowReportPgnEvent;
import com.brarato.musca.chess.tags.events.ProcessEditTagPairsEvent;

import actions.MoveListAction;
import actions.MoveListActionRunner;

import analysis.annotation.AnnotatedGameUtils;

import analytics.AnalyticsTracker;
import analytics.FirebaseEvents;

import fonts.FontLoader;

import game.Game;
import pgn.PgnGame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class TagEditor
{
    /**
     * Builds the rows in a fixed order: Site, Date, Result, White and Black first, with null
     * values shown as empty strings, followed by every other header.
     */
    private static TagPairAdapter createAdapter(final Activity activity, final PgnGame pgnGame) {
        final Game game = pgnGame.getGame();
        final ArrayList<TagPair> list = new ArrayList<TagPair>();
        list.add(new TagPair("Site", StringUtils.nullToEmpty(game.getSite())));
        list.add(new TagPair("Date", StringUtils.nullToEmpty(game.getDate())));
        list.add(new TagPair("Result", StringUtils.nullToEmpty(game.getResult())));
        list.add(new TagPair("White", StringUtils.nullToEmpty(game.getWhite())));
        list.add(new TagPair("Black", StringUtils.nullToEmpty(game.getBlack())));
        // The header map is iterated raw and its keys and values are cast to String. Keys that
        // match one of the five fixed names in any letter case are skipped so those tags don't
        // appear twice, and empty keys are dropped.
        for (final Map.Entry entry : game.getHeaders().entrySet()) {
            final String s = (String) entry.getKey();
            final String s2 = (String) entry.getValue();
            if (!StringUtils.equalsIgnoreCase(s, "Site") && !StringUtils.equalsIgnoreCase(s, "Date") && !StringUtils.equalsIgnoreCase(s, "Result") && !StringUtils.equalsIgnoreCase(s, "White") && !StringUtils.equalsIgnoreCase(s, "Black") && StringUtils.isNotEmpty(s)) {
                list.add(new TagPair(s, StringUtils.nullToEmpty(s2)));
            }
        }
        return new TagPairAdapter(activity, list);
    }
    
    /**
     * Builds the tag list dialog around the given adapter. The adapter must hold TagPair items,
     * because the click handler casts getItem results to TagPair. Both the outer dialog and the
     * per-row dialogs are non-cancelable, so they close only through their buttons.
     */
    public static void showEditDialog(final Activity activity, final PgnGame pgnGame, final TagPairAdapter adapter, final FirebaseAnalytics firebaseAnalytics) {
        final LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup viewGroup = (ViewGroup)layoutInflater.inflate(DrawableIds.tagPairsLayout, null);
        final AppCompatTextView appCompatTextView = viewGroup.findViewById(StringIds.headerText);
        appCompatTextView.setTypeface(getMediumTypeface(activity));
        appCompatTextView.setText(activity.getString(StyleIds.tagPairsHeader));
        // The 15dp value is converted to pixels once and used for both the top and bottom padding,
        // with no horizontal padding.
        final int n = (int)AppUtils.dpToPx(activity.getResources(), 15.0f);
        viewGroup.setPadding(0, n, 0, n);
        final ListView listView = viewGroup.findViewById(StringIds.tagPairsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Gating comes first. Locked tags get an error dialog and stop here. Of the tags that
            // pass, Result opens the radio-button dialog and White or Black opens the free-text
            // dialog.
            private void handleItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                final TagPair tagPair = (TagPair)adapter.getItem(n);
                if (this.showInvalidTagError(tagPair.getTagName())) {
                    return;
                }
                final int n3 = (int)AppUtils.dpToPx(activity.getResources(), 20.0f);
                final int n4 = (int)AppUtils.dpToPx(activity.getResources(), 15.0f);
                final Typeface mediumTypeface = getMediumTypeface(activity);
                if (StringUtils.equalsIgnoreCase("Result", tagPair.getTagName())) {
                    this.showResultDialog(tagPair, mediumTypeface);
                }
                else {
                    this.showValueDialog(tagPair, n3, n4, mediumTypeface);
                }
            }
            
            // Fills the text field with the current value through append, so the cursor ends after
            // the existing text. Saving copies the field back into the same TagPair object.
            private void showValueDialog(final TagPair tagPair, final int n, final int n2, final Typeface typeface) {
                final ViewGroup viewGroup = (ViewGroup)layoutInflater.inflate(DrawableIds.tagValueLayout, null);
                viewGroup.setPadding(n, n2, n, n2);
                final AppCompatTextView appCompatTextView = viewGroup.findViewById(StringIds.tagLabel);
                final ClearableEditText clearableEditText = viewGroup.findViewById(StringIds.tagValueEdit);
                final String s = StringUtils.nullToEmpty(tagPair.getTagName());
                appCompatTextView.setText(s);
                // The tag names are compared without regard to letter case, so "white" gets the
                // same player hint as "White".
                if (StringUtils.equalsIgnoreCase("White", s) || StringUtils.equalsIgnoreCase("Black", s)) {
                    clearableEditText.setHint(StyleIds.playerNameHint);
                }
                else if (StringUtils.equalsIgnoreCase("Date", s)) {
                    clearableEditText.setHint(StyleIds.dateHint);
                }
                clearableEditText.append(StringUtils.nullToEmpty(tagPair.getTagValue()));
                appCompatTextView.setTypeface(typeface);
                clearableEditText.setTypeface(typeface);
                new AlertDialog.Builder(new ContextThemeWrapper(activity, ArrayIds.dialogTheme)).setCancelable(false).setTitle(activity.getString(StyleIds.editTag)).setView(viewGroup).setNegativeButton(activity.getString(StyleIds.cancel), (dialog, which) -> AppUtils.dismissQuietly(dialog)).setPositiveButton(activity.getString(StyleIds.save), (dialog, which) -> saveTagValue(clearableEditText, tagPair, adapter, dialog, which)).show();
            }
            
            // Only White, Black and Result can be edited; other tags show an error dialog instead
            private boolean showInvalidTagError(final String str) {
                if (!StringUtils.equalsIgnoreCase(str, "White") && !StringUtils.equalsIgnoreCase(str, "Black") && !StringUtils.equalsIgnoreCase(str, "Result")) {
                    new AlertDialog.Builder(new ContextThemeWrapper(activity, ArrayIds.dialogTheme)).setCancelable(false).setTitle(activity.getString(StyleIds.lockedTagTitle)).setMessage(activity.getString(StyleIds.lockedTagMessage, new Object[] { str })).setPositiveButton(activity.getString(StyleIds.reportAction), (dialog, which) -> openReport(firebaseAnalytics, activity, dialog, which)).setNegativeButton(StyleIds.cancel, (dialog, which) -> dismissDialogSilently(dialog, which)).show();
                    return true;
                }
                return false;
            }
            
            // Shows one radio button per GameResult constant and preselects the button matching
            // the current tag value.
            private void showResultDialog(final TagPair tagPair, final Typeface typeface) {
                final View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(DrawableIds.resultLayout, null);
                final RadioGroup radioGroup = view.findViewById(StringIds.resultGroup);
                // These four ids must follow GameResult's constant order. parse(...).ordinal()
                // indexes into this array, and saveResult maps the index back through
                // GameResult.values().
                final int[] array = { StringIds.whiteWinsRadio, StringIds.blackWinsRadio, StringIds.drawRadio, StringIds.unknownResultRadio };
                final AppCompatTextView appCompatTextView = view.findViewById(StringIds.resultLabel);
                appCompatTextView.setTypeface(typeface);
                appCompatTextView.setTextColor(Color.BLACK);
                final String tagValue = tagPair.getTagValue();
                // Any exception from parsing the value or from indexing the array leaves no button
                // checked. With nothing checked, saving later does nothing.
                try {
                    radioGroup.check(array[GameResult.parse(tagValue).ordinal()]);
                }
                catch (Exception ex) {
                    radioGroup.clearCheck();
                }
                new AlertDialog.Builder(new ContextThemeWrapper(activity, ArrayIds.dialogTheme)).setCancelable(false).setTitle(activity.getString(StyleIds.editTag)).setView(view).setNegativeButton(activity.getString(StyleIds.cancel), (dialog, which) -> dismissDialogQuietly(dialog, which)).setPositiveButton(activity.getString(StyleIds.save), (dialog, which) -> saveResult(radioGroup, array, tagPair, adapter, dialog, which)).show();
            }
            
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                this.handleItemClick(adapterView, view, n, n2);
            }
        });
        // Save hands the edited adapter rows and the game to saveTagPairs. Cancel only dismisses,
        // so row edits never reach the game.
        new AlertDialog.Builder(new ContextThemeWrapper(activity, ArrayIds.dialogTheme)).setCancelable(false).setTitle(activity.getString(StyleIds.tagPairsTitle)).setView(viewGroup).setNegativeButton(activity.getString(StyleIds.cancel), (dialog, which) -> cancelDialog(dialog, which)).setPositiveButton(activity.getString(StyleIds.save), (dialog, which) -> saveTagPairs(activity, pgnGame, adapter, firebaseAnalytics, dialog, which)).show();
    }
    
    /**
     * A null game, or a game holding no Game, shows a snackbar and returns without posting
     * anything.
     */
    public static void editTagPairs(final MainActivity mainActivity, PgnGame copyFiltered, final FirebaseAnalytics firebaseAnalytics) {
        if (copyFiltered == null || copyFiltered.getGame() == null) {
            AppUtils.showSnackbarById(mainActivity, Snackbar.LENGTH_LONG, mainActivity.getString(StyleIds.noGameToEdit), android.R.id.content);
            return;
        }
        // Later edits are applied to this copy and not to the game the caller passed in.
        copyFiltered = AnnotatedGameUtils.copyFiltered(copyFiltered, true);
        final TagPairAdapter adapter = createAdapter(mainActivity, copyFiltered);
        // This call only posts the copy and its rows; the edit dialog is opened elsewhere from
        // this event.
        AppUtils.postEvent(new ProcessEditTagPairsEvent(copyFiltered, adapter));
    }
    
    private static Typeface getMediumTypeface(final Activity activity) {
        return FontLoader.load(activity, "Roboto-Medium.ttf");
    }
    
    /**
     * An empty field stores the empty string. Any exception is swallowed, which leaves the row
     * unchanged. The dialog still closes because AlertDialog dismisses itself after a button
     * click.
     */
    private static void saveTagValue(final ClearableEditText editText, final TagPair tagPair, final TagPairAdapter adapter, final DialogInterface dialog, final int which) {
        try {
            tagPair.setTagValue(StringUtils.nullToEmpty(AppUtils.getTextOrEmpty(editText)));
            adapter.notifyDataSetChanged();
        }
        catch (Exception ex) {
        }
    }
    
    private static void dismissDialogQuietly(final DialogInterface dialog, final int which) {
        AppUtils.dismissQuietly(dialog);
    }
    
    /**
     * Finds the checked radio id's position and stores the value of the GameResult constant at
     * that index. With nothing checked the tag is left unchanged.
     */
    private static void saveResult(final RadioGroup radioGroup, final int[] ids, final TagPair tagPair, final TagPairAdapter adapter, final DialogInterface dialog, final int which) {
        try {
            final int checkedId = radioGroup.getCheckedRadioButtonId();
            int index = -1;
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == checkedId) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return;
            }
            // For example, if the checked id equals ids[2], index is 2 and the tag becomes
            // GameResult.values()[2].getNotation().
            tagPair.setTagValue(GameResult.values()[index].getNotation());
            adapter.notifyDataSetChanged();
        }
        catch (Exception ex) {
        }
    }
    
    private static void openReport(final FirebaseAnalytics firebaseAnalytics, final Activity activity, final DialogInterface dialog, final int which) {
        AppUtils.openProUpgradePage(firebaseAnalytics, activity);
        AppUtils.dismissQuietly(dialog);
    }
    
    private static void dismissDialogSilently(final DialogInterface dialog, final int which) {
        AppUtils.dismissQuietly(dialog);
    }
    
    private static void cancelDialog(final DialogInterface dialog, final int which) {
        AppUtils.dismissQuietly(dialog);
    }
    
    // Writes every changed tag back to the game and reports whether anything was edited
    private static void saveTagPairs(final Activity activity, final PgnGame pgnGame, final TagPairAdapter adapter, final FirebaseAnalytics firebaseAnalytics, final DialogInterface dialog, final int which) {
        try {
            // This action runs before any tag is written, so it sees the game as it was before the
            // edits.
            new MoveListActionRunner().execute(activity, pgnGame, MoveListAction.EDIT_THE_TAG_PAIRS);
            final List items = adapter.getItems();
            final Game game = pgnGame.getGame();
            final Iterator iterator = items.iterator();
            int changed = 0;
            while (iterator.hasNext()) {
                final TagPair tagPair = (TagPair)iterator.next();
                final String value = tagPair.getTagValue();
                final String name = tagPair.getTagName();
                // Each known tag is compared with the game's current value, using empty in place
                // of null. An equal value skips the rest of the loop body, so unchanged rows are
                // neither written nor counted.
                if (StringUtils.equalsIgnoreCase("Site", name)) {
                    if (StringUtils.areEqual(value, StringUtils.nullToEmpty(game.getSite()))) {
                        continue;
                    }
                    game.setTag(new PgnTag(game.getTagKey(name), value));
                }
                else if (StringUtils.equalsIgnoreCase("Date", name)) {
                    if (StringUtils.areEqual(value, StringUtils.nullToEmpty(game.getDate()))) {
                        continue;
                    }
                    game.setTag(new PgnTag(game.getTagKey(name), value));
                }
                else if (StringUtils.equalsIgnoreCase("Result", name)) {
                    if (StringUtils.areEqual(value, StringUtils.nullToEmpty(game.getResult()))) {
                        continue;
                    }
                    // The Result tag is written first, and then the move tree's result is set from
                    // the parsed value. If either step throws, the error is swallowed here and the
                    // row still counts as changed.
                    try {
                        game.setTag(new PgnTag(game.getTagKey(name), value));
                        pgnGame.getTree().setResult(GameResult.parse(value));
                    }
                    catch (Exception ex) {
                    }
                }
                else if (StringUtils.equalsIgnoreCase("White", name)) {
                    if (StringUtils.areEqual(value, StringUtils.nullToEmpty(game.getWhite()))) {
                        continue;
                    }
                    game.setTag(new PgnTag(game.getTagKey(name), value));
                }
                else if (StringUtils.equalsIgnoreCase("Black", name)) {
                    if (StringUtils.areEqual(value, StringUtils.nullToEmpty(game.getBlack()))) {
                        continue;
                    }
                    game.setTag(new PgnTag(game.getTagKey(name), value));
                }
                else {
                    if (StringUtils.areEqual(value, StringUtils.nullToEmpty(game.getTag(name)))) {
                        continue;
                    }
                    game.setTag(new PgnTag(game.getTagKey(name), value));
                }
                changed++;
            }
            // The same label goes to both analytics sinks: "edit_tag_pairs" when at least one tag
            // differed, and "view_tag_pairs" when none did.
            FirebaseEvents.logItemSelected(firebaseAnalytics, changed > 0 ? "edit_tag_pairs" : "view_tag_pairs");
            AnalyticsTracker.trackEvent(changed > 0 ? "edit_tag_pairs" : "view_tag_pairs");
            // If anything earlier throws, the outer catch skips this post. Tags written before the
            // failure stay written on the copy.
            AppUtils.postEvent(new ShowReportPgnEvent(pgnGame));
        }
        catch (Exception ex) {
        }
    }
}
