/*
 * Gathers one log record's values at construction: the given level, event id and content, fixed
 * SDK constants, the host's package name and version code, OS level, brand, model and whether the
 * network is Wi-Fi. fillJson writes them as runner, mainapp and device sub-objects plus top-level
 * event keys. toString wraps fillJson and returns whatever was written before any failure.
 */
package app.log;

import net.lanvotro.NetworkType;
import net.lanvotro.NetworkUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLogInfo {

    /**
     * 等级
     */
    public int level;

    /**
     * 日志类型
     * 当前固定为sdk
     */
    public String type;

    /**
     * 日志来自哪个sdk项目
     */
    public String sdkId;

    /**
     * sdk的日志上报协议版本
     */
    public String version;


    /**
     * Written as version_name in the runner block.
     */
    public String versionName;

    /**
     * sdk的ui版本
     */
    public String uiVersion;

    /**
     * sdk渠道
     */
    public String channel;

    /**
     *  宿主应用的包名
     */
    public String packageName;

    /**
     * 宿主应用的包版本，获取失败时为0
     */
    public String appVersion;

    /**
     * 宿主应用的渠道
     */
    public String mainChannel;

    /**
     * 安卓系统版本
     */
    public int androidVersion;

    /**
     * Written under device.oaid; LogDispatcher passes the user id here.
     */
    public String oaid;

    /**
     * 品牌
     */
    public String brand;

    /**
     * 机型
     */
    public String model;

    /**
     * 宿主app使用联网类型
     */
    public int net;

    /**
     * 是否是wifi
     */
    public boolean wifi;

    /**
     * 事件id
     */
    public String eventId;

    /**
     * 事件内容
     */
    public String eventContent;

    /**
     * 事件时间戳
     */
    public long eventTime;

    /**
     * eventTime is taken when the record is built, not when it is serialized.
     */
    public SdkLogInfo(Context context, int level, String id, String eventContent,String oaid) {
        this.level = level;
        this.eventId = id;
        this.eventContent = eventContent;
        eventTime = System.currentTimeMillis();

        this.type = "sdk";
        this.sdkId = "HD_SDK";
        this.version = "310";
        this.versionName = "3.10.20221108.release";
        this.uiVersion = "310";

        this.channel = "HD_A1019";

        packageName = context.getPackageName();
        try {
            // appVersion is the numeric versionCode as text, and any failure, such as the package
            // not being found, gives "0".
            PackageInfo pi=context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = pi.versionCode+"";
        }
        catch (Throwable e){
            appVersion = "0";
        }
        // The host channel repeats the SDK channel constant.
        this.mainChannel = channel;

        androidVersion = android.os.Build.VERSION.SDK_INT;
        brand = android.os.Build.BRAND;
        model = android.os.Build.MODEL;
        // net is not assigned here, so it serializes as 0 unless set from outside.
        wifi = NetworkUtils.getNetworkType(context) == NetworkType.WIFI;

        this.oaid = oaid;
    }

    /**
     * The key names written here define the serialized layout, so renaming one changes the output.
     */
    public void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("level",level);

        JSONObject runner = new JSONObject();

        runner.put("type",type);
        runner.put("id",sdkId);
        runner.put("version",version);
        runner.put("channel",channel);
        runner.put("version_name",versionName);
        runner.put("ui_version",uiVersion);

        jsonObject.put("runner",runner);

        JSONObject mainapp = new JSONObject();
        mainapp.put("pkg",packageName);
        mainapp.put("version",appVersion);
        mainapp.put("channel",mainChannel);

        jsonObject.put("mainapp",mainapp);

        JSONObject device = new JSONObject();
        device.put("andver",androidVersion);
        device.put("oaid",oaid);
        device.put("brand",brand);
        device.put("model",model);
        device.put("net",net);
        device.put("iswifi",wifi);

        jsonObject.put("device",device);

        jsonObject.put("eid",eventId);
        jsonObject.put("ecnt",eventContent);
        jsonObject.put("etime",eventTime);

        // retry is always written as 0.
        jsonObject.put("retry",0);


    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Exceptions are swallowed, so a failing put yields partial JSON instead of throwing.
            fillJson(jsonObject);
        }catch (Throwable e){}
        return jsonObject.toString();
    }
}
