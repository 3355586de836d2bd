/*
 * Exercises the key-value store on a fresh temporary directory per test. Each test opens one or
 * more instances on the same directory and name, writes through edits, then opens another instance
 * to check what reached disk. The helpers fill and check are a pair: fill writes one value of each
 * supported type, then overwrites one key and removes another in a second commit, and check
 * asserts exactly that end state. A shared logger collects error messages, so tests can assert
 * whether loading reported a problem.
 */
package com.mi.drariro.kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class KVStoreTest {
    /** Shifts each character, so that nothing is stored as plain text. */
    static final DrariRoKVStore.Encoder SHIFT = new DrariRoKVStore.Encoder() {
        @Override
        public String encode(String in) {
            StringBuilder b = new StringBuilder();
            // Adds one to each UTF-16 code unit, so "text" is stored as "ufyu"; decode subtracts
            // one, and the char cast wraps both ways, so every string round-trips.
            for (char c : in.toCharArray()) b.append((char) (c + 1));
            return b.toString();
        }

        @Override
        public String decode(String in) {
            StringBuilder b = new StringBuilder();
            for (char c : in.toCharArray()) b.append((char) (c - 1));
            return b.toString();
        }
    };

    private String dir;
    /**
     * Messages passed to the logger's error method, in order; warnings are dropped. JUnit makes a
     * new test instance per method, so the list starts empty in each test.
     */
    private final List<String> errors = new ArrayList<>();
    private final DrariRoKVStore.Logger logger = new DrariRoKVStore.Logger() {
        @Override
        public void e(String key, String msg) {
            errors.add(msg);
        }

        @Override
        public void w(String key, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new directory per test, so a reload in one test never sees files another test wrote.
        dir = Files.createTempDirectory("kv").toString() + "/";
    }

    /**
     * Every call builds a separate instance on the same directory and the name "s", so a second
     * call reads only what an earlier one persisted; tests pass null for an unencoded store and
     * SHIFT for an encoded one.
     */
    private DrariRoKVStore open(DrariRoKVStore.Encoder encoder) {
        DrariRoKVStore store = new DrariRoKVStoreImpl(dir, "s", encoder);
        store.setLogger(logger);
        return store;
    }

    private static void fill(DrariRoKVStore store) {
        // HashSet accepts one null member, so this set also checks that a null entry survives
        // storage and reload.
        Set<String> set = new HashSet<>(Arrays.asList("a", "b", null));
        assertTrue(store.edit().putString("str", "text").putInt("int", 7).putLong("long", 1L << 40)
                .putFloat("float", 1.5f).putBoolean("bool", true).putStringSet("set", set)
                .putBytes("bytes", new byte[]{1, 2, 3}).putParcelable("point", new Point(3, 4)).commit());
        // The second commit changes int from 7 to 8 and removes bool, so check sees one
        // transaction layered over another rather than a single write.
        store.edit().putInt("int", 8).remove("bool").commit();
    }

    private static void check(DrariRoKVStore store) {
        assertEquals("text", store.getString("str", null));
        assertEquals(8, store.getInt("int", 0));
        assertEquals(1L << 40, store.getLong("long", 0));
        assertEquals(1.5f, store.getFloat("float", 0), 0);
        assertFalse(store.contains("bool"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", null)), store.getStringSet("set", null));
        assertArrayEquals(new byte[]{1, 2, 3}, store.getBytes("bytes", null));
        assertEquals(new Point(3, 4), store.getParcelable("point", Point.CREATOR, null));
    }

    @Test
    public void storesAreSharedByName() {
        String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        // Expects the very same instance whether the store is looked up through the application
        // context or through the path of its files directory.
        assertSame(DrariRoKVStores.get(RuntimeEnvironment.getApplication(), "n"), DrariRoKVStores.get(files, "n"));
    }

    @Test
    public void reloadEqualsWhatWasWritten() {
        DrariRoKVStore store = open(null);
        fill(store);
        check(store);
        // A second instance must load the same state from disk, and no error may have been logged
        // along the way.
        check(open(null));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void encodedDataRoundTripsAndHidesThePlainText() throws Exception {
        fill(open(SHIFT));
        check(open(SHIFT));
        // Latin-1 maps every byte to one char, so the search sees the raw file; with SHIFT, "text"
        // should appear only in its shifted form.
        String raw = new String(Files.readAllBytes(new File(dir, "s.kvt").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("text"));
    }

    @Test
    public void applyWritesInTheBackground() throws Exception {
        DrariRoKVStore store = open(null);
        store.edit().putString("k", "v").apply();
        // The writing instance sees the value in memory at once, before any disk write has
        // happened.
        assertEquals("v", store.getString("k", null));
        // apply returns at once, so this polls a fresh instance up to 500 times at 10 ms, about 5
        // s, until the background write shows up on disk.
        for (int i = 0; i < 500 && open(null).getString("k", null) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("v", open(null).getString("k", null));
    }

    @Test
    public void largeTransactionFileIsCompactedIntoTheSnapshot() {
        DrariRoKVStore store = open(SHIFT);
        fill(store);
        // One value of COMPACT_BYTES characters pushes the transaction file past the compaction
        // size in a single commit.
        char[] big = new char[(int) DrariRoKVStoreImpl.COMPACT_BYTES];
        Arrays.fill(big, 'x');
        store.edit().putString("big", new String(big)).commit();
        // After that commit the snapshot s.kv exists and the transaction file is gone, so
        // everything was folded into the snapshot.
        assertTrue(new File(dir, "s.kv").exists());
        assertFalse(new File(dir, "s.kvt").exists());
        // A commit made after compaction must still be read back together with the snapshot.
        store.edit().putString("after", "1").commit();
        DrariRoKVStore reloaded = open(SHIFT);
        check(reloaded);
        assertEquals(big.length, reloaded.getString("big", "").length());
        assertEquals("1", reloaded.getString("after", null));
    }

    @Test
    public void corruptTransactionIsDetectedAndEarlierOnesKept() throws Exception {
        DrariRoKVStore store = open(null);
        store.edit().putString("first", "1").commit();
        store.edit().putString("second", "2").commit();
        File file = new File(dir, "s.kvt");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Changes one byte 12 bytes before the end, which the test expects to fall within the
            // second transaction only.
            f.seek(f.length() - 12);
            f.write(0x55);
        }
        DrariRoKVStore reloaded = open(null);
        assertEquals("1", reloaded.getString("first", null));
        assertNull(reloaded.getString("second", null));
        assertFalse(errors.isEmpty());
        // After dropping the damaged record the store must still accept writes, and a new instance
        // must read them back.
        reloaded.edit().putString("third", "3").commit();
        assertEquals("3", open(null).getString("third", null));
    }

    @Test
    public void clearThenPutsKeepsOnlyTheNewKeysAndTellsListeners() {
        DrariRoKVStore store = open(null);
        fill(store);
        final List<String> changed = new ArrayList<>();
        store.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                changed.add(key);
            }
        });
        // clear is called after the put, yet "new" must survive, so within one edit the clear is
        // applied before the puts.
        store.edit().putString("new", "n").clear().commit();
        Map<String, ?> all = open(null).getAll();
        assertEquals(1, all.size());
        assertEquals("n", all.get("new"));
        // Listeners get null for the clear first, then one call for the put key.
        assertEquals(Arrays.asList(null, "new"), changed);
    }

    @Test
    public void transactionsWithOneCommitTimeAreAllRead() throws Exception {
        // Two transactions share commit time 5 and are written back to back into one stream;
        // reading must return both, so equal times are not treated as duplicates.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String key : new String[]{"a", "b"}) {
            Transaction t = new Transaction();
            t.update(key, key);
            t.setMemoryCommitTime(5);
            t.commitTransactionToOutputStream(out, null);
        }
        Set<Transaction> read = Transaction.generateTransactionsFromInputStream(
                new ByteArrayInputStream(out.toByteArray()), null, null).first;
        assertEquals(2, read.size());
    }
}
