package com.appbrain.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An asynchronous cache that stores its contents on disk.
 */
public final class DiskCache {
  private File dir;
  private int sizeLimit;
  private int maxAgeDays;
  private int maxFiles;
  private ExecutorService executor;

  /**
   * Makes the folder. The cache's work runs in order on one thread of its own, since the cleanup
   * counter in store is not thread safe.
   */
  public DiskCache(File dir, int sizeLimit, int maxAgeDays, int maxFiles) {
    this.dir = dir;
    this.sizeLimit = sizeLimit;
    this.maxAgeDays = maxAgeDays;
    this.maxFiles = maxFiles;
    dir.mkdirs();
    executor = Executors.newSingleThreadExecutor();
  }

  public final int getSizeLimit() {
    return sizeLimit;
  }

  /**
   * The file name is the key's hashCode, which can be negative, for example "-12345". Distinct
   * keys can therefore share a file.
   */
  public final String fileFor(Object key) {
    return new File(dir, String.valueOf(key.hashCode())).getAbsolutePath();
  }

  /** Loads object for key from disk asynchronously, runs callback when done. */
  public final void load(final Object key, final ResultCallback callback) {
    // The callback runs on the executor thread and receives null on a miss, mismatch, expiry or
    // any error.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String fileName = fileFor(key);
          FileInputStream in = new FileInputStream(fileName);
          try {
            ObjectInputStream ois = new ObjectInputStream(in);
            // Each file starts with its key, so a file written for a different key with the same
            // hash reads as a miss.
            if (!ois.readObject().equals(key)) {
              // File exists but is for other object (hash collision)
              callback.onResult(null);
              return;
            }
            long time = ois.readLong();
            // maxAgeDays of 0 or less disables expiry. The product is computed as a long, for
            // example 7 days gives 604800000 ms.
            if (maxAgeDays > 0 && time < System.currentTimeMillis() - maxAgeDays * MS_PER_DAY) {
              // File is too old.
              // Remove and report as missing.
              remove(key);
              callback.onResult(null);
              return;
            }
            Object result = ois.readObject();
            callback.onResult(result);
          } finally {
            in.close();
          }
        } catch (Exception e) {
          callback.onResult(null);
        }
      }
    });
  }

  public final void store(final Object key, final Object value) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String fileName = fileFor(key);
          ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName));
          try {
            // File layout: key, write time in ms, then the value. load() reads in the same order.
            oos.writeObject(key);
            oos.writeLong(System.currentTimeMillis());
            oos.writeObject(value);
          } finally {
            oos.close();
          }
        } catch (Exception e) {
          // Ignored
        }
        // writesUntilCleanup starts at 0, so the first store also runs the cleanup; after that it
        // runs once every 10 stores.
        writesUntilCleanup--;
        if (writesUntilCleanup > 0) {
          return;
        }
        // Don't clean up the folder after every store, do it every 10 writes only.
        writesUntilCleanup = 10;

        // Check if we have too many files and cleanup if so
        File[] files = dir.listFiles();
        if (files == null) {
          return;
        }
        long totalSize = 0;
        final Map<File, Long> lastModified = new HashMap<File, Long>();
        List<File> fileList = new ArrayList<File>(Arrays.asList(files));
        for (File f : fileList) {
          totalSize += f.length();
          lastModified.put(f, f.lastModified());
        }
        int numFiles = fileList.size();
        // Oldest files come first, so the loop below deletes the least recently written entries.
        Collections.sort(fileList, new Comparator<File>() {
          @Override
          public int compare(File a, File b) {
            return lastModified.get(a).compareTo(lastModified.get(b));
          }
        });
        for (int i = 0; i < numFiles; i++) {
          boolean tooMuchSpace = totalSize > sizeLimit;
          // With maxFiles 100, files are deleted until at most 90 remain. Deletion stops only when
          // both the size and the count limits are met.
          boolean tooManyFiles = maxFiles > 0 && (numFiles - i) > (maxFiles - 10);
          if (!tooMuchSpace && !tooManyFiles) {
            break;
          }
          totalSize -= fileList.get(i).length();
          fileList.get(i).delete();
        }
      }
    });
  }

  public final void remove(final Object key) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String fileName = fileFor(key);
          new File(fileName).delete();
        } catch (Exception e) {
          // Ignored
        }
      }
    });
  }

  private static final long MS_PER_DAY = 86400000L;
  private int writesUntilCleanup;
}
