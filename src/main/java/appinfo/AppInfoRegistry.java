/*
 * Process-wide singleton holding one TtAdAppInfo instance, shared by all callers.
 */
package appinfo;

import appinfo.ttad.TtAdAppInfo;

public class AppInfoRegistry {

  public static AppInfoRegistry getInstance() {
    return INSTANCE;
  }

  public static final AppInfoRegistry INSTANCE = new AppInfoRegistry();

  public final TtAdAppInfo appInfoProvider = new TtAdAppInfo();

  /**
   * adType is ignored; every type gets the same provider.
   */
  public AppInfoProvider getProvider(int adType){
    return appInfoProvider;
  }
}
