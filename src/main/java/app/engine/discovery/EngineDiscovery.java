/*
 * Finds chess engine binaries that other installed apps offer and describes each one as an
 * EngineInfo. findEngines first fills activityNames by mapping each package to its activation
 * activity. It then queries the provider intent and reads each provider's authority meta-data and
 * its "enginelist" XML resource. An engine entry is added once for each of its targets that
 * matches this device's ABI. activityNames persists between calls and is read by readEngine, so
 * the mapping must run before any engine is read.
 */
package app.engine.discovery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class EngineDiscovery {
	private static final String TAG="b";

	private Context context;
	private String cpuAbi;
	/**
	 * Maps package name to activation activity class name, with later entries overwriting earlier
	 * ones. A provider package with no activation activity gets null from this map.
	 */
	private Map activityNames=new HashMap();

	public EngineDiscovery(Context context) {
		this.context = context;
		cpuAbi = Build.CPU_ABI;
		// Build.CPU_ABI is the device's primary ABI, and it is normalized once here before any
		// target comparison.
		normalizeAbi();
	}

	public List findEngines() {
		// Must run before the provider loop because readEngine looks up activityNames for each
		// engine it adds.
		mapActivationActivities();
		List engineList = new ArrayList();
		Intent intent = new Intent("intent.chess.provider.ENGINE");
		PackageManager packageManager = context.getPackageManager();
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
			// loadProviderEngines returns the list it was given, so this reassignment keeps one
			// list that grows across all providers.
			engineList = loadProviderEngines(engineList, resolveInfo, resolveInfo.activityInfo.packageName);
		}
		return engineList;
	}

	/**
	 * Providers without the authority meta-data entry or without the engine list resource add no
	 * engines.
	 */
	private List loadProviderEngines(List engineList, ResolveInfo resolveInfo, String packageName) {
		if (packageName != null) {
			Log.d(TAG,"found engine provider, packageName="+packageName);
			BaseBundle bundle = resolveInfo.activityInfo.metaData;
			if (bundle != null) {
				String authority = bundle.getString("chess.provider.engine.authority");
				Log.d(TAG,"authority="+authority);
				if (authority!=null) {
					try {
						Resources resources = context.getPackageManager().getResourcesForApplication(resolveInfo.activityInfo.applicationInfo);
						// getIdentifier returns 0 when the package has no such resource, and
						// getXml(0) then throws Resources.NotFoundException, which the catch below
						// logs.
						int resId = resources.getIdentifier("enginelist", "xml", packageName);
						parseEngineList(resources.getXml(resId), authority, engineList, packageName);
					} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
						Log.e(TAG,e.getLocalizedMessage(),e);
					}
				}
			}
		}
		return engineList;
	}

	private void parseEngineList(XmlResourceParser xrp, String authority, List engineList, String packageName) {
		try {
			int eventType = xrp.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				try {
					if (eventType == XmlResourceParser.START_TAG) {
						readEngine(engineList, xrp, authority, packageName);
					}
					eventType = xrp.next();
				} catch (IOException e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		} finally {
			// The parser is closed on every exit path, including after a parse exception.
			xrp.close();
		}
	}

	/**
	 * Target holds ABIs split on '|', escaped because split takes a regex; an entry is added for
	 * each matching target, so a repeated ABI adds the engine twice. An engine without a target
	 * is skipped.
	 */
	private void readEngine(List engineList, XmlResourceParser parser, String authority, String packageName) {
		// Only tags named "engine", in any letter case, are read, and any other start tag is
		// ignored.
		if (parser.getName().equalsIgnoreCase("engine")) {
			String filename = parser.getAttributeValue(null, "filename");
			String name = parser.getAttributeValue(null, "name");
			String target = parser.getAttributeValue(null, "target");
			if (target == null)
				return;
			String[] targets = target.split("\\|");
			for (String targetEntry: targets) {
				// For example, a target of "arm64-v8a|armeabi-v7a" on an "arm64-v8a" device
				// matches the first entry only, so it adds one engine.
				if (cpuAbi.equals(targetEntry)) {
					int engineVersion;
					try {
						PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
						engineVersion = packageInfo.versionCode;
					} catch (PackageManager.NameNotFoundException nameNotFoundException) {
						Log.e(TAG, nameNotFoundException.getMessage());
						// If the package has vanished since the query, the version falls back to 0
						// and the engine is still added.
						engineVersion = 0;
					}
					try {
						String nativeLibraryDir = context.getPackageManager().getApplicationInfo(packageName,0).nativeLibraryDir;
						// Resolves filename inside the provider's native library directory, for
						// example nativeLibraryDir plus "engine.so".
						String enginePath = new File(nativeLibraryDir, filename).getAbsolutePath();
						String activationActivity = (String)activityNames.get(packageName);
						engineList.add(new EngineInfo(name, filename, enginePath, authority, packageName, engineVersion,activationActivity));
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG,e.getLocalizedMessage(),e);
					}
				}
			}
		}
	}

	private void mapActivationActivities() {
		Intent intent = new Intent("intent.chess.provider.ACTIVATION");
		PackageManager packageManager = context.getPackageManager();
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			String packageName = activityInfo.packageName;
			if (packageName != null) {
				activityNames.put(packageName,activityInfo.name);
			}
		}
	}

	private void normalizeAbi() {
		// For example, "armeabi-v6l" becomes "armeabi", so it matches targets written for plain
		// armeabi.
		if (cpuAbi.startsWith("armeabi-v6")) {
			cpuAbi = "armeabi";
		}
	}

}
