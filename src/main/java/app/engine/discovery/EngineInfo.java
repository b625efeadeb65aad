package app.engine.discovery;

/**
 * An engine that an installed provider app offers for this device's ABI: its name, its file name
 * in the provider's engine list, and the file's path in the provider's native library folder,
 * with the provider's authority, package, version code and activation activity.
 */
public class EngineInfo {
	private final String name;
	private final String fileName;
	private final String path;
	private final String authority;
	private final String packageName;
	private final int versionCode;
	private final String activationActivity;

	/**
	 * Values are kept as given, with no checks.
	 */
	public EngineInfo(String name, String fileName, String path, String authority, String packageName,
			int versionCode, String activationActivity) {
		this.name = name;
		this.fileName = fileName;
		this.path = path;
		this.authority = authority;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.activationActivity = activationActivity;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The path names the file in the provider's native library folder, while the file name is its
	 * entry in the provider's list.
	 */
	public String getPath() {
		return path;
	}
}
