package app.jvm;

/**
 * Class that provides various utility methods for detecting the
 * version of the currently running Java virtual machine.
 */
public abstract class JavaVersion {

    private static final int MAJOR_VERSION = parseMajorVersion();

    /**
     * Returns the <em>major version</em> of the current Java virtual machine.
     * For version strings starting with "1." the second part is returned.
     */
    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Returns true if the current Java virtual is major version 9 or greater.
     */
    public static boolean isJava9OrLater() {
        return MAJOR_VERSION >= 9;
    }

    private static int parseMajorVersion() {
        // Splits on dot or underscore, e.g. "1.8.0_292" gives ["1","8","0","292"] and "11.0.2"
        // gives ["11","0","2"].
        final String[] parts = System.getProperty("java.version").split("[._]");
        final int first = Integer.parseInt(parts[0]);
        // The legacy "1.x" scheme maps to x, so "1.8" gives 8 while "17" stays 17.
        if (first == 1 && parts.length > 1) {
            return Integer.parseInt(parts[1]);
        } else {
            return first;
        }
    }


}
