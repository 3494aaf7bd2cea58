// Stand-in for com.vivo.unionsdk.open.AppIdsUpdater of the vivo UnionSDK (not served): told when the device ids are read.
package com.vivo.unionsdk.open;

public interface AppIdsUpdater {
    void OnIdsAvalid(IdInfo idInfo);
}
