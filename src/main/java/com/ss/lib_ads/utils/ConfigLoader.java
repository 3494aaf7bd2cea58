/*
 * Reads assets/ad_config.json as one string and parses it with fastjson into a list of AdConfig.
 * Any failure is logged through AdLog and returned as null.
 */
package com.ss.lib_ads.utils;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.ss.lib_ads.base.AdConfig;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

/**
 * 从 assets 读取广告配置（AdConfig 的 JSON 数组），读取或解析失败返回 null。
 */
public class ConfigLoader {
    public static final String CONFIG_FILE = "ad_config.json";

    public static List<AdConfig> loadConfigs(Application application, String adConfig) {
        try (InputStream in = application.getAssets().open(CONFIG_FILE)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty file makes next() throw, which also yields null.
            return JSON.parseArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), AdConfig.class);
        } catch (Exception e) {
            AdLog.error("ConfigLoader", "load " + CONFIG_FILE + " failed: " + e);
            return null;
        }
    }
}
