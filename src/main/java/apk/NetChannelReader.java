/*
 * Requests a channel id for a package from a remote attribution endpoint and passes it to a
 * ChannelInfoCallback as a string. requestChannelInfo checks its input and builds a parameter map
 * with the package name. fillDeviceParams then adds device ids and the logged-in user's openId. A
 * failed request or a missing id produces an empty string. requestChannelInfoWhenIdsReady sends
 * the same request only after the device id lookup calls back.
 */
package apk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.sdkplugin.d.c;
import com.vivo.unionsdk.k.e;
import com.vivo.unionsdk.l.d;
import com.vivo.unionsdk.open.AppIdsUpdater;
import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.open.IdInfo;
import com.vivo.unionsdk.open.MiitIds;
import com.vivo.unionsdk.q.a_2;
import com.vivo.unionsdk.q.b;
import com.vivo.unionsdk.q.h;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.JsonParser;
import com.vivo.unionsdk.utils.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class NetChannelReader {

    /**
     * Fills requestParams in place. Each key is added only when its value is non-empty, so no
     * blank ids are sent.
     */
    public static void fillDeviceParams(Context context, String pkgName, HashMap<String, String> requestParams) {

        try {
            String imei = "";
            // The IMEI is read only below Android 10 (API 29). From that level on it stays empty
            // and is never sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                imei = Device.getImei(context);
            }

            IdInfo identifyIds = Device.getDeviceAvalidIds(context);
            String vaid = null;
            String oaid = null;
            if (identifyIds != null) {
                vaid = identifyIds.getVaid();
                // oaid is set only when the id info is a d instance. Otherwise at most vaid is
                // sent.
                if (identifyIds instanceof d){
                    oaid = ((d) identifyIds).OooO00o();
                }
            } else {
                LOG.e("NetChannelReader", "requestChannelInfo, getDeviceAvalidIds is null");
            }

            // A fixed placeholder IMEI string is treated the same as a missing one.
            if (!TextUtils.isEmpty(imei) && !TextUtils.equals(imei, "123456789012345")) {
                requestParams.put("imei", imei);
            }
            if (!TextUtils.isEmpty(vaid)) {
                requestParams.put("vaid", vaid);
            } else {
                LOG.d("NetChannelReader", "requestChannelInfo, vaid is null");
            }
            if (!TextUtils.isEmpty(oaid)) {
                requestParams.put("oaid", oaid);
            } else {
                LOG.d("NetChannelReader", "requestChannelInfo, oaid is null");
            }

        } catch (Exception e) {
            // An exception here keeps whatever keys were already added. The openId lookup below
            // still runs because it sits outside this try.
            LOG.e("NetChannelReader", "requestChannelInfo, get device param failed", e);
        }

        com.vivo.sdkplugin.d.d login = c.OooO00o().OooO00o(pkgName);
        if (login != null){
            requestParams.put("openId", login.OooO0oo());
        }else {
            LOG.d("NetChannelReader", "requestChannelInfo, user not login");
        }

    }

    /**
     * The request waits for the id callback, but the IdInfo it receives is not passed on, because
     * fillDeviceParams reads the ids again itself.
     */
    public static void requestChannelInfoWhenIdsReady(final Context context, final String pkgName, final ChannelInfoCallback callback){
        MiitIds.getDeviceIdsWithCallback(context, new AppIdsUpdater() {
            @Override
            public void OnIdsAvalid(IdInfo idInfo) {
                requestChannelInfo(context, pkgName, callback);
            }
        });
    }

    public static void requestChannelInfo(Context context, String pkgName, final ChannelInfoCallback callback) {
        // An empty package name answers the callback with an empty string at once, but a null
        // context returns without calling it.
        if (TextUtils.isEmpty(pkgName)) {
            if (callback != null) {
                callback.onReadResult("");
            }
            LOG.e("NetChannelReader", "requestChannelInfo, pkgName is null");
            return;
        }
        if (context == null) {
            LOG.e("NetChannelReader", "requestChannelInfo, context is null");
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("packageName", pkgName);
        fillDeviceParams(context, pkgName, param);
        com.vivo.unionsdk.q.d.OooO00o("https://joint.vivo.com.cn/ops/getAttributionInfo", param, new b() {
            @Override
            public void onDataLoadFailed(a_2 error) {
                if (error != null) {
                    LOG.e("NetChannelReader", "requestChannelInfo, error = " + error.OooO0O0() + ", error code = " + error.OooO00o());
                }
                // Every load failure, with or without an error object, reaches the callback as an
                // empty channel id.
                if (callback != null) {
                    callback.onReadResult("");
                }
            }

            @Override
            public void onDataLoadSucceeded(h result) {
                String channelId = "";
                // A result that is not an e instance is logged, and an empty string is delivered.
                if (result instanceof e) {
                    e entity = (e) result;
                    channelId = entity.OooO0OO();
                    boolean hasChannelId = !TextUtils.isEmpty(channelId);
                    LOG.i("NetChannelReader", "requestChannelInfo, msg = " + entity.OooO0Oo() + ", code = " + entity.OooO00o() + ", hasChannel = " + hasChannelId);
                } else {
                    LOG.d("NetChannelReader", "requestChannelInfo, entity parse error!");
                }
                if (callback != null) {
                    callback.onReadResult(channelId);
                }
            }
        }, new com.vivo.unionsdk.q.c() {
            @Override
            public h parseData(JSONObject jsonData) {
                // An entity is always returned, even for null JSON or a parse error, so the
                // success handler runs with whatever fields were set.
                e entity = new e();
                if (jsonData != null) {
                    try {
                        // Fields are set in the order code, msg, data. An exception stops at the
                        // failing field and leaves the later ones unset.
                        entity.OooO00o(JsonParser.getInt(jsonData, "code"));
                        entity.OooO0O0(JsonParser.getString(jsonData, "msg"));
                        entity.OooO00o(JsonParser.getString(jsonData, "data"));
                    } catch (Exception e) {
                        LOG.e("NetChannelReader", "parseData, data parse error!", e);
                    }
                }
                return entity;
            }
        });
    }
}
