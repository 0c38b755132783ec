/*
 * Keeps string and long preferences in two in-memory maps and persists them to
 * files/ab/<name>.dat, with one shared instance per name created by getInstance. The first access
 * loads that file, or imports an existing SharedPreferences file of the same name if there is no
 * .dat file yet. The editor changes the maps at once; apply and commit only bump a write counter
 * and schedule writeTask 100 ms later. writeTask copies the maps, encodes them as untagged
 * protobuf strings and int64s with a separator after each section, and writes a temporary file
 * that it renames over the target.
 */
package com.appbrain.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SharedPreferences-like key-value store that is persisted to a file.
 * Instances are shared per name.
 */
public final class PrefsStore {
  private final File file;
  /**
   * Both maps are keyed by preference name; a key can appear in both if it was put as a string and
   * as a number.
   */
  private final Map stringValues = new HashMap();
  private final Map longValues = new HashMap();
  final AtomicBoolean writeScheduled = new AtomicBoolean();
  /**
   * writeCount goes up on every apply, and flushedCount holds the count last written to disk;
   * starting at -1 means any count, even 0, is newer.
   */
  private final AtomicInteger writeCount = new AtomicInteger(0);
  private final AtomicInteger flushedCount = new AtomicInteger(-1);

  /**
   * Locking on flushedCount lets only one write run at a time; a run that finds no apply since the
   * last successful write returns without touching the file.
   */
  Runnable writeTask = new Runnable() {
    @Override
    public void run() {
      try {
        synchronized (flushedCount) {
          int currentWriteCount = writeCount.get();
          if (currentWriteCount <= flushedCount.get()) {
            return;
          }

          ByteArrayOutputStream bos = new ByteArrayOutputStream(32768);
          CodedOutputStream out = CodedOutputStream.newInstance(bos, 128);
          Map strings, longs;
          // Copying under the store lock keeps puts and gets from waiting on the disk I/O that
          // follows.
          synchronized (PrefsStore.this) {
            // Get copies of maps in a synchronized manner
            strings = new HashMap(stringValues);
            longs = new HashMap(longValues);
          }
          // The file format is key/value string pairs, then SEPARATOR, then key/int64 pairs, then
          // SEPARATOR, which is the order load reads them back.
          for (Map.Entry<String, String> entry
              : (Set<Map.Entry<String, String>>) strings.entrySet()) {
            out.writeStringNoTag(entry.getKey());
            out.writeStringNoTag(entry.getValue());
          }
          out.writeStringNoTag(SEPARATOR);
          for (Map.Entry<String, Long> entry : (Set<Map.Entry<String, Long>>) longs.entrySet()) {
            out.writeStringNoTag(entry.getKey());
            out.writeInt64NoTag(entry.getValue());
          }
          out.writeStringNoTag(SEPARATOR);
          out.flush();
          bos.close();
          byte[] data = bos.toByteArray();
          // Write to a temporary file and rename it
          File tmp = new File(file.getPath() + ".tmp");
          writeBytes(tmp, data);
          // The target is made writable first so the rename can replace it.
          makeWritable(file);
          boolean written = tmp.renameTo(file);
          // If the rename fails, the target is deleted and the rename retried; if that also fails,
          // the data is written straight into the target file.
          if (!written) {
            // Retry after removing the old file.
            Logger.log("rename " + tmp + " to " + file + " failed.");
            if (!file.delete()) {
              Logger.log("unable to delete file " + file);
            }
            if (!tmp.exists()) {
              Logger.log("temp file is gone after failed rename " + tmp);
            } else if (tmp.renameTo(file)) {
              Logger.log("rename succeeded after deleting target file");
              written = true;
            }
          }
          if (!written) {
            // If we still could not rename, just write the file directly.
            Logger.log("writing file directly");
            writeBytes(file, data);
          }
          // The count was read before the maps were copied, so an apply made during this write
          // leaves writeCount higher and the next run writes again.
          flushedCount.set(currentWriteCount);
        }
      } catch (Exception e) {
        // flushedCount is not updated here, so the next scheduled run retries the full write.
        Logger.log("Couldn't write to " + file, e);
      }
    }
  };

  private final static String SEPARATOR = "~~%%!!";
  private final static HashMap<String, PrefsStore> sInstances = new HashMap();

  /**
   * Get an instance for the given name.
   */
  public static PrefsStore getInstance(String name, Context context) {
    // The lock on sInstances makes loading or importing happen once per name, even when several
    // threads ask at the same time.
    synchronized (sInstances) {
      PrefsStore instance = sInstances.get(name);
      if (instance != null) {
        return instance;
      }
      File dir = new File(context.getFilesDir(), "ab");
      dir.mkdirs();
      File file = new File(dir, name + ".dat");
      instance = new PrefsStore(file);
      // Import runs only when no .dat file exists and shared_prefs holds <name>.xml.
      if (file.exists()) {
        instance.load();
      } else {
        // Check if we have a sharedprefs file we need to import
        String dataDir = context.getFilesDir().getParent();
        File sharedPrefsDir = new File(dataDir, "shared_prefs");
        String fileName = name + ".xml";
        if (new File(sharedPrefsDir, fileName).exists()) {
          instance.importFrom(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        }
      }
      sInstances.put(name, instance);
      return instance;
    }
  }

  /**
   * Integers and booleans become longs, with true as 1 and false as 0; floats, string sets and
   * other types are only logged and dropped.
   */
  private synchronized void importFrom(SharedPreferences pref) {
    for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
      Object v = entry.getValue();
      if (v instanceof String) {
        stringValues.put(entry.getKey(), (String) v);
      } else if (v instanceof Integer) {
        longValues.put(entry.getKey(), (long) ((Integer) v));
      } else if (v instanceof Long) {
        longValues.put(entry.getKey(), (Long) v);
      } else if (v instanceof Boolean) {
        longValues.put(entry.getKey(), ((Boolean) v) ? 1L : 0L);
      } else {
        Logger.log("Unhandled value type:  " + entry.getKey() + " " + v + " " + v.getClass());
      }
    }
    // Schedules a write that creates the .dat file, so later launches load it instead of importing
    // again.
    edit().commit();
  }

  private static void makeWritable(File f) {
    // Does nothing for a missing file or one that is already writable.
    if (!f.exists() || f.canWrite()) {
      return;
    }
    Logger.log("making file " + f + " writable.");
    f.setWritable(true);
  }

  // Writes a byte array to a file, first making the file writable.
  private static void writeBytes(File f, byte[] data) throws IOException {
    makeWritable(f);
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(f);
      os.write(data);
    } finally {
      Streams.closeQuietly(os);
    }
  }

  private PrefsStore(File file) {
    this.file = file;
  }

  /**
   * Values read before an error stay in the maps; only an InvalidProtocolBufferException, such as
   * from a truncated file, deletes the file, while other errors leave it in place.
   */
  private void load() {
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file), 32768);
      CodedInputStream in = CodedInputStream.newInstance(is);
      synchronized (this) {
        while (true) {
          String key = in.readString();
          if (SEPARATOR.equals(key)) {
            break;
          }
          String value = in.readString();
          stringValues.put(key, value);
        }
        while (true) {
          String key = in.readString();
          if (SEPARATOR.equals(key)) {
            break;
          }
          long value = in.readInt64();
          longValues.put(key, value);
        }
      }
    } catch (Exception e) {
      Logger.log("Error reading from " + file, e);
      if (e instanceof InvalidProtocolBufferException) {
        // Delete the file if the serialized one could not be read
        try {
          file.delete();
        } catch (Exception ignore) {
          // Ignore exceptions on delete
        }
      }
    } finally {
      Streams.closeQuietly(is);
    }
  }

  /**
   * Get an integer stored for a given key, or defValue if not found.
   */
  public final synchronized int getInt(String key, int defValue) {
    // Stored longs are cast down, so a value saved by putLong above the int range comes back
    // truncated.
    Long v = (Long) longValues.get(key);
    if (v == null) {
      return defValue;
    } else {
      return (int) v.longValue();
    }
  }

  public final synchronized long getLong(String key, long defValue) {
    Long v = (Long) longValues.get(key);
    return v == null ? defValue : v;
  }

  /**
   * Use the returned editor to modify the shared prefs.
   */
  public final SharedPreferences.Editor edit() {
    // Unlike SharedPreferences, each put, remove or clear changes the maps as soon as it is
    // called; apply and commit only schedule saving to disk.
    return new SharedPreferences.Editor() {
      @Override
      public void apply() {
        writeCount.incrementAndGet();
        // Only the first apply in a quiet period schedules the delayed write; later applies just
        // raise writeCount, and that one write picks them up.
        if (writeScheduled.compareAndSet(false, true)) {
          // Postpone writing the prefs for a short time
          Scheduler.schedule(new Runnable() {
            @Override
            public void run() {
              // Cleared before writing, so an apply() during the write schedules another one.
              writeScheduled.set(false);
              writeTask.run();
            }
          }, 100L);
        }
      }

      @Override
      public SharedPreferences.Editor clear() {
        synchronized (PrefsStore.this) {
          stringValues.clear();
          longValues.clear();
          return this;
        }
      }

      @Override
      public boolean commit() {
        // Returns true at once without waiting for the disk write or reporting its failure.
        apply();
        return true;
      }

      @Override
      public SharedPreferences.Editor putBoolean(String key, boolean value) {
        synchronized (PrefsStore.this) {
          longValues.put(key, value ? 1L : 0L);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putFloat(String key, float value) {
        synchronized (PrefsStore.this) {
          // The float is stored as its bit pattern, e.g. 1.0f becomes 1065353216.
          longValues.put(key, (long) Float.floatToIntBits(value));
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putInt(String key, int value) {
        synchronized (PrefsStore.this) {
          longValues.put(key, (long) value);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putLong(String key, long value) {
        synchronized (PrefsStore.this) {
          longValues.put(key, value);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putString(String key, String value) {
        synchronized (PrefsStore.this) {
          stringValues.put(key, value);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putStringSet(String key, Set<String> value) {
        throw new UnsupportedOperationException();
      }

      @Override
      public SharedPreferences.Editor remove(String key) {
        // A key is removed from both maps, since the type it was stored under is not tracked.
        synchronized (PrefsStore.this) {
          stringValues.remove(key);
          longValues.remove(key);
          return this;
        }
      }
    };
  }

  /**
   * Get a string stored for a given key, or defValue if not found.
   */
  public final synchronized String getString(String key, String defValue) {
    String v = (String) stringValues.get(key);
    return v == null ? defValue : v;
  }

  public final synchronized boolean contains(String key) {
    return stringValues.containsKey(key) || longValues.containsKey(key);
  }
}
