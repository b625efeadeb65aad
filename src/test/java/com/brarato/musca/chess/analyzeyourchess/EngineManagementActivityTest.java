/*
 * Robolectric tests of the Engines screen: listing stored engines with the active one marked,
 * activating one by long press, scanning for engines that other installed apps provide, and the
 * disclaimer on a fresh install. An engine-provider app is faked in ShadowPackageManager, with a
 * package, a resolvable engine intent whose metadata names an authority, and Resources that serve
 * an enginelist XML through a proxy parser. Engine lists are written and read back through
 * EngineLocator. Engines start and probes run off the main thread, so waitFor polls on the real
 * clock while idling the main looper. Most tests call markFreeEngineDeleted before storing
 * engines; the fresh-install test does not.
 */
package com.brarato.musca.chess.analyzeyourchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import analysis.AnalysisManager;
import analysis.variation.EngineLifecycle;
import app.resources2.StringIds;
import app.resources2.StyleIds;
import app.storage.GameFileStore;
import app.util.AppUtils2;
import engines.EngineConfig;
import enginestore.EngineLocator;

@RunWith(RobolectricTestRunner.class)
public class EngineManagementActivityTest {
    /**
     * Read once, when the class loads.
     */
    private static final String BUNDLED = EngineLifecycle.getEnginePath();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopEngine() {
        // Stops any engine a test started, so no process outlives the test.
        EngineLifecycle.shutdown();
    }

    @Test
    public void listShowsTheStoredEnginesWithTheActiveOneMarked() {
        AppUtils2.markFreeEngineDeleted(context);
        store(new EngineConfig("/data/engines/libfirst.so", false, "First"),
                new EngineConfig("/data/engines/libsecond.so", true, "Second"));

        EngineManagementActivity activity = Robolectric.setupActivity(EngineManagementActivity.class);

        ListView list = activity.findViewById(StringIds.engineList);
        // Both stored engines are listed; only the second, stored as selected, shows the active
        // mark.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activeMark(list, 0));
        assertEquals(View.VISIBLE, activeMark(list, 1));
    }

    @Test
    public void longPressActivatesAnotherEngineForTheMainScreen() throws Exception {
        AppUtils2.markFreeEngineDeleted(context);
        installBundledEngine();
        store(new EngineConfig("/data/engines/libfirst.so", true, "First"),
                new EngineConfig(BUNDLED, false, "Stockfish"));
        EngineManagementActivity activity = Robolectric.setupActivity(EngineManagementActivity.class);
        ListView list = activity.findViewById(StringIds.engineList);

        // Position 1 is the bundled Stockfish entry. Its engine starts off the main thread, so the
        // test waits for both the engine and the mark.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        waitFor(() -> AnalysisManager.getInstance().getEngine() != null && activeMark(list, 1) == View.VISIBLE);

        assertTrue(AnalysisManager.getInstance().getEngine().getEngineInfo().getName().startsWith("Stockfish"));
        assertEquals(View.GONE, activeMark(list, 0));
        // The stored order is kept, and the selection moves from the first entry to the second.
        List<EngineConfig> stored = new EngineLocator().findEngines(context, new GameFileStore());
        assertFalse(stored.get(0).isSelected());
        assertTrue(stored.get(1).isSelected());
    }

    @Test
    public void scanPastTheEngineLimitAddsNoneAndShowsGoPro() {
        AppUtils2.markFreeEngineDeleted(context);
        // Four stored engines, so the provider's engine would be a fifth, past the limit.
        store(new EngineConfig("/data/engines/libe1.so", true, "E1"),
                new EngineConfig("/data/engines/libe2.so", false, "E2"),
                new EngineConfig("/data/engines/libe3.so", false, "E3"),
                new EngineConfig("/data/engines/libe4.so", false, "E4"));
        // The engine targets Build.CPU_ABI so that the scan sees it as fitting this device.
        registerProvider("org.example.chessengines", "/data/app/org.example.chessengines/lib",
                "<engine name=\"Provided\" filename=\"libprovided.so\" target=\"" + Build.CPU_ABI + "\"/>");
        EngineManagementActivity activity = Robolectric.setupActivity(EngineManagementActivity.class);

        shadowOf(activity).clickMenuItem(StringIds.menuScanEngines);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView found = chooser.findViewById(StringIds.engineChooserList);
        assertEquals("Provided", found.getAdapter().getItem(0));
        found.setItemChecked(0, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the OK button posted, so the snackbar is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(StyleIds.engineLimitGoPro), snackbarText(activity));
        // The stored list still holds only the four engines.
        assertEquals(4, new EngineLocator().findEngines(context, new GameFileStore()).size());
    }

    /** The provider's engine runs from its absolute path in the working directory "/", as in an app process. */
    @Test
    public void scanAddsTheChosenEngineAsTheActiveOne() throws Exception {
        AppUtils2.markFreeEngineDeleted(context);
        store(new EngineConfig("/data/engines/libfirst.so", true, "First"));
        // The copy's file name must match the one in the provider's XML; its folder becomes the
        // provider's nativeLibraryDir.
        File provided = new File(Files.createTempDirectory("providerLib").toFile(), "libprovided.so");
        Files.copy(new File("/usr/games/stockfish").toPath(), provided.toPath());
        EngineManagementActivity activity = scanAndChoose(provided);
        ListView list = activity.findViewById(StringIds.engineList);
        // The list has to grow to two, with the new entry marked active.
        waitFor(() -> list.getAdapter().getCount() == 2 && activeMark(list, 1) == View.VISIBLE);

        List<EngineConfig> stored = new EngineLocator().findEngines(context, new GameFileStore());
        assertFalse(stored.get(0).isSelected());
        assertEquals(provided.getAbsolutePath(), stored.get(1).getPath());
        assertTrue(stored.get(1).isSelected());
        // The stored name comes from the engine's own reply, not from the XML's "Provided".
        assertTrue(stored.get(1).getName().startsWith("Stockfish"));
        assertNotNull(AnalysisManager.getInstance().getEngine());
    }

    /** A program that never answers "uci" fails the probe after its twenty seconds, and is ended. */
    @Test
    public void scanOfAnEngineThatNeverAnswersReportsTheFailure() throws Exception {
        // exec replaces the shell with sleep, so the process never reads "uci" nor answers; 600 s
        // is far past the probe's limit.
        assertScanFails("exec sleep 600");
    }

    /** A program that ends without answering "uci", as one built for another processor does, fails the probe. */
    @Test
    public void scanOfAnEngineThatEndsAtOnceReportsTheFailure() throws Exception {
        // The script exits with status 1 at once.
        assertScanFails("exit 1");
    }

    private void assertScanFails(String script) throws Exception {
        AppUtils2.markFreeEngineDeleted(context);
        store(new EngineConfig("/data/engines/libfirst.so", true, "First"));
        File provided = new File(Files.createTempDirectory("providerLib").toFile(), "libprovided.so");
        Files.write(provided.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
        EngineManagementActivity activity = scanAndChoose(provided);
        // Waits up to 30 s, longer than the probe's twenty seconds.
        waitFor(() -> snackbarText(activity) != null, 30000);

        assertEquals(activity.getString(StyleIds.engineStartFailed), snackbarText(activity));
        // A failed probe stores nothing; only the first engine remains.
        assertEquals(1, new EngineLocator().findEngines(context, new GameFileStore()).size());
    }

    @Test
    public void freshInstallShowsTheDisclaimerOnceAndPrunesTheAppFolderEngines() {
        // No markFreeEngineDeleted here, so this is the fresh-install case; the engine under
        // /sdcard/AnalyzeYourChess is expected to be removed, and the other one kept.
        store(new EngineConfig("/sdcard/AnalyzeYourChess/chessEngine/sf/stockfish", false, "Old"),
                new EngineConfig("/data/engines/libkept.so", true, "Kept"));

        Robolectric.setupActivity(EngineManagementActivity.class);
        // Runs the main-looper tasks due within 150 ms, so the disclaimer can open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(disclaimer);
        assertEquals(context.getString(StyleIds.engineDisclaimerTitle), shadowOf(disclaimer).getTitle().toString());
        // List.equals compares the entries one by one with EngineConfig.equals.
        assertEquals(Arrays.asList(new EngineConfig("/data/engines/libkept.so", true, "Kept")),
                new EngineLocator().findEngines(context, new GameFileStore()));
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(disclaimer.isShowing());

        // Clears the remembered dialog, so a null after the second visit means that visit opened
        // none.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(EngineManagementActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void toolbarHomeClosesTheScreen() {
        EngineManagementActivity activity = Robolectric.setupActivity(EngineManagementActivity.class);
        // Home returns true and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanFindingNothingSaysSo() {
        // No provider is registered, so the scan finds nothing and says so in a snackbar.
        AppUtils2.markFreeEngineDeleted(context);
        EngineManagementActivity activity = Robolectric.setupActivity(EngineManagementActivity.class);

        shadowOf(activity).clickMenuItem(StringIds.menuScanEngines);
        waitFor(() -> snackbarText(activity) != null);

        assertEquals(activity.getString(StyleIds.engineScanNoneFound), snackbarText(activity));
    }

    /** Offers the file as an installed provider's engine, then scans for it and chooses it on a new Engines screen. */
    private EngineManagementActivity scanAndChoose(File provided) {
        // The probe runs the file itself, so it must be executable.
        assertTrue(provided.setExecutable(true));
        registerProvider("org.example.chessengines", provided.getParent(),
                "<engine name=\"Provided\" filename=\"" + provided.getName() + "\" target=\"" + Build.CPU_ABI + "\"/>");
        EngineManagementActivity activity = Robolectric.setupActivity(EngineManagementActivity.class);
        shadowOf(activity).clickMenuItem(StringIds.menuScanEngines);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) chooser.findViewById(StringIds.engineChooserList)).setItemChecked(0, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    private void store(EngineConfig... engines) {
        new EngineLocator().writeEngines(context, Arrays.asList(engines), false, new GameFileStore());
    }

    private static int activeMark(ListView list, int position) {
        // getView with a null convertView inflates a new row, so the mark is read from that row,
        // not from whatever is on screen.
        return list.getAdapter().getView(position, null, list).findViewById(StringIds.engineItemActive).getVisibility();
    }

    private static String snackbarText(EngineManagementActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar's text view exists only once a snackbar is shown; until then this returns
        // null, which waitFor polls on.
        return text == null ? null : text.getText().toString();
    }

    /** The package installer's part: the bundled engine in the app's native library folder. */
    private void installBundledEngine() throws Exception {
        // Changes the shared ApplicationInfo, so the app finds its engine library under the new
        // temporary folder.
        ApplicationInfo info = context.getApplicationInfo();
        File libDir = Files.createTempDirectory("nativeLibraryDir").toFile();
        info.nativeLibraryDir = libDir.getAbsolutePath();
        File engine = new File(libDir, EngineLifecycle.getLibraryName());
        Files.copy(new File("/usr/games/stockfish").toPath(), engine.toPath());
        assertTrue(engine.setExecutable(true));
    }

    private static void waitFor(BooleanSupplier condition) {
        // 20 s of real time by default.
        waitFor(condition, 20000);
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        // A real-clock deadline, not looper time: probes and engine starts run on other threads
        // and processes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that already holds returns at once, even
            // after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping gives the background threads time to work between looper idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An installed engine-provider app: its engine intent activity, authority and xml/enginelist. */
    private void registerProvider(String packageName, String nativeLibraryDir, String engines) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nativeLibraryDir = nativeLibraryDir;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Installs the fake provider's package so the package manager knows it.
        packageManager.installPackage(packageInfo);

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".EngineProviderActivity";
        resolveInfo.activityInfo.applicationInfo = applicationInfo;
        resolveInfo.activityInfo.metaData = new Bundle();
        resolveInfo.activityInfo.metaData.putString("chess.provider.engine.authority", packageName + ".provider");
        // The scan finds the provider by resolving this intent action; its metadata gives the
        // authority, packageName + ".provider".
        packageManager.addResolveInfoForIntent(new Intent("intent.chess.provider.ENGINE"), resolveInfo);

        String xml = "<enginelist>" + engines + "</enginelist>";
        Resources own = context.getResources();
        // The provider's Resources reuse this app's assets and configuration and override only the
        // two lookups a scan makes.
        ShadowPackageManager.resources.put(packageName,
                new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        // Only xml/enginelist resolves, to id 1; any other name gives 0, which
                        // Android's getIdentifier uses for "not found".
                        return "enginelist".equals(name) && "xml".equals(defType) ? 1 : 0;
                    }

                    @Override
                    public XmlResourceParser getXml(int id) {
                        // Ignores the id and builds a new parser on each call, so every read
                        // starts at the top of the XML.
                        return xmlParser(xml);
                    }
                });
    }

    private static XmlResourceParser xmlParser(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // A proxy turns a plain pull parser into an XmlResourceParser.
            return (XmlResourceParser) Proxy.newProxyInstance(EngineManagementActivityTest.class.getClassLoader(),
                    new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> {
                        // close() does nothing and returns null.
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        // Every other call goes to the XmlPullParser method with the same name and
                        // parameter types. A method that XmlPullParser lacks, such as most
                        // AttributeSet getters, ends in NoSuchMethodException.
                        Method pullMethod = XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes());
                        try {
                            return pullMethod.invoke(parser, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective call, so callers see the parser's own
                            // exception, such as XmlPullParserException.
                            throw e.getCause();
                        }
                    });
        } catch (Exception e) {
            // Checked exceptions from building the parser come out unchecked.
            throw new IllegalStateException(e);
        }
    }
}
