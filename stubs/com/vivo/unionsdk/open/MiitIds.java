// Stand-in for com.vivo.unionsdk.open.MiitIds of the vivo UnionSDK (not served): reads the device ids, then calls back.
package com.vivo.unionsdk.open;

import android.content.Context;

import com.vivo.unionsdk.utils.Device;

public class MiitIds {
    public static void getDeviceIdsWithCallback(Context context, AppIdsUpdater updater) {
        updater.OnIdsAvalid(Device.getDeviceAvalidIds(context));
    }
}
