/*
 * Splash activity that shows a full-screen launch image, runs the privacy consent check, then
 * login, then a storage permission request, and finally starts MainActivity and finishes itself.
 * Control passes from onCreate to the PrivacyHelper callback, then loginIfNeeded,
 * onPrivacyConfirmed and requestStoragePermissions. From there it goes either to the system
 * prompt, answered in onRequestPermissionsResult, or straight to completePermissionsAndGoMain and
 * gotoMain. The static permissions array, mRequestResults and mRequestCount are shared between a
 * request and its result callback. mIsInitMain stops main from being launched twice, and
 * mGotoSettingDetail makes onResume retry the request after a dialog sends the user away.
 */
package com.ss.fire.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import ads.manager.AdManager;
import com.fire.unitybridge.MainActivity;
import com.seven.zdb.vivo.R;
import com.ss.fire.utils.AdStatisticsHelper;
import com.ss.fire.utils.PageEventTracker;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.PreferenceStore;
import com.ss.fire.utils.PrivacyHelper;
import com.ss.fire.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.InputStream;

import dialog.PermissionDialog;
import login.VivoLoginHelper;

public class LaunchActivity extends Activity {

    /**
     * Set when MainActivity has been started; gotoMain ignores later calls while it is true, and
     * requestStoragePermissions resets it to false.
     */
    public boolean mIsInitMain;

    public RelativeLayout rootView;
    public ImageView launchResView;

    // 当前请求的权限列表
    public static String[] permissions;

    /**
     * initPermissionList points the static permissions array at this pair.
     */
    public static final String[] defaultPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Per-permission outcome, indexed like permissions: 0 granted, -1 denied, -2 denied with no
     * rationale offered any more. It is rebuilt as all zeros on every request.
     */
    public int[] mRequestResults;
    /**
     * Reset to 0 by every requestStoragePermissions call and incremented at the end of each
     * handled result.
     */
    public int mRequestCount;
    /**
     * Set by either button of the settings dialog so that the next onResume asks again.
     */
    public boolean mGotoSettingDetail = false;
    // 0或1
    public int DEFAULT_REQUEST_MAX_COUNT = 0;

    /**
     * Message text shared by both permission dialogs built in onRequestPermissionsResult.
     */
    public String mPermissionStr = "需要您提供以下权限：设备信息、存储信息、位置信息。";

    /**
     * Builds the permission list and the splash view, starts ads, then hands over to the privacy
     * check. Everything after that runs from the privacy callback, which fires at once when
     * consent was stored on an earlier launch.
     */
    @Override
    @SuppressLint("ResourceType")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView in initLauncherRes, so the splash layout is inflated with it.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Must run before requestStoragePermissions, which sizes mRequestResults from permissions.
        initPermissionList();
        initLauncherRes();
        AdManager.init(this);
        PrivacyHelper.checkAndShowPrivacy(this, new PrivacyHelper.PrivacyCallback() {
            @Override
            public void onResult(boolean agreed, boolean isStartAd) {
                if (agreed) {
                    // Records consent in the cleaner cache under isAgreePrivacy; PrivacyHelper
                    // itself checks the separate is_privacy_agree key through PermissionHelper.
                    PreferenceStore.openCleanerCache().commitBoolean("isAgreePrivacy", true);
                    // isStartAd is true only when the user has just tapped confirm in the privacy
                    // dialog. On an already-agreed launch the callback passes false, so Umeng is
                    // not initialised here.
                    if (isStartAd) {
                        initUmeng();
                    }
                    loginIfNeeded();
                }
            }
        });
    }

    /**
     * Entry to the permission stage, reached from loginIfNeeded either directly or after a
     * successful login.
     */
    public void onPrivacyConfirmed() {
        requestStoragePermissions();
    }

    public void initPermissionList() {
        mGotoSettingDetail = false;
        permissions = defaultPermissions;
    }

    /**
     * Initialises Umeng as a phone device with the key and channel from Utils, turns its logging
     * off and gives PageEventTracker this activity as context.
     */
    public final void initUmeng() {
        Utils.i("activity channel=" + Utils.getChannelId() + " umeng=" + Utils.getUMengKey());
        UMConfigure.init(this, Utils.getUMengKey(), Utils.getChannelId(), UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        PageEventTracker.setContext(this);
    }

    /**
     * Starts MainActivity at most once until the flag is reset, and finishes the splash; repeated
     * calls only log.
     */
    public final void gotoMain() {
        if (!mIsInitMain) {
            mIsInitMain = true;
            Utils.i("LaunchActivity gotoMain");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Utils.i("LaunchActivity mIsInitMain=" + mIsInitMain);
        }
    }

    /**
     * When not logged in, it tells the login helper that privacy was accepted and logs in with
     * argument 100. It continues to permissions only from the success callback. When already
     * logged in it continues at once.
     */
    public final void loginIfNeeded() {
        if (!VivoLoginHelper.isLoggedIn()) {
            VivoLoginHelper.notifyPrivacyAgreed(this);
            VivoLoginHelper.loginWithRetry(this, 100, new VivoLoginHelper.SuccessCallback() {
                @Override
                public void onSuccess(String accountId) {
                    onPrivacyConfirmed();
                }
            });
        } else {
            onPrivacyConfirmed();
        }
    }

    /**
     * Inflates the splash layout and overlays launcherRes/launcher-land.jpg from assets, stretched
     * with FIT_XY to fill rootView. A missing asset throws and is only printed; a failed decode
     * returns null and adds nothing, so the plain layout stays.
     */
    public final void initLauncherRes() {
        setContentView(R.layout.launcher_activity_splash);
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        try (InputStream in = getAssets().open("launcherRes" + File.separator + "launcher-land.jpg")) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (null != bmp) {
                launchResView = new ImageView(getApplicationContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                launchResView.setImageBitmap(bmp);
                launchResView.setScaleType(ImageView.ScaleType.FIT_XY);
                rootView.addView(launchResView, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The completed flag persists in AppDataPrefs, so AdStatisticsHelper is started only on the
     * first completion. Main is then opened whether or not anything was granted.
     */
    public final void completePermissionsAndGoMain() {
        if (!PermissionHelper.isPermissionCompleted(getApplicationContext())) {
            PermissionHelper.setPermissionCompleted(getApplicationContext(), true);
            AdStatisticsHelper.init(getApplicationContext());
        }
        gotoMain();
    }

    /**
     * Clears mIsInitMain so a result can still lead to main, and allocates a fresh result array.
     * It shows the system prompt with request code 100, or goes straight to main when nothing is
     * missing or a refusal was stored within the last 30 minutes.
     */
    public final void requestStoragePermissions() {
        mIsInitMain = false;

        mRequestResults = new int[permissions.length];
        mRequestCount = 0;

        if (hasMissingPermissions()) {
            // 读写权限 弹窗间隔
            boolean canRequest = PermissionHelper.canRequestPermissionNow();
            if (canRequest) {
                Utils.i("获取权限");
                ActivityCompat.requestPermissions(this, permissions, 100);
            } else {
                Utils.i("弹窗间隔不到");
                completePermissionsAndGoMain();
            }
        } else {
            Utils.i("已经拥有权限");
            completePermissionsAndGoMain();
        }
    }

    /**
     * Returns true as soon as one entry is not granted; an empty list returns false.
     */
    public boolean hasMissingPermissions() {
        for (String s : permissions) {
            if (Utils.CheckSelfPermission(getApplicationContext(), s) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once main has started, coming back here just finishes the splash.
        if (mIsInitMain) {
            finish();
        }
        // After a permission dialog sets this flag, returning here, for example from the app
        // settings page, repeats the whole request.
        if (mGotoSettingDetail) {
            requestStoragePermissions();
        }
        Utils.i("isCanRequestPermission refuseTimes= onResume mGotoSettingDetail=" + mGotoSettingDetail);

        // Paired with MobclickAgent.onPause below for Umeng session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 原生授权回调
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 100, the code used by requestStoragePermissions, is handled.
        if (requestCode == 100) {
            // An empty grantResults leaves granted false and takes the denial path.
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;

                //获取权限授权结果
                for (int i = 0; i < permissions.length; i++) {
                    // Copies each returned result into mRequestResults by matching names against
                    // the static list, because the parameter shadows it. Example: returned [READ,
                    // WRITE] with [0, -1] gives mRequestResults[0] = -1 for WRITE and [1] = 0 for
                    // READ.
                    int j = 0;
                    while (j < LaunchActivity.permissions.length) {
                        if (TextUtils.equals(permissions[i], LaunchActivity.permissions[j])) {
                            mRequestResults[j] = grantResults[i];
                        }
                        j++;
                    }
                }

                // A denial becomes -2 when the system no longer offers a rationale, meaning the
                // user chose not to be asked again. This loop uses the returned position as the
                // index into mRequestResults and the static list.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 用户没有允许该权限，并且勾选了“以后不在询问”
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, LaunchActivity.permissions[i])) {
                            mRequestResults[i] = -2;
                        }

                        granted = false;
                    }
                }
            }

            // Skipped once main has started, so a late result cannot start it again.
            if (!mIsInitMain) {
                if (granted) {
                    completePermissionsAndGoMain();
                } else {
                    // Reads the previous refusal time before overwriting it with now; -1 means no
                    // refusal was stored before this one.
                    long lastRefuseTime = PermissionHelper.getPermissionRefuseTime();
                    PermissionHelper.savePermissionRefuseTime();
                    Utils.i("权限结果  lastRefuseTime=" + lastRefuseTime + ",update=" + PermissionHelper.getPermissionRefuseTime());


                    // Example: a first-ever refusal gives lastRefuseTime -1, but mRequestCount is
                    // still 0 right after a fresh request, so 0 > 0 fails and the dialog path
                    // runs.
                    if (lastRefuseTime == -1 && mRequestCount > DEFAULT_REQUEST_MAX_COUNT) {
                        completePermissionsAndGoMain();
                    } else {
                        // Any entry still at -1 means some permission can be asked again in-app.
                        // Otherwise every entry is granted or -2, and the user is offered the app
                        // settings page.
                        boolean canAskAgain = false;
                        for (int i = 0; i < mRequestResults.length; i++) {
                            //（0:授权，-1：未授权）-2：未授权且勾选了“以后不在询问”
                            if (mRequestResults[i] == -1) {
                                canAskAgain = true;
                                break;
                            }
                        }
                        if (canAskAgain) {
                            // The positive button repeats the request, which resets the counters;
                            // the negative button only dismisses the dialog.
                            PermissionDialog dialog = new PermissionDialog(this);
                            dialog.setMessageText(mPermissionStr)
                                    .setIconResId(R.drawable.img_shouquanshezhi)
                                    .setTitleText("授权设置")
                                    .setHideButtons(true)
                                    .setListener(new PermissionDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            dialog.dismiss();
                                            // 重新申请权限
                                            requestStoragePermissions();
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            // Both buttons set mGotoSettingDetail so that the next onResume
                            // requests again. The positive button also opens this app's system
                            // details page through a package URI.
                            PermissionDialog dialog = new PermissionDialog(this);
                            dialog.setMessageText(mPermissionStr)
                                    .setIconResId(R.drawable.img_shouquanshezhi)
                                    .setTitleText("授权设置")
                                    .setHideButtons(true)
                                    .setListener(new PermissionDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            dialog.dismiss();
                                            mGotoSettingDetail = true;
                                            // 前往设置界面
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            dialog.dismiss();
                                            mGotoSettingDetail = true;
                                        }
                                    }).show();
                        }
                    }
                }
                // Counted after every handled result while main has not started, including the
                // granted case.
                mRequestCount++;
            }
        }
    }
}
