/*
 * Public-field data objects that ConfigLoader fills from JSON: one ad platform's app id and key,
 * plus its list of ad units.
 */
package com.ss.lib_ads.base;

import java.util.List;

/**
 * 一个广告平台的配置：平台名、应用 id/key 与按名称查找的广告位。
 */
public class AdConfig {
    public String platformName;
    public String appId;
    public String appKey;
    public List<AdUnit> adUnits;

    public static class AdUnit {
        public String name;
        public String unitId;
        public int extra;
    }
}
