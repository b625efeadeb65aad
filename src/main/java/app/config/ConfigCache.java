package app.config;

import tasks.TaskScheduler;
import storage.StorageProvider;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A cache for string key/value entries kept in two maps.
 *
 * <ul>
 *   <li>the SMALL map is loaded from storage and read via {@link #getSmallMap()},</li>
 *   <li>the LARGE map is loaded from storage and is the only map that accepts
 *       writes via {@link #put(String, String)}.</li>
 * </ul>
 *
 * Implementation notes:
 * <ul>
 *   <li>Each map is stored in a {@link ConfigMap} guarded by a private
 *       {@link EntryCache} instance.</li>
 *   <li>Writes mark the map as dirty and schedule a background flush.</li>
 *   <li>Flushing is asynchronous and single-flighted: only one flush task is scheduled per
 *       {@link EntryCache} at a time.</li>
 *   <li>Persistence is performed by
 *       {@link ConfigStorage#writeEntries(String, Map, boolean)}.</li>
 * </ul>
 */
public class ConfigCache {
  private final EntryCache smallCache = new EntryCache(false);
  private final EntryCache largeCache = new EntryCache(true);
  private final AtomicMarkableReference versionMarker = new AtomicMarkableReference(null, false);

  private final String storageKey;
  private final ConfigStorage storage;
  private final TaskScheduler scheduler;

  public ConfigCache(String str, StorageProvider storageProvider, TaskScheduler taskScheduler) {
    this.storageKey = str;
    this.storage = new ConfigStorage(storageProvider);
    this.scheduler = taskScheduler;
  }

  public static String computeHash(String str, StorageProvider storageProvider) {
    return new ConfigStorage(storageProvider).readValue(str);
  }

  /**
   * The constructor leaves both maps empty; create loads both maps and the stored value before
   * returning.
   */
  public static ConfigCache create(String str, StorageProvider storageProvider, TaskScheduler taskScheduler) {
    ConfigStorage configStorage = new ConfigStorage(storageProvider);
    ConfigCache configCache = new ConfigCache(str, storageProvider, taskScheduler);
    ((ConfigMap) configCache.smallCache.cache.getReference()).putAll(configStorage.readEntries(str, false));
    ((ConfigMap) configCache.largeCache.cache.getReference()).putAll(configStorage.readEntries(str, true));
    configCache.versionMarker.set(configStorage.readValue(str), false);
    return configCache;
  }

  public Map getLargeMap() {
    return largeCache.getSnapshot();
  }

  public Map getSmallMap() {
    return smallCache.getSnapshot();
  }

  public boolean put(String str, String str2) {
    return largeCache.put(str, str2);
  }

  /**
   * The mark on cache means entries changed since the last flush.
   */
  private class EntryCache {
    final AtomicMarkableReference cache;
    private final AtomicReference pendingFlush = new AtomicReference(null);
    private final boolean isLarge;

    /**
     * Clearing pendingFlush before flushing lets a put that arrives during the write schedule a
     * new task, so its change is not left unsaved.
     */
    private Void flushTask() {
      pendingFlush.set(null);
      flush();
      return null;
    }

    private void scheduleFlush() {
      // Only one flush task is pending at a time.
      Callable callable = () -> flushTask();

      // Only the caller that installs its callable submits it; later puts rely on the pending task
      // reading the dirty mark when it runs.
      if (pendingFlush.compareAndSet(null, callable)) {
        ConfigCache.this.scheduler.submit(callable);
      }
    }

    private void flush() {
      Map snapshot;
      // Copying the entries and clearing the mark under one lock means a concurrent put either
      // lands in this snapshot or marks the map dirty again.
      synchronized (this) {
        if (cache.isMarked()) {
          snapshot = ((ConfigMap) cache.getReference()).getEntries();
          cache.set(cache.getReference(), false);
        } else {
          snapshot = null;
        }
      }
      // The storage write runs outside the lock so puts are not blocked by it.
      if (snapshot != null) {
        ConfigCache.this.storage.writeEntries(ConfigCache.this.storageKey, snapshot, isLarge);
      }
    }

    public Map getSnapshot() {
      return ((ConfigMap) cache.getReference()).getEntries();
    }

    public EntryCache(boolean isLarge) {
      this.isLarge = isLarge;
      ConfigMap m = new ConfigMap(64, isLarge ? 8192 : 1024);
      cache = new AtomicMarkableReference(m, false);
    }

    public boolean put(String key, String value) {
      synchronized (this) {
        // A rejected put leaves the mark unchanged and schedules nothing.
        if (!((ConfigMap) cache.getReference()).put(key, value)) {
          return false;
        }
        cache.set(cache.getReference(), true);
      }
      // The flush is scheduled outside the synchronized block.
      scheduleFlush();
      return true;
    }
  }
}
