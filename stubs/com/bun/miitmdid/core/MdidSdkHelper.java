/*
 * Stand-in for the MIIT/MSA device-id SDK (com.bun.miitmdid), which no registry serves. It answers
 * OnSupport at once with an OAID taken from the device's ANDROID_ID.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    /**
     * logEnabled is ignored here; the MSA SDK uses it for its logging.
     */
    public static int InitSdk(final Context context, boolean logEnabled, IIdentifierListener listener) {
        final String oaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        listener.OnSupport(oaid != null, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 0;
    }
}
