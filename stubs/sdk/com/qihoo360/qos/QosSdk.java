/*
 * Stand-in for the device-id SDK that QhDottingHelper.Application_OnCreate asks for the OAID.
 * Compiled with the code as a provided dependency, left out of the jar.
 */
package com.qihoo360.qos;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.UUID;

public class QosSdk {

    /**
     * Answers on a thread of its own, as the real SDK does, with an OAID made from this device's
     * android id and the app's package when OAID is asked for, null otherwise.
     */
    public static void getDeviceIdsAsync(Context context, EnumSet<IdFeature> features, DeviceIdCallback callback) {
        final String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "/" + context.getPackageName();
        final String oaid = features.contains(IdFeature.OAID)
                ? UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString() : null;
        new Thread(() -> callback.onValue(new DeviceIdInfo(oaid)), "QosSdk").start();
    }
}
