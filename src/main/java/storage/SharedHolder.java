package storage;

/**
 * State shared by the app's screens for the whole process, created once by the application.
 */
public class SharedHolder {
}
