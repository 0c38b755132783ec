/*
 * Tests DiskCache: entries read back until removed, a key is matched by value and not only by
 * hash, entries past a maximum age read as misses and are deleted, and the first store trims old
 * files in the folder. The constructor takes the folder, a byte limit, a maximum age in days (0
 * for none) and a further limit, which is 0 in the size test. Each entry file is written with the
 * key, a timestamp and the value, the layout writeEntry copies.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class DiskCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Turns load's callback into a future with a five-second wait, so a callback that never comes
     * fails the test instead of hanging it.
     */
    private static Object load(DiskCache cache, Object key) throws Exception {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        cache.load(key, result::complete);
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void storedValueLoadsBackUntilRemoved() throws Exception {
        // A subfolder that doesn't exist yet, so storing must cope with creating it.
        DiskCache cache = new DiskCache(new File(folder.getRoot(), "cache"), 100000, 7, 100);
        cache.store("key", new int[] {1, 2, 3});

        assertEquals("[1, 2, 3]", Arrays.toString((int[]) load(cache, "key")));
        assertNull(load(cache, "other key"));
        cache.remove("key");
        assertNull(load(cache, "key"));
    }

    @Test
    public void keyWithTheSameHashCodeReadsAsMiss() throws Exception {
        DiskCache cache = new DiskCache(folder.getRoot(), 100000, 7, 100);
        // Both strings hash to 2112 (65 * 31 + 97 and 66 * 31 + 66), so a cache that checked only
        // hash codes would give "BB" the value of "Aa".
        assertEquals("Aa".hashCode(), "BB".hashCode());
        cache.store("Aa", "value");

        assertNull(load(cache, "BB"));
        assertEquals("value", load(cache, "Aa"));
    }

    @Test
    public void entryOlderThanMaxAgeReadsAsMissAndIsRemoved() throws Exception {
        // A maximum age of 1 day; the entry below is stamped 2 days ago (2 * 86400000 ms), so it
        // is past the limit.
        DiskCache cache = new DiskCache(folder.getRoot(), 100000, 1, 100);
        File file = new File(cache.fileFor("key"));
        writeEntry(file, "key", System.currentTimeMillis() - 2 * 86400000L, "value");
        assertNull(load(cache, "key"));
        // The removal is queued behind that load, so a second load waits for it.
        assertNull(load(cache, "key"));
        // The stale entry's file is gone once the queued removal has run.
        assertFalse(file.exists());

        // With no maximum age the same entry is kept.
        DiskCache forever = new DiskCache(folder.getRoot(), 100000, 0, 100);
        // Written again because the first cache deleted the file above.
        writeEntry(file, "key", System.currentTimeMillis() - 2 * 86400000L, "value");
        assertEquals("value", load(forever, "key"));
    }

    @Test
    public void firstStoreDeletesOldestFilesOverTheSizeOrCountLimit() throws Exception {
        File bySize = folder.newFolder("size");
        oldFiles(bySize, 3, 1000);
        // 3 files of 1000 bytes come to 3000, over the 2500 limit, so the oldest, old0, must go;
        // old1, old2 and the new entry remain.
        DiskCache sizeLimited = new DiskCache(bySize, 2500, 0, 0);
        sizeLimited.store("new", "value");
        assertEquals("value", load(sizeLimited, "new"));
        assertEquals(new HashSet<>(Arrays.asList("old1", "old2", sizeLimited.fileFor("new"))),
                names(bySize));

        File byCount = folder.newFolder("count");
        oldFiles(byCount, 5, 10);
        // Five 10-byte files are well under the byte limit, so the count limit of 12 is what must
        // delete old0 to old3 here.
        DiskCache countLimited = new DiskCache(byCount, 100000, 0, 12);
        countLimited.store("new", "value");
        assertEquals("value", load(countLimited, "new"));
        assertEquals(new HashSet<>(Arrays.asList("old4", countLimited.fileFor("new"))),
                names(byCount));
    }

    /**
     * Writes an entry the way the cache is expected to read it: key object, store time in epoch
     * milliseconds, then the value.
     */
    private static void writeEntry(File file, Object key, long time, Object value)
            throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(key);
        out.writeLong(time);
        out.writeObject(value);
        out.close();
    }

    /** Files old0, old1, ... of the given size, each older than the next. */
    private static void oldFiles(File dir, int count, int size) throws Exception {
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "old" + i);
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[size]);
            out.close();
            // Ages go down with i: for count 3, old0 is 3 minutes old and old2 is 1 minute old, so
            // old0 is oldest.
            file.setLastModified(System.currentTimeMillis() - (count - i) * 60000L);
        }
    }

    private static HashSet<String> names(File dir) {
        HashSet<String> names = new HashSet<>();
        for (File file : dir.listFiles()) {
            // Planted files are compared by name and cache files by absolute path, since fileFor
            // is compared as a full path in the asserts.
            names.add(file.getName().startsWith("old") ? file.getName() : file.getAbsolutePath());
        }
        return names;
    }
}
