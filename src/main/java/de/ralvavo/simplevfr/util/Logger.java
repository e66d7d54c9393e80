/*
 * Static logging helpers send a message, or the printed stack trace of an Exception or Error, to
 * Android logcat under the tag SimpleVFR. They also append it to MainActivity.debugLogWriter when
 * that writer is set. Each level method funnels into doLog, which picks the logcat call and a
 * one-letter line type. Debug output reaches logcat only while MainActivity.debugActive is true,
 * but the file copy does not depend on that flag.
 */
package de.ralvavo.simplevfr.util;

import android.util.Log;

import de.ralvavo.simplevfr.MainActivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    public final static int DEBUG = 0;
    public final static int WARNING = 1;
    public final static int NOTICE = 2;
    public final static int CRITICAL = 3;
    private static String[] typePrefixes = {"DEBUG", "WARNING", "NOTICE", "CRITICAL"};

    /**
     * Instances hold no state, and the constructor only writes a startup line to logcat.
     */
    public Logger() {
        Log.d("SimpleVFR", "Starting logger");
    }

    public static void debug(String logline) {
        doLog(DEBUG, logline);
    }

    /**
     * The whole stack trace, including any causes, is turned into a string so it goes through the
     * same doLog path as text messages. The other Exception and Error overloads do the same.
     */
    public static void debug(Exception e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(DEBUG, errors.toString());
    }

    public static void debug(Error e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(DEBUG, errors.toString());
    }

    public static void warn(String logline) {
        doLog(WARNING, logline);
    }

    public static void warn(Exception e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(WARNING, errors.toString());
    }

    public static void warn(Error e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(WARNING, errors.toString());
    }

    public static void notice(String logline) {
        doLog(NOTICE, logline);
    }

    public static void notice(Exception e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(NOTICE, errors.toString());
    }

    public static void notice(Error e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(NOTICE, errors.toString());
    }

    public static void crit(String logline) {
        doLog(CRITICAL, logline);
    }

    public static void crit(Exception e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(CRITICAL, errors.toString());
    }

    public static void crit(Error e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        doLog(CRITICAL, errors.toString());
    }

    /**
     * An errorType outside the four constants matches no case in the switch, so nothing reaches
     * logcat and the file line is tagged U.
     */
    public static void doLog(int errorType, String logline) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        Date date = new Date();

        String DateTimeString = format.format(date );
        String lineType = "U";

        switch(errorType) {
            case DEBUG:
                lineType = "D";
                if ( MainActivity.debugActive ) {
                    Log.d("SimpleVFR", logline);
                }
                break;
            case WARNING:
                lineType = "W";
                Log.w("SimpleVFR", logline);
                break;
            case NOTICE:
                lineType = "E";
                Log.e("SimpleVFR", logline);
                break;
            case CRITICAL:
                lineType = "C";
                Log.v("SimpleVFR", logline);
                break;
        }
        // Each file line reads "date time type SimpleVFR: message", with the time given to the
        // millisecond. Flushing after every line keeps the file current, and a failed write is
        // reported to logcat instead of being thrown.
        if ( MainActivity.debugLogWriter != null  ) {
            try {
                MainActivity.debugLogWriter.write(String.format("%s %s %s: %s\n", DateTimeString, lineType, "SimpleVFR", logline));
                MainActivity.debugLogWriter.flush();
            } catch (IOException e) {
                Log.v("SimpleVFR", "UNABLE TO WRITE LOG " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
