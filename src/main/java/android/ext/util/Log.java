/*
 * Wraps Android logging under one tag and keeps crash reports on disk. Loading the class installs
 * a default uncaught-exception handler that writes the stack trace to crash.log in FOLDER and then
 * passes the exception on to whatever handler was installed before. getCrashReport and
 * sendCrashReport later read that file back, and the error overloads of e also call saveError
 * before logging.
 */
package android.ext.util;

import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpUtils;
import android.ext.net.NetworkError;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Application log.
 */
public final class Log
{
    // Log tag. Can be used to filter application-specific log.
    private static final String TAG = "APPY";
    private static String FOLDER;

    static
    {
        // Save unhandled exceptions (crash reports)
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Chaining means the previously installed handler still runs after the report is written.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable t)
            {
                Log.saveCrashReport(t);

                if (defaultHandler != null)
                    defaultHandler.uncaughtException(thread, t);
            }
        });

        // getFile joins this folder to a bare file name by plain concatenation, so the folder must
        // end with a slash.
        FOLDER = "/sdcard/";
    }

    public static void d(String msg)
    {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String tag, String msg)
    {
        android.util.Log.d(tag, msg);
    }

    public static void w(String msg)
    {
        android.util.Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t)
    {
        android.util.Log.w(TAG, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void w(Throwable t)
    {
        android.util.Log.w(TAG, Log.getStackTraceString(t));
    }

    public static void e(String msg)
    {
        android.util.Log.e(TAG, msg);
    }

    /** Error with additional info. */
    public static void e(String msg, Throwable t)
    {
        saveError(t);
        android.util.Log.e(TAG, msg + "\n" + Log.getStackTraceString(t));
    }

    /** General error. */
    public static void e(Throwable t)
    {
        saveError(t);
        android.util.Log.e(TAG, Log.getStackTraceString(t));
    }

    /**
     * Maps three network exception types to NetworkError messages. The types are unrelated
     * classes, so the order of the checks does not matter, and any other throwable yields null.
     */
    private static String getConnectionErrorMessage(Throwable t)
    {
        if (t instanceof SocketException)
            return NetworkError.getLocalizedMessage(0);

        if (t instanceof SocketTimeoutException)
            return NetworkError.getLocalizedMessage(1);

        if (t instanceof UnknownHostException)
            return NetworkError.getLocalizedMessage(4);

        return null;
    }

    public static String getStackTraceString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Prefers a network message, then the exception's own message, and falls back to the class
     * name when that message is null or empty.
     */
    public static String getThrowableString(Throwable t)
    {
        String errorMessage = getConnectionErrorMessage(t);

        if (errorMessage == null)
        {
            errorMessage = t.getMessage();

            if (errorMessage == null || errorMessage.length() == 0)
                errorMessage = t.getClass().getName();
        }

        return errorMessage;
    }

    /**
     * Returns null when the file is absent or cannot be read, so callers treat null as having no
     * report.
     */
    private static String load(String fileName)
    {
        String content = null;

        try
        {
            FileInputStream in = new FileInputStream(getFile(fileName));

            try
            {
                content = HttpUtils.getContent(in, "text/plain;charset=UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // file can be absent
        }

        return content;
    }

    private static void save(String fileName, Throwable t, boolean append)
    {
        try
        {
            // saveCrashReport passes append as false, so each crash overwrites the file and only
            // the latest report is kept.
            FileOutputStream out = new FileOutputStream(getFile(fileName), append);

            try
            {
                // Each record is a bracketed timestamp, the full stack trace and a blank line,
                // encoded as UTF-8.
                out.write(("[" + new Date() + "] " + getStackTraceString(t) + "\n").getBytes("UTF-8"));
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            // Failures are only printed and never thrown, which matters because this runs inside
            // the crash handler.
            e.printStackTrace();
        }
    }

    private static void saveCrashReport(Throwable t)
    {
        save("crash.log", t, false);
    }

    private static void saveError(Throwable t)
    {
    }

    public static String getCrashReport()
    {
        return load("crash.log");
    }

    public static void sendCrashReport(Context context, String email, String title, String message)
    {
        Intent mail = new Intent(Intent.ACTION_VIEW);
        mail.setData(Uri.parse("mailto:" + email));

        if (title != null)
            mail.putExtra(Intent.EXTRA_SUBJECT, title);

        String crash = getCrashReport();

        // With a message, the body is that message and the crash log is attached as a file URI.
        // Without one, the crash log and the error.log contents become the body, joined by a "---"
        // line.
        if (message != null)
        {
            mail.putExtra(Intent.EXTRA_TEXT, message);

            if (crash != null)
                mail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + getFile("crash.log").getPath()));
        }
        else
        {
            String errors = load("error.log");

            if (errors != null)
            {
                if (crash == null)
                    crash = errors;
                else
                    crash += "---\n\n" + errors;
            }

            if (crash != null)
                mail.putExtra(Intent.EXTRA_TEXT, crash);
        }

        // The VIEW intent on a mailto URI lets a mail app compose the message; startActivity
        // throws if no app handles it.
        context.startActivity(mail);
    }

    private static File getFile(String fileName)
    {
        File f = new File(FOLDER + fileName);

        // Set read permission for all
        if (f.exists())
            f.setReadable(true, false);

        return f;
    }
}
