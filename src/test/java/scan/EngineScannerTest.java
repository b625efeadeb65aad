/*
 * Checks that EngineScanner finds engines offered by other installed apps. Each fake provider is
 * installed in Robolectric's package manager with an activity answering
 * "intent.chess.provider.ENGINE", optional authority meta-data, and an xml/enginelist resource
 * served from a string through a proxied pull parser. The assertions show what the scanner
 * accepts. An app counts only when it has the authority meta-data and the list. An engine counts
 * only when its "|"-separated target names the device ABI. Its path is the provider's native
 * library directory plus the file name.
 */
package scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import app.engine.discovery.EngineInfo;

@RunWith(RobolectricTestRunner.class)
public class EngineScannerTest {
    private static final String PROVIDER = "org.example.chessengines";
    /**
     * Every fake provider gets this native library directory, and the expected engine path is
     * built from it.
     */
    private static final String LIB_DIR = "/data/app/org.example.chessengines/lib";

    @Test
    public void findsTheEnginesAnInstalledProviderOffersForThisAbi() {
        Context context = RuntimeEnvironment.getApplication();
        // The target is built from Build.CPU_ABI, so the match holds for whatever ABI the runtime
        // reports.
        String abi = Build.CPU_ABI;
        String engineList = "<enginelist>"
                + "<engine name=\"Stockfish 15\" filename=\"libstockfish.so\" target=\"other-abi|" + abi + "\"/>"
                + "<engine name=\"Other engine\" filename=\"libother.so\" target=\"other-abi\"/>"
                + "</enginelist>";
        registerProvider(context, PROVIDER, "org.example.chessengines.provider", engineList);
        // an app answering the intent without the authority meta-data offers nothing
        registerProvider(context, "org.example.noauthority", null, engineList);

        List<EngineInfo> engines = EngineScanner.scan(context);

        // One engine remains. "Other engine" targets only other-abi, and the app without the
        // authority adds nothing; otherwise its Stockfish copy would make two.
        assertEquals(1, engines.size());
        assertEquals("Stockfish 15", engines.get(0).getName());
        assertEquals("libstockfish.so", engines.get(0).getFileName());
        assertEquals(LIB_DIR + "/libstockfish.so", engines.get(0).getPath());
    }

    @Test
    public void aProviderWithoutTheEngineListOrAnEngineWithoutTargetIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        // A null list makes getIdentifier return 0 for this package, as if the app had no
        // enginelist resource.
        registerProvider(context, "org.example.nolist", "org.example.nolist.provider", null);
        registerProvider(context, PROVIDER, "org.example.chessengines.provider", "<enginelist>"
                + "<engine name=\"Untargeted\" filename=\"libuntargeted.so\"/>"
                + "<engine name=\"Stockfish 15\" filename=\"libstockfish.so\" target=\"" + Build.CPU_ABI + "\"/>"
                + "</enginelist>");

        List<EngineInfo> engines = EngineScanner.scan(context);

        // The untargeted engine and the list-less provider are both skipped, and the scan still
        // returns the valid engine.
        assertEquals(1, engines.size());
        assertEquals("Stockfish 15", engines.get(0).getName());
    }

    /** An installed app with an activity for the engine intent and its xml/enginelist resource, if any. */
    private static void registerProvider(Context context, String packageName, String authority, String engineList) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nativeLibraryDir = LIB_DIR;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Installing the PackageInfo makes the package and its ApplicationInfo known to the shadow
        // package manager.
        packageManager.installPackage(packageInfo);

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".EngineProviderActivity";
        resolveInfo.activityInfo.applicationInfo = applicationInfo;
        resolveInfo.activityInfo.metaData = new Bundle();
        if (authority != null) {
            resolveInfo.activityInfo.metaData.putString("chess.provider.engine.authority", authority);
        }
        // Each call adds one more resolve entry for the same action, so both providers registered
        // in a test answer the intent.
        packageManager.addResolveInfoForIntent(new Intent("intent.chess.provider.ENGINE"), resolveInfo);

        Resources own = context.getResources();
        // This static map gives the Resources handed out for a package name. The anonymous
        // subclass answers only the engine list lookups and passes everything else to the app's
        // own assets.
        ShadowPackageManager.resources.put(packageName,
                new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String defType, String defPackage) {
                        // Id 1 is returned only for xml/enginelist in this package and only when a
                        // list was given. 0 is the platform's value for a resource that was not
                        // found.
                        return engineList != null && "enginelist".equals(name) && "xml".equals(defType)
                                && packageName.equals(defPackage) ? 1 : 0;
                    }

                    @Override
                    public XmlResourceParser getXml(int id) {
                        // Only id 1 is served from the string, and any other id goes to the real
                        // resources.
                        return id == 1 ? xmlParser(engineList) : super.getXml(id);
                    }
                });
    }

    /** The provider's compiled XML as the platform hands it out: a pull parser over the text. */
    private static XmlResourceParser xmlParser(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // XmlResourceParser is an interface, so a dynamic proxy forwards each call to the
            // XmlPullParser method with the same name and parameter types on the string parser.
            return (XmlResourceParser) Proxy.newProxyInstance(EngineScannerTest.class.getClassLoader(),
                    new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> {
                        // close is answered here as a no-op, before any lookup on XmlPullParser.
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        Method pullMethod = XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes());
                        try {
                            return pullMethod.invoke(parser, args);
                        } catch (InvocationTargetException e) {
                            // The reflective call's wrapper is removed so the caller sees the
                            // parser's own exception, such as an XmlPullParserException.
                            throw e.getCause();
                        }
                    });
        } catch (Exception e) {
            // setInput can throw a checked XmlPullParserException, which is wrapped here because
            // this method declares none.
            throw new IllegalStateException(e);
        }
    }
}
