/*
 * Wraps android.util.Log behind a global switch. Every method returns early when logEnabled is
 * false or the message or throwable is null; otherwise it writes to logcat and, when SAVE_TO_SD is
 * true, also passes the tag and text to storeLog. Object and Class tags are turned into short
 * names by getPureClassName. storeLog appends timestamped entries to a file on external storage,
 * keeping one file until it reaches LOG_SIZE and then starting a new one. The shared
 * SimpleDateFormat also serves as the lock for the file path and the writes.
 */
package com.mivaro.live.magic_live_ui.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class LogUtil {
    public static final String TAG_PREFIX = "MagicLiveUI";
    /**
     * Public and mutable, so any caller can silence every logging method at once.
     */
    public static boolean logEnabled = true;
    private static boolean SAVE_TO_SD = false;
    public static final String SAVE_LOG_DIR_PATH = android.os.Environment.getExternalStorageDirectory().getPath() + "/Suning/JlfGhNormalLog";
    private static String mLogPath = null;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Once the current file is at least this long, the next
     * write begins a new file.
     */
    private static final long LOG_SIZE = 1024 * 1024 * 5;
    /**
     * SimpleDateFormat is not thread-safe, so every use of it in storeLog sits inside synchronized
     * (fmt). The same pattern formats both entry timestamps and log file names.
     */
    private static final SimpleDateFormat fmt = new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS");
    private static final String TAG = "LogUtil";

    public static void e(String tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.e(tag, msg);
        if (SAVE_TO_SD) {
            storeLog(tag, msg);
        }
    }

    public static void e(Object tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.e(getPureClassName(tag), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), msg);
        }
    }

    /**
     * Logcat receives the exception's stack trace, but the file copy holds only msg.
     */
    public static void e(String tag, String msg, Exception e) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.e(tag, msg, e);
        if (SAVE_TO_SD) {
            storeLog(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.d(tag, msg);
        if (SAVE_TO_SD) {
            storeLog(tag, msg);
        }
    }

    public static void d(Object tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.d(getPureClassName(tag), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.i(tag, msg);
        if (SAVE_TO_SD) {
            storeLog(tag, msg);
        }
    }

    public static void i(Object tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.i(getPureClassName(tag), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), msg);
        }
    }

    public static void v(String tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.v(tag, msg);
        if (SAVE_TO_SD) {
            storeLog(tag, msg);
        }
    }

    public static void v(Object tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.v(getPureClassName(tag), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.w(tag, msg);
        if (SAVE_TO_SD) {
            storeLog(tag, msg);
        }
    }

    public static void w(Object tag, String msg) {
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.w(getPureClassName(tag), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), msg);
        }
    }

    /**
     * Logs a throwable at warning level with an empty message. The file copy is the full stack
     * trace text from Log.getStackTraceString.
     */
    public static void jw(Object tag, Throwable tr) {
        if (!logEnabled) {
            return;
        }
        if (tr == null) {
            return;
        }
        Log.w(getPureClassName(tag), "", tr);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), Log.getStackTraceString(tr));
        }
    }

    public static void je(Object tag, Throwable tr) {
        if (!logEnabled) {
            return;
        }
        if (tr == null) {
            return;
        }
        Log.e(getPureClassName(tag), "", tr);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(tag), Log.getStackTraceString(tr));
        }
    }

    /**
     * prefix goes to logcat only; the stored text is the stack trace alone.
     */
    public static void je(String tag, String prefix, Throwable tr) {
        if (!logEnabled) {
            return;
        }
        if (tr == null) {
            return;
        }
        Log.e(tag, prefix, tr);
        if (SAVE_TO_SD) {
            storeLog(tag, Log.getStackTraceString(tr));
        }
    }

    /**
     * Appends one entry to the current log file, creating the directory and file as needed. It
     * returns quietly when external storage is not mounted or the directory cannot be made. Being
     * public, it can also be called directly, which skips the logEnabled and SAVE_TO_SD checks.
     */
    public static void storeLog(String tag, String msg) {
        if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return;
        }
        File fileDir = new File(SAVE_LOG_DIR_PATH);
        if (!fileDir.exists()) {
            // mkdir creates only the last directory in the path, so this branch returns when the
            // parent folder does not exist.
            if (!fileDir.mkdir()) {
                Log.e(tag, "Failed to create directory " + SAVE_LOG_DIR_PATH);
                return;
            }
        }
        String now = "";
        synchronized (fmt) {
            now = fmt.format(System.currentTimeMillis());
        }
        synchronized (fmt) {
            // The file name is fixed on first use from the current time in the fmt pattern. Later
            // calls reuse it until the size check below clears mLogPath.
            if (mLogPath == null) {
                java.util.Date curDate = new java.util.Date();
                mLogPath = SAVE_LOG_DIR_PATH + "/" + "Logcat_" + fmt.format(curDate).toString() + ".txt";
            }
        }
        File logFile = new File(mLogPath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        }
        try {
            FileOutputStream out = new FileOutputStream(logFile, true);
            PrintWriter writer = new PrintWriter(out);
            synchronized (fmt) {
                // Each entry reads timestamp, two spaces, >>tag<<, two spaces, message.
                // println("\n") then writes a newline plus the line separator, leaving blank lines
                // between entries.
                writer.println(now + "  " + ">>" + tag + "<<" + "  " + msg);
                writer.println("\n");
                writer.flush();
                writer.close();
                // The size is checked after writing, so a file can pass LOG_SIZE by one entry
                // before mLogPath is cleared and the next call picks a fresh name.
                if (logFile.length() >= LOG_SIZE) {
                    mLogPath = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Gives a tag for any object. Null becomes "", a String is used as is, and anything else
     * yields its class name after the last dot: an instance of com.example.Foo gives "Foo", and a
     * nested class keeps its Outer$Inner form.
     */
    private static String getPureClassName(Object claz) {
        if (claz == null)
            return "";
        String clzName = claz.getClass().getName();

        // neglect that if an obj is a string, use it itself
        if ("java.lang.String".equals(clzName)) {
            return claz.toString();
        }
        int pos = clzName.lastIndexOf('.');
        if (pos > 0)
            return clzName.substring(pos + 1);
        return clzName;
    }

    /**
     * Class-tag variant. It checks clazz for null before logEnabled, and it passes getSimpleName,
     * which getPureClassName returns unchanged because it is already a String.
     */
    public static void i(Class clazz, String msg) {
        if (clazz == null) {
            return;
        }
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.i(getPureClassName(clazz.getSimpleName()), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(clazz.getSimpleName()), msg);
        }
    }

    public static void w(Class clazz, String msg) {
        if (clazz == null) {
            return;
        }
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.w(getPureClassName(clazz.getSimpleName()), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(clazz.getSimpleName()), msg);
        }
    }

    public static void d(Class clazz, String msg) {
        if (clazz == null) {
            return;
        }
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.d(getPureClassName(clazz.getSimpleName()), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(clazz.getSimpleName()), msg);
        }
    }

    public static void e(Class clazz, String msg) {
        if (clazz == null) {
            return;
        }
        if (!logEnabled) {
            return;
        }
        if (msg == null) {
            return;
        }
        Log.e(getPureClassName(clazz.getSimpleName()), msg);
        if (SAVE_TO_SD) {
            storeLog(getPureClassName(clazz.getSimpleName()), msg);
        }
    }
}
