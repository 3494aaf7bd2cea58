/*
 * Starts the Mdid identifier SDK once per process and keeps the OAID it reports, both in a static
 * field and under the key oaid in AppDataPrefs.
 */
package com.ss.fire.utils;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class AdStatisticsHelper {
    public static String oaid = "";
    public static String deviceId = "";

    public static boolean initialized;
    public static Context appContext;

    public static void init(final Context context) {
        // The flag is set before the SDK call, so every later call returns here regardless of how
        // the first start went.
        if (initialized) {
            Utils.i("init arleady");
            return;
        }
        initialized = true;
        appContext = context;
        MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                // With no supplier, deviceId is set to empty and nothing is stored.
                if (supplier != null) {
                    oaid = supplier.getOAID();
                    Utils.i("OAID=" + oaid);
                    AppDataPrefs.putValue(appContext, "oaid", oaid);
                } else {
                    deviceId = "";
                    Utils.i("DeviceId mn=" + deviceId);
                }
            }
        });
    }
}
