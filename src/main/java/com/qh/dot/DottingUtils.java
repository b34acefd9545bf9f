/*
 * Static helpers that never throw for ids and digests: any failure gives "". The device ids are
 * built from the android id through digestHex. File reads go through getNetworkInputBytes, and
 * closeQuietly closes the streams in finally blocks whatever happened.
 */
package com.qh.dot;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Device ids, digests and file and stream helpers for QhDottingHelper. A missing value gives "".
 */
public class DottingUtils {

    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Settings can return null when no id is stored; "" is returned instead, so callers
            // can concatenate without a null check.
            return null == id ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAndroidIdMD5(Context context) {
        String id = getAndroidId(context);
        // An empty id gives "" rather than the digest of the empty string.
        return TextUtils.isEmpty(id) ? "" : digestHex("MD5", id);
    }

    /**
     * A stable id of this device: the MD5 of its android id, maker, model and build fingerprint.
     */
    public static String getWid(Context context) {
        // The parts are joined with "|", so the wid exists even when the android id is "": the
        // other build fields still feed the digest.
        return digestHex("MD5", getAndroidId(context) + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT);
    }

    public static String getVerName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return null == name ? "" : name;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String toSHA(String text) {
        return digestHex("SHA-1", text);
    }

    private static String digestHex(String algorithm, String text) {
        try {
            // Text is hashed as UTF-8; an unknown algorithm name lands in the catch and gives "".
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 and %02x pads it to two digits: byte
                // -1 gives "ff", byte 10 gives "0a". MD5 thus gives 32 characters and SHA-1 gives
                // 40.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The file's text, or "" when it is missing or unreadable.
     */
    public static String readFileString(File file) {
        FileInputStream in = null;
        try {
            // A missing file returns before a stream is opened; the finally block then closes
            // null, which closeQuietly ignores.
            if (!file.exists())
                return "";
            in = new FileInputStream(file);
            return new String(getNetworkInputBytes(in), "UTF-8");
        } catch (Throwable e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    public static void writeFile(File file, String text) throws Exception {
        FileOutputStream out = null;
        try {
            // Creates any missing parent folders; FileOutputStream then replaces an existing
            // file's content. Write errors reach the caller, but the stream is still closed.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * All bytes of the stream; null for a null stream.
     */
    public static byte[] getNetworkInputBytes(InputStream in) throws Exception {
        if (null == in)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1. The stream is left open, so the caller
        // closes it, as readFileString does.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        // Errors from close are swallowed, so this is fit for finally blocks.
        try {
            if (null != closeable)
                closeable.close();
        } catch (Throwable e) {
        }
    }
}
