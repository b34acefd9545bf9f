/*
 * Debug logging helpers. They split long messages into 128-character logcat lines, dump the
 * current call stack line by line, and log the runtime classes of a set of objects under an id.
 * All output depends on DEBUG, except that getTraceStack always builds and returns the stack text
 * and only logs it in debug builds. The stack helpers throw and catch a RuntimeException to
 * capture the stack. As a result, the first trace line carries the message and the first frame is
 * the helper itself.
 */
package com.qh.utils;

import android.util.Log;

import com.qh.dot.DottingEnv;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ReverseUtils {

    private static final String TAG = "qhxx_ReverseUtils";
    private static final Boolean DEBUG = DottingEnv.DEBUG;

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private ReverseUtils() {
    }
    public static void traceSplitLog(String tag, String headMsg, String msg) {
        if (DEBUG) {
            // A null msg is logged as headMsg followed by the text "null" instead of failing in
            // the loop below.
            if (null == msg) {
                Log.i(tag, headMsg + "null");
                return;
            }
            String s = msg;
            // Each log line repeats headMsg before at most 128 characters, so a 300-character msg
            // gives three lines of 128, 128 and 44. An empty msg logs nothing at all.
            while (!s.isEmpty()) {
                if (s.length() <= 128) {
                    Log.i(tag, headMsg + s);
                    break;
                } else {
                    String logContent = s.substring(0, 128);
                    Log.i(tag, headMsg + logContent);
                    s = s.substring(128);
                }
            }
        }
    }

    public static void traceStack(String msg) {
        if (DEBUG) {
            try {
                // The exception is thrown only to capture the current stack and is caught
                // immediately below.
                throw new RuntimeException(msg);
            } catch (Throwable e) {
                Log.i(TAG, "    ");
                Log.i(TAG, "===============traceStack Begin==============");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String info = sw.toString();
                // Carriage returns are stripped so that splitting on newline leaves no stray \r at
                // the end of each logged line.
                info = info.replace("\r", "");
                String[] infos = info.split("\n");
                if ((null != infos) && (infos.length > 0)) {
                    for (String tmp : infos) {
                        Log.i(TAG, tmp);
                    }
                }
                Log.i(TAG, "===============traceStack End==============");
                Log.i(TAG, "    ");
            }
        }
    }

    /**
     * @param hookId                       标识
     * @param firstParamObjectOrSecondCall o1, o2, o3...
     */
    public static void traceHookClassName(String hookId, Object... firstParamObjectOrSecondCall) {
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (Object obj : firstParamObjectOrSecondCall) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("o");
                // The counter is pre-incremented, so labels start at o1. For example, the
                // arguments ("a", null) log as "o1.class=[java.lang.String], o2.class=[null]".
                sb.append(++i);
                sb.append(".class=[");
                sb.append(obj == null ? "null" : obj.getClass().getName());
                sb.append("]");
            }
            Log.v(TAG, "------------------------------------------------------------------------------------------------------------------------------------");
            Log.v(TAG, "id=" + hookId + ": " + sb.toString());
        }
    }

    public static String getTraceStack(String msg) {
        try {
            throw new RuntimeException(msg);
        }catch (Throwable e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The stack text is captured before the DEBUG check, so the return value is available
            // in every build.
            String traceInfo = sw.toString();

            if (DEBUG) {
                Log.i(TAG, "    ");
                Log.i(TAG, "===============traceStack Begin==============");

                // Only in debug builds are carriage returns removed from the returned text;
                // otherwise the text is returned exactly as printStackTrace wrote it.
                traceInfo = traceInfo.replace("\r", "");
                String[] infos = traceInfo.split("\n");
                if ((null != infos) && (infos.length > 0)) {
                    for (String tmp : infos) {
                        Log.i(TAG, tmp);
                    }
                }

                Log.i(TAG, "===============traceStack End==============");
                Log.i(TAG, "    ");
            }

            return traceInfo;
        }
    }

}
