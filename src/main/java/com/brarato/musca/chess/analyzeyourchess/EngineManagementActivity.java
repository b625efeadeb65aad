/*
 * Lists the chess engines stored locally, lets the user scan for engine binaries and add them, and
 * activates an engine on a long press. Each time, the engine lists are read and written through a
 * new EngineLocator and GameFileStore, and the EngineAdapter field mirrors them in the ListView.
 * An engine starts on its own thread: installAndStartEngine launches and probes the UCI process
 * and then posts to the main-thread Handler. That callback either registers or selects the engine
 * and reloads the adapter, or it deselects all engines and shows an error. On a fresh launch,
 * onCreate prunes the stored engines before it builds the list and may post a disclaimer dialog.
 */
package com.brarato.musca.chess.analyzeyourchess;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import engines.EngineConfig;
import engines.EngineAdapter;

import enginestore.EngineLocator;

import analysis.variation.UciEngine;
import analysis.variation.EngineLifecycle;

import app.util.AppUtils;
import app.util.AppUtils2;

import app.storage.GameFileStore;

import scan.EngineScanner;

import app.engine.discovery.EngineInfo;

import analysis.AnalysisManager;

import analytics.FirebaseEvents;
import analytics.AnalyticsTracker;

import text.StringUtils;

import app.resources2.AttrIds;
import app.resources2.ArrayIds;
import app.resources2.ColorIds;
import app.resources2.DimenIds;
import app.resources2.DrawableIds;
import app.resources2.StringIds;
import app.resources2.StyleIds;

public class EngineManagementActivity extends AppCompatActivity {

    /**
     * Holds the engine chooser dialog. It is volatile and is reset to null in the add button's
     * finally block after dismissal.
     */
    private volatile Dialog dialog;
    private EngineAdapter engineAdapter;
    /**
     * getHandler creates it lazily on the main looper. Every UI update from worker threads is
     * posted through it.
     */
    private volatile Handler handler;
    private FirebaseAnalytics analytics;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseEvents.getFirebaseAnalytics(this);

        // This is computed before pruneEngines, which calls AppUtils2.markFreeEngineDeleted. The
        // conditions match pruneEngines' first branch, so the disclaimer is scheduled exactly when
        // protected engines are about to be removed.
        boolean showDisclaimer = savedInstanceState == null
                && !AppUtils2.isUpdated(this)
                && !AppUtils2.isFreeEngineDeleted(this);

        // Pruning runs before setupEngineList, so the adapter loads the list that is already
        // pruned.
        pruneEngines(savedInstanceState);

        setContentView(DrawableIds.activityEngineManagement);
        AppUtils.setupActivityToolbar(this, getString(StyleIds.engineManagementTitle), getString(StyleIds.engineManagementSubtitle));
        // This must follow setContentView, because setupEngineList looks up the list, link and
        // container views.
        setupEngineList();

        scheduleDisclaimer(showDisclaimer);
    }

    private void scheduleDisclaimer(boolean showDisclaimer) {
        try {
            if (showDisclaimer) {
                // The disclaimer is posted 100 ms later on the main handler, so it opens after
                // onCreate has returned.
                getHandler().postDelayed(this::showDisclaimer, 100);
            }
        } catch (Exception e) {}
    }

    /**
     * Clears the selected flag on every stored engine and writes the list back. The finally block
     * reloads the adapter even if the read or the write fails, so the list shows whatever is
     * actually stored.
     */
    private void deselectAllEngines() {
        EngineLocator engineLocator = new EngineLocator();
        GameFileStore gameFileStore = new GameFileStore();
        try {
            List<EngineConfig> engines = engineLocator.findEngines(this, gameFileStore);
            for (EngineConfig engineConfig : engines) {
                engineConfig.setSelected(false);
            }
            engineLocator.writeEngines(this, engines, false, gameFileStore);
        } catch (Exception ignore) {
        } finally {
            reloadEngines(engineLocator, gameFileStore);
        }
    }

    /**
     * Replaces the adapter contents with a fresh read. If that read fails, the current contents
     * stay as they are.
     */
    private void reloadEngines(EngineLocator engineLocator, GameFileStore gameFileStore) {
        try {
            engineAdapter.replaceAll(engineLocator.findEngines(this, gameFileStore));
        } catch (Exception ignore) {}
    }

    public void startEngineAsync(EngineConfig engineConfig, boolean isInstall, String enginePath) {
        try {
            // The random UUID suffix gives each start thread a distinct name when several engines
            // are added at once.
            new Thread(() -> runEngine(engineConfig, isInstall, enginePath), "startUciEngine" + UUID.randomUUID()).start();
        } catch (Exception e) {}
    }

    private void runEngine(EngineConfig engineConfig, boolean isInstall, String enginePath) {
        installAndStartEngine(engineConfig, isInstall, enginePath, true);
    }

    /**
     * Blocks while it starts and probes the engine, and posts every UI step to the main handler.
     * The loading dialog and the result callback are posted to the same handler in that order, so
     * the AtomicReference is filled before any dismiss reads it. With showLoadingDialog false, no
     * dialog is created and dismissDialog does nothing.
     */
    public void installAndStartEngine(EngineConfig engineConfig, boolean isInstall, String enginePath, boolean showLoadingDialog) {
        AtomicReference<Dialog> loadingDialog = new AtomicReference<>();

        if (showLoadingDialog) {
            getHandler().post(() -> showLoadingDialog(isInstall, engineConfig, loadingDialog));
        }

        // Called before the new engine is launched and again on each failure path.
        EngineLifecycle.shutdown();
        try {

            File filesDir = getFilesDir();
            UciEngine uciEngine = new UciEngine(this);
            // An empty relative path resolves to the process's current directory, and this is used
            // as the engine's working directory.
            String workingDir = new File("").getAbsolutePath();
            uciEngine.startEngine(filesDir, workingDir, enginePath);

            // probeUci alone decides success. Options are applied and the result is handed to the
            // main thread only when it returns true.
            final boolean uciOK = uciEngine.probeUci();
            if (uciOK) {
                uciEngine.applyOptions();
                getHandler().post(() -> finishEngineInstall(isInstall, uciEngine, engineConfig, loadingDialog, showLoadingDialog));
            } else {
                EngineLifecycle.shutdown();
                getHandler().post(() -> onInstallFailed(loadingDialog, showLoadingDialog));
            }

        } catch (Exception e) {
            // Any exception during start or probe takes the same cleanup path as a failed probe,
            // but reports through onInstallException.
            EngineLifecycle.shutdown();
            getHandler().post(() -> onInstallException(loadingDialog, showLoadingDialog));
        }
    }

    /**
     * For installs, engineConfig is null because startEngine passes null. Only the activation
     * message reads its name.
     */
    private void showLoadingDialog(boolean isInstall, EngineConfig engineConfig, AtomicReference<Dialog> loadingDialog) {
        try {
            String message = isInstall
                    ? getString(StyleIds.engineInstalling)
                    : getString(StyleIds.engineStarting, engineConfig.getName());
            Dialog dialog = AppUtils.createMessageDialog(this, ArrayIds.dialogTheme, message, true);
            // The dialog is stored before show(), so a later dismiss can still reach it even if
            // show() throws.
            loadingDialog.set(dialog);
            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Runs on the main thread. An install registers the new engine as the selected one and then
     * hands it to AnalysisManager. An activation hands it over first, then persists the selection
     * and marks it in the adapter. In both cases the finally block reloads the adapter from
     * storage and closes the loading dialog, even if a step threw.
     */
    private void finishEngineInstall(boolean isInstall, UciEngine uciEngine, EngineConfig engineConfig, AtomicReference<Dialog> loadingDialog, boolean showLoadingDialog) {
        EngineLocator engineLocator = new EngineLocator();
        GameFileStore gameFileStore = new GameFileStore();
        try {
            if (isInstall) {
                registerEngine(engineLocator, gameFileStore, uciEngine);
                AnalysisManager.getInstance().setEngine(uciEngine);
            } else {
                AnalysisManager.getInstance().setEngine(uciEngine);
                selectEngine(engineConfig);
                engineAdapter.markSelected(engineConfig);
                // The adapter is notified after markSelected so the list redraws with the new
                // selection.
                engineAdapter.notifyChanged();
            }
        } catch (Exception e) {
        } finally {
            reloadEngines(engineLocator, gameFileStore);
            dismissDialog(loadingDialog, showLoadingDialog);
        }
    }

    private void onInstallFailed(AtomicReference<Dialog> loadingDialog, boolean showLoadingDialog) {
        // Clears every stored selection so that no engine remains flagged as active after the
        // start failed.
        deselectAllEngines();
        dismissDialog(loadingDialog, showLoadingDialog);
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.engineStartFailed), android.R.id.content);
    }

    private void onInstallException(AtomicReference<Dialog> loadingDialog, boolean showLoadingDialog) {
        // Gives the same response as onInstallFailed, for the case where starting or probing
        // threw.
        deselectAllEngines();
        dismissDialog(loadingDialog, showLoadingDialog);
        AppUtils.showSnackbarById(this, 0, getString(StyleIds.engineStartFailed), android.R.id.content);
    }

    private void dismissDialog(AtomicReference<Dialog> loadingDialog, boolean showLoadingDialog) {
        if (showLoadingDialog) {
            try {
                // If showing the dialog failed, the reference is still empty and dismiss is
                // skipped.
                Optional.ofNullable(loadingDialog.get()).ifPresent(Dialog::dismiss);
            } catch (Exception ignore) {}
        }
    }

    private void setupEngineList() {
        EngineLocator engineLocator = new EngineLocator();
        GameFileStore gameFileStore = new GameFileStore();
        // Reads the stored engines synchronously on the UI thread while onCreate is running.
        List<EngineConfig> engines = engineLocator.findEngines(this, gameFileStore);

        EngineAdapter engineAdapter = new EngineAdapter(this, engines, analytics);
        engineAdapter.load();

        // The store link and its divider show for zero or one stored engine and hide for two or
        // more. updateStoreLinkVisibility uses the same threshold later.
        boolean upsell = engines.size() <= 1;
        this.engineAdapter = engineAdapter;

        // upsell / link
        setLinkVisible(upsell);

        ListView listView = findViewById(StringIds.engineList);
        listView.setAdapter(engineAdapter);

        // empty view (no engines msg)
        View emptyView = getLayoutInflater().inflate(DrawableIds.engineListEmpty, null);
        ((RelativeLayout) EngineManagementActivity.this.findViewById(StringIds.engineListContainer)).addView(emptyView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The empty view is added to the list's container so it fills the same area. The ListView
        // shows it in place of the list whenever the adapter has no items.
        listView.setEmptyView(emptyView);

        // long click to activate
        listView.setOnItemLongClickListener(this::onEngineLongClick);
    }

    private void setLinkVisible(boolean upsell) {
        AppCompatTextView linkView = findViewById(StringIds.engineStoreLink);
        View upsellDivider = findViewById(StringIds.engineStoreDivider);
        String clickableString = getString(StyleIds.engineStoreLink);
        SpannableString spanned = new SpannableString(clickableString);
        // Only the text "Chess Engines" inside the resource string is styled and clickable. end
        // adds that phrase's 13 characters to its start index.
        int start = clickableString.indexOf("Chess Engines");
        int end = start + 13;
        // With INCLUSIVE_EXCLUSIVE, text inserted at the start of the range joins the span, and
        // text inserted at its end does not.
        spanned.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spanned.setSpan(new ForegroundColorSpan(getColor(DimenIds.engineStoreLinkColor)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                AppUtils2.openPlayStore(EngineManagementActivity.this, "com.example.chess.engines");
            }
        };
        spanned.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        linkView.setText(spanned);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        if (upsell) {
            linkView.setVisibility(View.VISIBLE);
            upsellDivider.setVisibility(View.VISIBLE);
        } else {
            linkView.setVisibility(View.GONE);
            upsellDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The activation is logged to both analytics sinks before the engine is handled.
     */
    private boolean onEngineLongClick(AdapterView parent, View view, int pos, long arg3) {
        FirebaseEvents.logItemSelected(analytics, "activate_engine");
        AnalyticsTracker.trackEvent("activate_engine");
        // handleEngineClick returns true on every path, so the long press is always consumed.
        return handleEngineClick(parent, pos);
    }

    private boolean handleEngineClick(AdapterView parent, int pos) {
        try {
            EngineConfig engineConfig = (EngineConfig) parent.getItemAtPosition(pos);
            // -- the selected engine is already active --
            if (engineConfig.isSelected() && AnalysisManager.getInstance().getEngine() != null) {
                AppUtils.showSnackbarById(this, 0, getString(StyleIds.engineAlreadyActive), android.R.id.content);
                return true;
            }
            // The return value is ignored here. An invalid path has already shown its own
            // snackbar.
            startEngineIfValid(engineConfig);
        } catch (Exception e) {}
        return true;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ColorIds.engineManagementMenu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == StringIds.menuScanEngines) {
            // Always returns true. The scan result arrives asynchronously.
            return refreshEngines();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean refreshEngines() {
        startEngineScan();
        return true;
    }

    private void startEngineScan() {
        try {
            // Scanning runs on a new thread, and its result comes back through the handler.
            new Thread(this::scanEngines).start();
        } catch (Exception e) {}
    }

    private void scanEngines() {
        List<EngineInfo> engineItems = EngineScanner.scan(this);
        // An empty scan result shows a snackbar. Otherwise the chooser opens on the main thread.
        if (engineItems.isEmpty()) {
            getHandler().post(this::showNoEnginesFound);
            return;
        }
        getHandler().post(() -> showEngineChooser(engineItems));
    }

    private void showNoEnginesFound() {
        AppUtils.showSnackbarById(this, 0, getResources().getString(StyleIds.engineScanNoneFound), android.R.id.content);
    }

    private void showEngineChooser(List<EngineInfo> engineItems) {
        showEngineSelectionDialog(engineItems);
    }

    private void startEngine(EngineInfo engineItem) {
        try {
            // A null config together with isInstall true sends the start down the install
            // branches, which never read the config.
            startEngineAsync(null, true, engineItem.getPath());
        } catch (Exception e) {}
    }

    /**
     * Returns true when the path was rejected and an error shown, and false when a start was
     * queued. A path passes if it has text and either contains the fixed identifier string or
     * names an existing regular file.
     */
    public boolean startEngineIfValid(EngineConfig engine) {
        String enginePath = engine.getPath();

        if (!StringUtils.hasText(enginePath)
                || (!StringUtils.contains(enginePath, "f9634540-0d6f-4d8d-b45b-c7101fc3c184")
                && !new File(enginePath).isFile())
        ) {
            AppUtils.showSnackbarById(this, 0, getString(StyleIds.engineInvalidPath),
                    android.R.id.content);
            return true;
        }

        startEngineAsync(engine, false, enginePath);
        return false;
    }

    private void showEngineSelectionDialog(List<EngineInfo> engineItems) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View useExistingEngineView = inflater.inflate(DrawableIds.engineChooserDialog, null);
        final ListView listView = useExistingEngineView.findViewById(StringIds.engineChooserList);

        List<String> engineNames = extractNames(engineItems);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, engineNames);
        listView.setAdapter(adapter);

        // The click handler runs all the checks, then starts the accepted picks. Its finally block
        // dismisses the dialog on every path, including each early return.
        dialog = AppUtils.createOptionsDialog(getString(StyleIds.engineChooserTitle), getString(StyleIds.engineChooserAdd), this, useExistingEngineView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                    List<Integer> checkedPositions = toCheckedIndices(checkedItemPositions);
                    List<EngineInfo> selectedEngines = selectItems(engineItems, checkedPositions);

                    // With nothing checked, a snackbar is shown and nothing is added, but the
                    // finally block still closes the dialog.
                    if (selectedEngines.size() == 0) {
                        AppUtils.showSnackbarById(EngineManagementActivity.this, 0, getResources().getString(StyleIds.engineChooserNoneSelected),
                                android.R.id.content);
                        return;
                    }

                    EngineLocator engineLocator = new EngineLocator();
                    GameFileStore gameFileStore = new GameFileStore();
                    List<EngineConfig> existingEngines = engineLocator.findEngines(EngineManagementActivity.this, gameFileStore);
                    // One stored engine is not counted toward the limit of three. For example, 3
                    // stored engines count as 2: adding 1 gives 3 and passes, while adding 2 gives
                    // 4 and shows the upsell. With no engines stored, max keeps the count at 0.
                    int activeEngines = Math.max(0, existingEngines.size() - 1);

                    if (activeEngines + selectedEngines.size() > 3) {
                        AppUtils.showGoProSnackbar(analytics, EngineManagementActivity.this, 0, getResources().getString(StyleIds.engineLimitGoPro),
                                android.R.id.content);
                        return;
                    }

                    List<String> ignoredEngineNames = new ArrayList<>();

                    // A pick is treated as a duplicate when its file name equals the last path
                    // segment of any stored engine. Binaries with the same file name in different
                    // folders therefore count as the same engine.
                    for (EngineInfo engineItem : selectedEngines) {
                        for (EngineConfig existingEngine : existingEngines) {
                            if (StringUtils.areEqual(engineItem.getFileName(), new File(existingEngine.getPath()).getName())) {
                                ignoredEngineNames.add(engineItem.getName());
                            }
                        }
                    }

                    if (ignoredEngineNames.size() > 0) {
                        AppUtils.showSnackbarById(EngineManagementActivity.this, 0, getString(StyleIds.engineAlreadyListed,
                                TextUtils.join(", ", ignoredEngineNames)), android.R.id.content);
                    }

                    // The final count is stored engines plus accepted picks, computed before any
                    // engine starts so the link updates at once. For example, 1 stored plus 2
                    // picks with 1 ignored gives 2, which hides the link.
                    int visibleEnginesCount = existingEngines.size();
                    for (EngineInfo engineItem : selectedEngines) {
                        if (!ignoredEngineNames.contains(engineItem.getName())) visibleEnginesCount++;
                    }

                    updateStoreLinkVisibility(visibleEnginesCount);

                    // Picks are skipped by display name, so any pick whose name matches an ignored
                    // one is left out. Each remaining pick starts on its own thread.
                    for (EngineInfo engineItem : selectedEngines) {
                        if (!ignoredEngineNames.contains(engineItem.getName())) {
                            startEngine(engineItem);
                        }
                    }

                } finally {
                    // Clearing the field after dismissal leaves no reference to the closed dialog.
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    } catch (Exception ignore) {}
                }
            }
        }, ArrayIds.dialogTheme);
        dialog.show();
    }

    private List<String> extractNames(List<EngineInfo> engineItems) {
        List<String> engineNames = new ArrayList<>(engineItems.size());
        for (EngineInfo engineItem : engineItems) {
            engineNames.add(engineItem.getName());
        }
        return engineNames;
    }

    /**
     * Uses the same threshold as setupEngineList: the link shows for a count of 1 or less.
     */
    public void updateStoreLinkVisibility(int visibleEnginesCount) {
        if (visibleEnginesCount <= 1) {
            findViewById(StringIds.engineStoreLink).setVisibility(View.VISIBLE);
            findViewById(StringIds.engineStoreDivider).setVisibility(View.VISIBLE);
        } else {
            findViewById(StringIds.engineStoreLink).setVisibility(View.GONE);
            findViewById(StringIds.engineStoreDivider).setVisibility(View.GONE);
        }
    }

    /**
     * The positions index the chooser adapter, which was built from engineItems in the same order,
     * so they map directly onto the list.
     */
    private List<EngineInfo> selectItems(List<EngineInfo> engineItems, List<Integer> checkedIndices) {
        List<EngineInfo> selectedItems = new ArrayList<>();
        for (Integer checkedIndex : checkedIndices) {
            selectedItems.add(engineItems.get(checkedIndex));
        }
        return selectedItems;
    }

    /**
     * Only true entries are kept, because unchecked rows can stay in the array as false. For
     * example, {0:true, 2:false, 3:true} gives [0, 3].
     */
    private List<Integer> toCheckedIndices(SparseBooleanArray checkedItemPositions) {
        List<Integer> checkedPositions = new ArrayList<>();
        final int size = checkedItemPositions.size();
        for (int i = 0; i < size; i++) {
            final int position = checkedItemPositions.keyAt(i);
            final boolean isChecked = checkedItemPositions.valueAt(i);
            if (isChecked) {
                checkedPositions.add(position);
            }
        }
        return checkedPositions;
    }

    /**
     * Each stored config that equals engine is marked selected and the rest are cleared, so the
     * result depends on EngineConfig.equals. A null engine returns before anything is read or
     * written.
     */
    private void selectEngine(EngineConfig engine) {
        if (engine == null) return;
        EngineLocator engineLocator = new EngineLocator();
        GameFileStore gameFileStore = new GameFileStore();
        List<EngineConfig> engines = engineLocator.findEngines(this, gameFileStore);

        for (EngineConfig config : engines) {
            config.setSelected(engine.equals(config));
        }

        engineLocator.writeEngines(this, engines, false, gameFileStore);
    }

    /**
     * Adds the engine reported by the running UciEngine as a new selected config. The adapter
     * receives it first, every stored config is deselected, and the combined list is written with
     * the passed locator and store. Exceptions are swallowed, so a failure before writeEngines
     * leaves storage unchanged.
     */
    public void registerEngine(EngineLocator engineLocator, GameFileStore gameFileStore, UciEngine uciEngine) {
        try {

            List<EngineConfig> engines = new EngineLocator().findEngines(this, new GameFileStore());
            model.EngineInfo engineInfo = uciEngine.getEngineInfo();

            List<EngineConfig> newEngineConfig = Collections.singletonList(
                    new EngineConfig(engineInfo.getPath(), true, engineInfo.getName())
            );
            engineAdapter.addEngines(newEngineConfig);
            for (EngineConfig config : engines) {
                config.setSelected(false);
            }
            engines.addAll(newEngineConfig);

            engineLocator.writeEngines(this, engines, false, gameFileStore);

        } catch (Exception e) {}
    }

    /**
     * Acts only on a fresh launch with no saved state, and only while the free-engine flag is
     * unset. If AppUtils2.isUpdated is also false, protected engines are removed; otherwise only
     * internal ones are removed. Both paths call markFreeEngineDeleted in a finally block.
     */
    private void pruneEngines(Bundle savedInstanceState) {
        if (savedInstanceState == null && !AppUtils2.isUpdated(this) && !AppUtils2.isFreeEngineDeleted(this)) {
            // -- remove protected engines (first time ran on app lifecycle) --
            removeProtectedEngines();

        } else if (savedInstanceState == null && !AppUtils2.isFreeEngineDeleted(this)) {
            // -- remove only internal engines --
            removeInternalEngines();
        }
    }

    private void removeProtectedEngines() {
        try {
            GameFileStore gameFileStore = new GameFileStore();
            EngineLocator engineLocator = new EngineLocator();

            List<EngineConfig> engines = engineLocator.findEngines(this, gameFileStore);
            engines.removeIf(this::isProtectedEngine);
            engineLocator.writeEngines(this, engines, false, gameFileStore);
        } catch (Exception e) {
        } finally {
            try {
                AppUtils2.markFreeEngineDeleted(this);
            } catch (Exception ignore) {}
        }
    }

    /**
     * An engine is protected if it sits in the engines folder or the internal folder, or if its
     * file is judged invalid.
     */
    private boolean isProtectedEngine(EngineConfig config) {
        final String path = config.getPath();
        return isInEnginesFolder(path)
                || isInChessEngineFolder(path)
                || isInvalidEngineFile(path);
    }

    private void removeInternalEngines() {
        try {
            GameFileStore gameFileStore = new GameFileStore();
            EngineLocator engineLocator = new EngineLocator();

            List<EngineConfig> engines = engineLocator.findEngines(this, gameFileStore);
            engines.removeIf(this::isInternalEngine);
            engineLocator.writeEngines(this, engines, false, gameFileStore);
        } catch (Exception e) {
        } finally {
            try {
                AppUtils2.markFreeEngineDeleted(this);
            } catch (Exception ignore) {}
        }
    }

    private boolean isInternalEngine(EngineConfig config) {
        final String path = config.getPath();
        return isInChessEngineFolder(path);
    }

    /**
     * A file named lib...so is never invalid. Any other name is invalid only when
     * probeEngineBinary cannot launch it, so libengine.so is kept without a probe while a plain
     * executable gets launched.
     */
    private boolean isInvalidEngineFile(String enginePath) {
        String fileName = getFileNameString(Paths.get(enginePath));
        return !(StringUtils.startsWith(fileName, "lib") && StringUtils.endsWith(fileName, ".so"))
                && !probeEngineBinary(enginePath);
    }

    /**
     * True when the file sits in a subfolder of a folder named by the first literal, and that
     * folder sits directly inside a folder named by the second literal. A path too short to have
     * these ancestors returns false.
     */
    private boolean isInChessEngineFolder(String enginePath) {
        Path engineFile = Paths.get(enginePath);
        Path parent = engineFile.getParent();
        if (parent == null) return false;
        Path previousParent = parent.getParent();
        if (previousParent == null) return false;
        if (!StringUtils.areEqual(getFileNameString(previousParent), "chessEngine")) return false;
        previousParent = previousParent.getParent();
        return previousParent != null && StringUtils.areEqual(getFileNameString(previousParent), "AnalyzeYourChess");
    }

    private boolean isInEnginesFolder(String enginePath) {
        Path engineFile = Paths.get(enginePath);
        Path parent = engineFile.getParent();
        // Only the file's immediate parent folder name is compared.
        return parent != null && StringUtils.areEqual(getFileNameString(parent), "aycOexChessEngines");
    }

    /**
     * Probes if an engine binary can be executed.
     */
    private boolean probeEngineBinary(String enginePath) {
        // Success means only that the process could be spawned. It is destroyed right away on a
        // separate thread and its output is never read. An IOException from start means failure;
        // other exceptions propagate to the caller.
        try {
            String cmd = enginePath.startsWith("/") ? "." + enginePath : "./" + enginePath;
            Process p = new ProcessBuilder(cmd)
                    .directory(new File(""))
                    .redirectErrorStream(false)
                    .start();
            try {
                new Thread(() -> destroyProcess(p)).start();
            } catch (Exception ignore) {}
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void destroyProcess(Process p) {
        try {
            // Any error during destroy is ignored, since the probe's result is already decided.
            p.destroy();
        } catch (Exception ignored) {}
    }

    private String getFileNameString(Path path) {
        return path.getFileName().toString();
    }

    private void showDisclaimer() {
        AppUtils.createInfoDialog(this, getString(StyleIds.engineDisclaimerTitle), getString(StyleIds.engineDisclaimerMessage)).show();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Applies the custom back transition after the default back handling.
        overridePendingTransition(AttrIds.backEnter, AttrIds.backExit);
    }

    /**
     * Double-checked lazy initialisation. The volatile field makes the handler created under the
     * lock visible to other threads, so worker threads and the UI thread share one main-looper
     * handler.
     */
    public Handler getHandler() {
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = new Handler(getMainLooper());
                }
            }
        }
        return handler;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the adapter. Any error is ignored so the activity still finishes its
            // teardown.
            engineAdapter.release();
        } catch (Exception ignore) {}
    }
}
