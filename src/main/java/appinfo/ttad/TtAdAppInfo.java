/*
 * Plain holder for an app's id, package name and version values, kept in public mutable fields
 * that callers assign directly; each getter returns its field unchanged, null until assigned.
 */
package appinfo.ttad;

import appinfo.AppInfoProvider;

import com.bytedance.sdk.openadsdk.TTAdConfig;

public class TtAdAppInfo implements AppInfoProvider<TTAdConfig> {
  public String appId;
  public String packageName;
  public String versionName;
  public String versionCode;

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public String getPackageName() {
    return packageName;
  }

  @Override
  public String getVersionCode() {
    return versionCode;
  }

  @Override
  public String getVersionName() {
    return versionName;
  }
}
