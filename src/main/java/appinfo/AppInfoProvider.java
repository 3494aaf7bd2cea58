/*
 * Read-only accessors for an app's id, package name and version strings.
 */
package appinfo;

public interface AppInfoProvider<T> {
  String getAppId();

  String getPackageName();

  String getVersionCode();

  String getVersionName();
}
