/*
 * Drives vivo account login through VivoUnionSDK and retries it after a logout or a cancel.
 * loginWithRetry hands its reactions to scheduleLogin, which registers an SDK account callback and
 * then calls VivoUnionSDK.login after a delay. Logout and cancel both raise the static
 * attemptCount and, while ControlHelper reports enabled, start the cycle again with the same
 * activity, delay and callback. Success sets loggedIn, resets the count to zero and passes the
 * openId on to the caller.
 */
package login;

import android.app.Activity;
import android.content.Context;

import com.ss.fire.utils.ControlHelper;
import com.ss.fire.utils.Utils;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.Timer;
import java.util.TimerTask;

public class VivoLoginHelper {

    /**
     * 尝试登录次数
     */
    public static int attemptCount = 0;

    /**
     * 是否已登录
     */
    public static boolean loggedIn = false;

    /**
     * 获取尝试登录次数
     */
    public static int getAttemptCount() {
        return attemptCount;
    }

    /**
     * 设置尝试登录次数
     */
    public static int setAttemptCount(int attemptCount) {
        // The assignment expression returns the value just stored, so callers get back exactly
        // what they passed in.
        return VivoLoginHelper.attemptCount = attemptCount;
    }

    /**
     * 增加尝试登录次数
     */
    public static int incrementAttemptCount() {
        // Post-increment returns the old value: with a count of 2 this returns 2 and leaves 3.
        return attemptCount++;
    }

    /**
     * 设置登录状态
     */
    public static boolean setLoggedIn(boolean loggedIn) {
        return VivoLoginHelper.loggedIn = loggedIn;
    }

    /**
     * 是否已登录
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * 登录回调接口
     */
    public interface LoginCallback {
        void onLogout(String code);
        void onLoginSuccess(String openId);
        void onLoginCancel(String code);
    }

    /**
     * 登录成功回调
     */
    public interface SuccessCallback {
        void onSuccess(String openId);
    }

    /**
     * VIVO登录，登出或取消后在开关开启时重新登录
     * @param activity 当前Activity
     * @param delayMillis 延迟时间（毫秒）
     * @param callback 登录成功回调
     */
    public static void loginWithRetry(final Activity activity, final long delayMillis, final SuccessCallback callback) {
        // A missing or finishing activity ends the attempt here, before any callback is registered
        // or timer is started, so no retry follows.
        if (activity == null || activity.isFinishing()) {
            Utils.i("vivo登录失败，activity不存在或已经finish");
            return;
        }
        scheduleLogin(activity, delayMillis, new LoginCallback() {
            @Override
            public void onLogout(String code) {
                incrementAttemptCount();
                Utils.i("onLogout:" + getAttemptCount());
                // Each retry registers the SDK callback again and starts a fresh Timer. Retries
                // continue until a login succeeds or isEnabled returns false.
                if (ControlHelper.getInstance().isEnabled()){
                    loginWithRetry(activity, delayMillis, callback);
                }
            }

            @Override
            public void onLoginSuccess(String openId) {
                Utils.i("onLoginSuccess:" + openId);
                setLoggedIn(true);
                // Resetting here means the count reflects only the failures since the most recent
                // success.
                setAttemptCount(0);
                if (callback != null) {
                    callback.onSuccess(openId);
                }
            }

            @Override
            public void onLoginCancel(String code) {
                incrementAttemptCount();
                Utils.i("onLoginCancel:" + getAttemptCount());
                if (ControlHelper.getInstance().isEnabled()){
                    loginWithRetry(activity, delayMillis, callback);
                }
            }
        });
    }

    /**
     * 注册账号回调并延迟执行登录
     */
    public static void scheduleLogin(final Activity activity, long delayMillis, final LoginCallback callback) {
        // Registration happens before the timer is scheduled, so the callback is in place before
        // login is ever called.
        VivoUnionSDK.registerAccountCallback(activity, new VivoAccountCallback() {
            @Override
            public void onVivoAccountLogin(String openId, String userName, String authToken) {
                if (callback != null) {
                    callback.onLoginSuccess(openId);
                }
            }

            @Override
            public void onVivoAccountLoginCancel() {
                if (callback != null) {
                    // The SDK cancel event carries no code, so an empty string is passed.
                    callback.onLoginCancel("");
                }
            }

            @Override
            public void onVivoAccountLogout(int retCode) {
                if (callback != null) {
                    // The integer return code is turned into a string to fit the LoginCallback
                    // signature.
                    callback.onLogout(String.valueOf(retCode));
                }
            }
        });

        // A new Timer is created on every call, so each attempt runs on its own thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own background thread, not the UI thread. cancel()
                // ends the Timer and its thread once this one-shot task has run.
                VivoUnionSDK.login(activity);
                timer.cancel();
            }
        }, delayMillis);
    }

    /**
     * 通知 SDK 用户已同意隐私协议
     */
    public static void notifyPrivacyAgreed(Context context) {
        VivoUnionSDK.onPrivacyAgreed(context);
    }
}
