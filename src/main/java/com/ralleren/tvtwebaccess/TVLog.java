package com.ralleren.tvtwebaccess;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class writes logs in a logcat and in a history, depending on minimum log level and minimum history size of warnings to store.
 */
public class TVLog {
    /**
     * This structure defines an error.
     */
    public static class TVErrorEntry {
        /**
         * date is the first occurrence, last the latest repeat (null until a repeat), count the
         * number of occurrences.
         */
        public String error = "";
        public String tag = "";
        public Date date = null;
        public Date last = null;
        public int count = 1;

        /**
         * This is the copy constructor.
         * @param source source of the copy
         */
        public TVErrorEntry(TVErrorEntry source) {
            // Copies fields one by one; the Date objects are shared with the source, not cloned.
            this.date = source.date;
            this.last = source.last;
            this.tag = source.tag;
            this.error = source.error;
            this.count = source.count;
        }

        /**
         * This creates a new error.
         * @param tag logcat tag
         * @param error error text
         */
        public TVErrorEntry(String tag, String error) {
            this.date = new Date();

            this.tag = tag;
            this.error = error;
        }

        /**
         * This override is used to get the equality of two errors.
         * @param o object of comparison
         * @return true if both errors are identical
         */
        public boolean equals(Object o) {
            // Dates and count are ignored, so repeats of the same tag and text compare equal and
            // can be merged.
            if (o instanceof TVErrorEntry) {
                TVErrorEntry other = (TVErrorEntry) o;

                return (other.error.equals(error) && other.tag.equals(tag));
            }
            return false;
        }
    }

    // Class internal constants
    public static final String[] excludedTags = {"TVString", "TVStringParser", "TVXmlReader"};   // Ignored tags

    // Internal variables
    public static ArrayList<TVErrorEntry> errorHistory = new ArrayList<>();
    /**
     * Shared by all tags: a warning is suppressed in logcat only when its text equals the previous
     * warning's.
     */
    private static String lastWarning = "";
    private static int historySize = 5;
    /**
     * Logcat receives a message of level n only when logLevel > n (error 0, warning 1, info 2,
     * debug 3, verbose 4), so 5 shows everything and 0 nothing.
     */
    private static int logLevel = 5;
    /**
     * Same threshold scheme for the log files; 0 writes nothing.
     */
    private static int logToFile = 0;
    /**
     * 262,144,000 bytes; the product fits in an int before widening.
     */
    private static final long maxLength = 256 * 1024 * 1000;       // Maximum file length before automatic reset (rollover buffer)
    private static String logFile1 = null;
    private static String logFile2 = null;

    /**
     * This function changes the log level for the file writing.
     * @param level new log level
     */
    public static void setLogToFile(int level) {
        logToFile = level;
    }

    /**
     * This function changes the log level
     * @param level new log level
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * This function changes the history size
     * @param size new history size
     */
    public static void setHistorySize(int size) {
        historySize = size;
    }

    /**
     * This function is used to test if the tag has been excluded.
     *
     * @param tag tag to be tested
     * @return true if the part is not to be treated
     */
    private static boolean isTagIgnored(String tag) {
        // Exact, case-sensitive match; ignored tags are still written to the file.
        for (int i = 0; i < excludedTags.length; i++)
            if (tag.equals(excludedTags[i]))
                return true;
        return false;
    }

    /**
     * This function is used to log verbose information
     * @param tag Logcat tag
     * @param message Logcat message
     */
    public static void v(String tag, String message) {
        // Logcat can be limited
        if (logLevel > 4 && !isTagIgnored(tag))
            Log.v(tag, message);
        log2File(4, tag, message);
    }

    /**
     * This function is used to log debug information
     * @param tag Logcat tag
     * @param message Logcat message
     */
    public static void d(String tag, String message) {
        // Logcat can be limited
        if (logLevel > 3 && !isTagIgnored(tag))
            Log.d(tag, message);
        log2File(3, tag, message);
    }

    /**
     * This function is used to log information
     * @param tag Logcat tag
     * @param message Logcat message
     */
    public static void i(String tag, String message) {
        // Logcat can be limited
        if (logLevel > 2 && !isTagIgnored(tag))
            Log.i(tag, message);
        log2File(2, tag, message);
    }

    /**
     * This function is used to log warnings
     * @param tag Logcat tag
     * @param message Logcat message
     */
    public static void w(String tag, String message) {
        if (logLevel > 1 && !message.equals(lastWarning)) {  // Prevent multiple identical warnings
            lastWarning = message;
            Log.w(tag, message);
        }
        log2File(1, tag, message);
    }

    /**
     * This function is used to log errors
     * @param tag Logcat tag
     * @param message Logcat message
     */
    public static void e(String tag, String message) {
        if (logLevel > 0)
            Log.e(tag, message);
        log2File(0, tag, message);

        // Only errors enter the history.
        addToHistory(new TVErrorEntry(tag, message));
    }

    /**
     * This method formats a integer array containing binary data and writes them in HEXA to logcat.
     * @param tag tag of the message
     * @param message text of the message
     * @param data binary data to be added to the message
     */
    public static void integerArrayHex(String tag, String message, int[] data) {
        if (data != null) {
            // Example: {1, 255} gives "msg (2): 01 ff"; negative values print as eight hex digits.
            message += " (" + data.length + "):";
            for (int i = 0; i < data.length; i++)
                message += " " + String.format("%02x", data[i]);
            TVLog.i(tag, message);
        } else
            TVLog.i(tag, message + ": <empty>");
    }

    /**
     * This method formats a integer list and writes it to logcat.
     * @param tag tag of the message
     * @param message text of the message
     * @param data integers to be added to the message
     */
    public static void integerList(String tag, String message, List<Integer> data) {
        // A null list prints ": <empty>", while an empty list prints " (0):".
        if (data != null) {
            message += " (" + data.size() + "):";
            for (int i = 0; i < data.size(); i++)
                message += " " + data.get(i);
            TVLog.i(tag, message);
        } else
            TVLog.i(tag, message + ": <empty>");
    }

    /**
     * This method formats a string list and writes it to logcat.
     *
     * @param tag     tag of the message
     * @param message text of the message
     * @param data    strings to be added to the message
     */
    public static void list(String tag, String message, List<String> data) {
        if (data != null) {
            message += " (" + data.size() + "):";
            for (int i = 0; i < data.size(); i++)
                message += " " + data.get(i);
            TVLog.i(tag, message);
        } else
            TVLog.i(tag, message + ": <empty>");
    }

    /**
     * This function removes all entries in the history.
     */
    public static void resetHistory() {
        synchronized (errorHistory) {
            errorHistory.clear();
        }
    }

    /**
     * This function gets the history of errors after removing old errors.
     * @return cleaned history
     */
    public static ArrayList<TVErrorEntry> getHistory() {
        Date now = new Date();
        ArrayList<TVErrorEntry> result = new ArrayList<>();

        synchronized (errorHistory) {
            // Age is measured from the first occurrence. While several entries remain, those at
            // least 5 minutes old are dropped; a single last entry is kept up to 10 minutes.
            while (errorHistory.size() > 1 && now.getTime() - errorHistory.get(0).date.getTime() >= 5 * 60 * 1000)
                errorHistory.remove(0);
            if (errorHistory.size() == 1 && now.getTime() - errorHistory.get(0).date.getTime() >= 10 * 60 * 1000)
                errorHistory.remove(0);

            for (int i = 0; i < errorHistory.size(); i++) {
                TVErrorEntry error = errorHistory.get(i);
                // Returns copies so callers can read them without holding the lock.
                result.add(new TVErrorEntry(error));
            }
        }
        return result;
    }

    /**
     * This function adds the error structure to the list of past errors. Most recent entry is the last in the list.
     *
     * @param error new error information
     */
    private static void addToHistory(TVErrorEntry error) {
        // Each error is stored from its own new thread, so it may not yet be in the history when
        // e() returns, and concurrent errors can be stored in any order.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (errorHistory) {
                    // Only the most recent entry is compared, so identical errors separated by
                    // another error become separate entries.
                    if (errorHistory.size() > 0) {
                        TVErrorEntry entry = errorHistory.get(errorHistory.size() - 1);
                        if (entry.equals(error)) {
                            entry.count++;
                            entry.last = new Date();
                            return;
                        }
                    }
                    // No error found, add entry to the history
                    errorHistory.add(error);
                    // Drops the oldest entry to keep at most historySize entries.
                    if (errorHistory.size() > historySize)
                        errorHistory.remove(0);
                }
            }
        };
        // Run in a separate thread
        new Thread(task).start();
    }

    /**
     * This function deletes the whole error history.
     */
    public static void clearHistory() {
        synchronized (errorHistory) {
            errorHistory.clear();
        }
    }

    /**
     * This function is used to log messages to a file
     * @param level min 0 = 'e', max 4 = 'v'
     * @param tag Logcat tag
     * @param message message to be recorded
     */
    private static void log2File(int level, String tag, String message) {
        // Paths are built from the storage directory on the first call, which also creates the folder.
        if (logFile1 == null) {
            logFile1 = TVUtils.getStorageDirectory() + "/tvslide/tvslide1.log";
            new File(logFile1).getParentFile().mkdirs();
        }
        if (logFile2 == null)
            logFile2 = TVUtils.getStorageDirectory() + "/tvslide/tvslide2.log";

        // Locking on the class serializes file writes from all threads.
        synchronized (TVLog.class) {
            if (logToFile > level) {
                try {
                    String filePath = logFile1;
                    File file1 = new File(logFile1);
                    File file2 = new File(logFile2);

                    // Writes go to the first file until it exceeds maxLength, then to the second;
                    // once both exceed it, the first file is deleted and restarted.
                    if (file1.length() > maxLength) {
                        // Start writing in alternate log file
                        if (file2.length() > maxLength) {
                            // Both files full -> reset first file
                            file1.delete();
                            filePath = logFile1;
                        } else
                            filePath = logFile2;
                    }

                    // Appends to the file; the writer is closed even when a write fails.
                    try (FileWriter writer = new FileWriter(filePath, true)) {

                        Calendar cal = Calendar.getInstance();
                        int hours = cal.get(Calendar.HOUR_OF_DAY);
                        int minutes = cal.get(Calendar.MINUTE);
                        int seconds = cal.get(Calendar.SECOND);

                        // Fields are not zero-padded, e.g. "9:5:7".
                        writer.write(Integer.toString(hours) + ":" + Integer.toString(minutes) + ":" + Integer.toString(seconds));
                        if (level == 0)     // Error highlight
                            writer.write(" - ERROR");
                        writer.write(" - " + tag + " - " + message + "\n");

                        writer.flush();
                    }

                    // Clear alternate buffer if both logs are at maximum length
                    if (filePath.equals(logFile1) && (new File(logFile1)).length() > maxLength)
                        file2.delete();
                } catch (Exception e) {
                    // Log to logcat only, to avoid recursing into log2File
                    Log.w(tag, "Error logging to file: " + e.toString());
                }
            }
        }
    }
}
