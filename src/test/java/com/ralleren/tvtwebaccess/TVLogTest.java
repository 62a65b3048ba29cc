/*
 * Tests TVLog's static logging calls: filtering of logcat output by level and by excluded tag, the
 * error history, one-line list formatting, and writing to log files with rollover. TVLog keeps its
 * settings and history in static state, so every test ends by restoring the defaults. The error
 * history is filled on a thread of its own, so tests wait through historyWhen instead of reading
 * it at once.
 */
package com.ralleren.tvtwebaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * Jobs 10 to 13: TVLog through its public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class TVLogTest {
    @After
    public void restoreDefaults() {
        // Puts back the level, the file setting and the history size that the other tests assume
        // (5, 0 and 5), and empties the history, because these settings are static and outlive a
        // single test.
        TVLog.setLogLevel(5);
        TVLog.setLogToFile(0);
        TVLog.setHistorySize(5);
        TVLog.resetHistory();
    }

    /**
     * Collects only the message texts that Robolectric captured for the tag, in the order they
     * were logged.
     */
    private static List<String> logcat(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** The error history fills from a thread of its own: waits until it holds what is expected. */
    private static ArrayList<TVLog.TVErrorEntry> historyWhen(Predicate<List<TVLog.TVErrorEntry>> expected) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds, and returns the history even
        // if the condition never held, so a failing assertion then reports it.
        for (int i = 0; i < 500 && !expected.test(TVLog.getHistory()); i++)
            Thread.sleep(10);
        return TVLog.getHistory();
    }

    @Test
    public void logcatKeepsToTheLevelAndTheExcludedTags() {
        // At the default level, messages with this tag never reach logcat.
        TVLog.v("TVString", "excluded");
        TVLog.d("TVString", "excluded");
        TVLog.i("TVString", "excluded");
        // At level 4 the verbose line is dropped while debug, info and warnings pass; the repeated
        // "warning 10" appears only once in the expected list.
        TVLog.setLogLevel(4);
        TVLog.v("Job10", "verbose");
        TVLog.d("Job10", "debug");
        TVLog.i("Job10", "info");
        TVLog.w("Job10", "warning 10");
        TVLog.w("Job10", "warning 10");
        TVLog.w("Job10", "other warning");
        // At level 0 even an error is kept out of logcat.
        TVLog.setLogLevel(0);
        TVLog.e("Job10", "not shown");

        assertEquals(Arrays.asList("debug", "info", "warning 10", "other warning"), logcat("Job10"));
        assertTrue(logcat("TVString").isEmpty());
    }

    @Test
    public void errorHistoryMergesRepeatsCapsAndAges() throws InterruptedException {
        TVLog.setHistorySize(2);
        TVLog.e("Job11", "first");
        historyWhen(h -> h.size() == 1);
        TVLog.e("Job11", "first");
        // A repeat of the same error raises the count of the existing entry to 2 instead of adding
        // a second entry.
        ArrayList<TVLog.TVErrorEntry> history = historyWhen(h -> h.get(0).count == 2);
        assertEquals(1, history.size());
        assertNotNull(history.get(0).last);

        // Changing the returned entry does not change the stored one, so getHistory hands out
        // copies.
        history.get(0).count = 99;
        assertEquals(2, TVLog.getHistory().get(0).count);

        TVLog.e("Job11", "second");
        historyWhen(h -> h.size() == 2);
        // With the size capped at 2, "third" pushes out "first", the oldest entry.
        TVLog.e("Job11", "third");
        history = historyWhen(h -> h.get(h.size() - 1).error.equals("third"));
        assertEquals(Arrays.asList("second", "third"), Arrays.asList(history.get(0).error, history.get(1).error));

        long now = new Date().getTime();
        // The static list is edited directly to age the entries; the next getHistory call prunes
        // it, as the size check of 1 on the underlying list shows.
        TVLog.errorHistory.get(0).date = new Date(now - 5 * 60 * 1000);
        TVLog.errorHistory.get(1).date = new Date(now - 6 * 60 * 1000);
        assertEquals("third", TVLog.getHistory().get(0).error);
        assertEquals(1, TVLog.errorHistory.size());
        // An entry dated ten minutes back is removed as well, which leaves the history empty.
        TVLog.errorHistory.get(0).date = new Date(now - 10 * 60 * 1000);
        assertTrue(TVLog.getHistory().isEmpty());
    }

    @Test
    public void formatsListsOnOneInfoLine() {
        // Values are written as two-digit lowercase hex (1 as 01, 255 as ff), with the count in
        // parentheses; a null list prints as "<empty>" with no count.
        TVLog.integerArrayHex("Job12", "bytes", new int[]{1, 255});
        TVLog.integerList("Job12", "numbers", Arrays.asList(3, 40));
        TVLog.list("Job12", "names", Arrays.asList("a", "b"));
        TVLog.list("Job12", "none", null);

        assertEquals(Arrays.asList("bytes (2): 01 ff", "numbers (2): 3 40", "names (2): a b", "none: <empty>"), logcat("Job12"));
    }

    @Test
    public void writesLogFilesUnderTheLevelAndRollsOver() throws Exception {
        // As in a new process: the paths are built from this test's storage directory.
        ReflectionHelpers.setStaticField(TVLog.class, "logFile1", null);
        ReflectionHelpers.setStaticField(TVLog.class, "logFile2", null);
        TVLog.i("Job13", "before");
        File file1 = new File((String) ReflectionHelpers.getStaticField(TVLog.class, "logFile1"));
        File file2 = new File((String) ReflectionHelpers.getStaticField(TVLog.class, "logFile2"));
        assertEquals(new File(TVUtils.getStorageDirectory(), "tvslide/tvslide1.log"), file1);
        assertTrue(file1.getParentFile().isDirectory());
        // With file logging at its default, the directory is created but no file is written.
        assertFalse(file1.exists());

        TVLog.setLogToFile(3);
        TVLog.e("Job13", "boom");
        TVLog.i("Job13", "hello");
        TVLog.d("Job13", "hidden");
        List<String> lines = Files.readAllLines(file1.toPath());
        assertEquals(2, lines.size());
        // Error lines carry an "ERROR" marker after the time, while info lines have none; the
        // hidden debug line is left out at level 3.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{1,2}:\\d{1,2}:\\d{1,2} - ERROR - Job13 - boom"));
        assertTrue(lines.get(1), lines.get(1).matches("\\d{1,2}:\\d{1,2}:\\d{1,2} - Job13 - hello"));

        // Past the maximum length the lines go on in the second file (a sparse file stands for a full one).
        try (RandomAccessFile full = new RandomAccessFile(file1, "rw")) {
            // Makes the first file one byte longer than the limit without writing that much data.
            full.setLength(256 * 1024 * 1000 + 1);
        }
        TVLog.w("Job13", "next");
        assertTrue(Files.readAllLines(file2.toPath()).get(0).endsWith(" - Job13 - next"));
        // Removes both files so they do not stay behind in the storage directory.
        file1.delete();
        file2.delete();
    }
}
