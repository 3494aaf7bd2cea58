// Stand-in for com.vivo.unionsdk.utils.Device of the vivo UnionSDK (not served): the device's IMEI and MSA ids.
package com.vivo.unionsdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.vivo.unionsdk.l.d;
import com.vivo.unionsdk.open.IdInfo;

public class Device {
    public static String getImei(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
    }

    /**
     * A JVM has no MSA id service, so the ids are the system properties vivo.vaid and vivo.oaid;
     * null when neither is set.
     */
    public static IdInfo getDeviceAvalidIds(Context context) {
        String vaid = System.getProperty("vivo.vaid");
        String oaid = System.getProperty("vivo.oaid");
        return vaid == null && oaid == null ? null : new d(vaid, oaid);
    }
}
