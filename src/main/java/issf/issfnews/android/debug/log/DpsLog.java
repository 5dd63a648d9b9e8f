/*
 * Static logging facade that writes to android.util.Log under a category's tag, and only when that
 * category is enabled. Messages are built with String.format in the US locale. A malformed format
 * never throws; it is logged as the exception's text instead. Verbose and debug calls test the
 * category and then do nothing. toast() also writes the message at warning level and shows it in a
 * long Toast using the application context.
 */
package issf.issfnews.android.debug.log;

import android.util.Log;
import android.widget.Toast;

import issf.issfnews.android.MainApplication;

import java.util.Locale;

/**
 * Logging helper writing to the Android log under the tag of a {@link DpsLogCategory}.
 * Verbose and debug output is discarded.
 */
@SuppressWarnings("unused")
public final class DpsLog {

    /**
     * Arguments are never formatted here, so these calls cost only the enabled check.
     */
    public static void v(DpsLogCategory tag, Throwable throwable, String msg, Object... args) {
        if (tag.isEnabled()) {
        }
    }

    public static void v(DpsLogCategory tag, String msg, Object... args) {
        if (tag.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory tag, Throwable throwable, String msg, Object... args) {
        if (tag.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory tag, String msg, Object... args) {
        if (tag.isEnabled()) {
        }
    }

    public static void i(DpsLogCategory tag, Throwable throwable, String msg, Object... args) {
        if (tag.isEnabled()) {
            // The category is dereferenced first, so a null tag throws NullPointerException in
            // every method except toast.
            final String formattedMessage = createFormattedString(msg, args);
            Log.i(tag.getTag(), formattedMessage, throwable);
        }
    }

    public static void i(DpsLogCategory tag, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.i(tag.getTag(), formattedMessage);
        }
    }

    /**
     * Logs only the throwable and its stack trace, with no message text.
     */
    public static void w(DpsLogCategory tag, Throwable throwable) {
        if (tag.isEnabled()) {
            Log.w(tag.getTag(), throwable);
        }
    }

    public static void w(DpsLogCategory tag, Throwable throwable, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.w(tag.getTag(), formattedMessage, throwable);
        }
    }

    public static void w(DpsLogCategory tag, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.w(tag.getTag(), formattedMessage);
        }
    }

    public static void e(DpsLogCategory tag, Throwable throwable) {
        if (tag.isEnabled()) {
            // Log.e needs a message string, so an empty one is passed and the throwable carries
            // the detail.
            Log.e(tag.getTag(), "", throwable);
        }
    }

    public static void e(DpsLogCategory tag, Throwable throwable, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.e(tag.getTag(), formattedMessage, throwable);
        }
    }

    public static void e(DpsLogCategory tag, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.e(tag.getTag(), formattedMessage);
        }
    }

    public static void wtf(DpsLogCategory tag, Throwable throwable, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.wtf(tag.getTag(), formattedMessage, throwable);
        }
    }

    public static void wtf(DpsLogCategory tag, String msg, Object... args) {
        if (tag.isEnabled()) {
            final String formattedMessage = createFormattedString(msg, args);
            Log.wtf(tag.getTag(), formattedMessage);
        }
    }

    /**
     * Unlike the other methods, this one accepts a null category or message and then does nothing.
     */
    public static void toast(DpsLogCategory tag, String msg, Object... args) {
        if (tag != null && tag.isEnabled()) {
            String formattedMessage = null;

            if (msg != null) {
                formattedMessage = createFormattedString(msg, args);
            }

            if (formattedMessage != null) {
                Log.w(tag.getTag(), formattedMessage);
                // Toast.makeText needs a Looper on the calling thread, so this is meant to be
                // called from the main thread.
                Toast.makeText(MainApplication.getAppContext(),
                        formattedMessage,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private static String createFormattedString(String msg, Object... args) {
        String formattedMessage;
        try {
            // Locale.US keeps number output fixed, e.g. "%.1f" with 1.5 gives "1.5" and not "1,5"
            // on a German device.
            formattedMessage = String.format(Locale.US, msg, args);
        } catch (Exception exception) {
            // A bad format such as "%d" with a String, or a literal "100%", logs the exception
            // text (e.g. IllegalFormatConversionException) instead of the message.
            formattedMessage = exception.toString();
        }
        return formattedMessage;
    }

    /**
     * Private constructor; the class has only static methods.
     */
    private DpsLog() {
    }
}
