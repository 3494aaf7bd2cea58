/*
 * Robolectric tests for the launcher's first-run flow: the launch image and stored screen size,
 * the privacy dialog's links and exit, login with retry, the storage-permission request and its
 * two kinds of denial, and the step into the game. The flow is driven by clicking dialog buttons
 * and by calling onRequestPermissionsResult directly, and its results are read from started
 * intents, the latest dialog and stored flags. setUp resets the login helper's static state and
 * the preference cache so each test starts from a fresh install.
 */
package com.ss.fire.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.manager.AdManager;

import com.fire.unitybridge.MainActivity;
import com.google.extra.GameHelper;
import com.seven.zdb.vivo.R;
import com.ss.fire.utils.PermissionHelper;
import com.ss.fire.utils.PreferenceStore;
import com.ss.fire.utils.PrivacyDialog;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dialog.PermissionDialog;
import login.VivoLoginHelper;

/** The launcher's flow: launch screen, privacy consent, vivo login, storage permission, game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * The two storage permissions, in the order the permission results are delivered.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * A result that denies both permissions.
     */
    static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Before
    public void setUp() {
        PreferenceStore.preferencesCache.clear();
        // The login helper keeps its state in static fields, so it is reset here.
        VivoLoginHelper.loggedIn = false;
        VivoLoginHelper.attemptCount = 0;
    }

    static LaunchActivity launch() {
        // setup() runs create, start and resume, which shows the first-run dialog or makes the
        // permission request.
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    static String pageUrl() {
        // The page dialog's content view is the WebView the helper loaded, so its first child
        // gives the last URL.
        ViewGroup content = GameHelper.getInstance().pageDialog.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void launchScreenShowsTheAssetImageFullScreenAndStoresTheScreenSize() {
        LaunchActivity activity = launch();
        RelativeLayout root = activity.findViewById(R.id.rootView);
        assertEquals(1, root.getChildCount());
        // The launch image fills the root in width and is stretched to fit with FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) root.getChildAt(0)).getScaleType());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, root.getChildAt(0).getLayoutParams().width);
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        // The stored size comes from the display's real metrics, not from the app's usable area.
        assertEquals(real.widthPixels, AdManager.screenWidth);
        assertEquals(real.heightPixels, AdManager.screenHeight);
    }

    @Test
    public void privacyDialogShowsLinksAndExitStoresNothing() {
        LaunchActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        // The dialog's width is 80% of the display width, cut to an int; a 1080-pixel display
        // gives 864.
        assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.8),
                dialog.getWindow().getAttributes().width);
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The link spans cover exactly the bracketed titles, in this order.
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Clicking a link opens its page in a web-view dialog through the game helper.
        links[0].onClick(tips);
        assertEquals("https://docs.example/permission/app_user.html", pageUrl());
        links[1].onClick(tips);
        assertEquals("https://docs.example/permission/app_privacy.html", pageUrl());

        // Exit closes the dialog and finishes the activity without storing either agreement flag.
        dialog.findViewById(R.id.btn_exit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(PermissionHelper.isPrivacyAgreed());
        assertFalse(PreferenceStore.openCleanerCache().getBoolean("isAgreePrivacy", false));
    }

    @Test
    public void loginHandsTheAccountsOpenIdToTheCaller() throws Exception {
        final String[] openId = new String[1];
        VivoLoginHelper.loginWithRetry(launch(), 0, id -> openId[0] = id);
        // The test waits in real time and then runs the main looper, so the result handed back to
        // the main thread arrives before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open_id", openId[0]);
    }

    @Test
    public void enterAgreesLogsInWithRetryAsksPermissionThenGoesToTheGameOnce() throws Exception {
        LaunchActivity activity = launch();
        // Enter stores both agreement flags and passes the agreement on to the login SDK.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        assertTrue(PermissionHelper.isPrivacyAgreed());
        assertTrue(PreferenceStore.openCleanerCache().getBoolean("isAgreePrivacy", false));
        assertTrue(VivoUnionSDK.privacyAgreed);

        // A cancelled or logged-out login is asked again after the delay on its timer.
        VivoUnionSDK.accountCallback.onVivoAccountLoginCancel();
        // A cancel and a logout each count as one attempt, giving 2 before the retry runs.
        VivoUnionSDK.accountCallback.onVivoAccountLogout(1);
        assertEquals(2, VivoLoginHelper.getAttemptCount());
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VivoLoginHelper.isLoggedIn());
        // A successful retry resets the attempt count to 0.
        assertEquals(0, VivoLoginHelper.getAttemptCount());

        // Logged in: the storage permission is asked, and a grant opens the game once.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is delivered twice, yet the loop below finds only one start of the game.
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{0, 0});
        assertTrue(PermissionHelper.isPermissionCompleted(activity));
        int games = 0;
        // Reads every started intent until none are left and counts those aimed at the game
        // activity.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) games++;
        }
        assertEquals(1, games);
        assertTrue(activity.isFinishing());

        // A later launch skips the dialog.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionRequestFollowsItsRules() {
        // Agreed and logged in beforehand, so the launch goes straight to the permission request
        // with code 100.
        PermissionHelper.setPrivacyAgreed();
        VivoLoginHelper.loggedIn = true;
        LaunchActivity activity = launch();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Plain denial: the refusal time is stored, and the dialog's button asks again, which
        // within 30 minutes of the refusal goes straight on to the game.
        PackageManager pm = activity.getPackageManager();
        // With a rationale allowed, the denial counts as a plain one, not as permanent.
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(100, STORAGE, DENIED);
        assertTrue(PermissionHelper.getPermissionRefuseTime() > 0);
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertEquals("授权设置", ((TextView) dialog.findViewById(R.id.per_title)).getText().toString());
        // Only the positive button is shown, so the dialog offers a single way on.
        assertEquals(View.GONE, dialog.findViewById(R.id.per_negtive).getVisibility());
        // Running the looper lays out the dialog so the message's height can be compared below.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = dialog.findViewById(R.id.per_message);
        // The whole message shows: the window is wide enough that its text is not cut.
        assertTrue(message.getHeight() >= message.getLayout().getHeight());
        // The refusal was just stored, so a retry falls inside the 30-minute window and goes
        // straight to the game.
        dialog.findViewById(R.id.per_positive).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Denied for good: the button opens the app's settings page.
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE[1], false);
        // Reset because the earlier round opened the game, so this round runs again.
        activity.mIsInitMain = false;
        activity.onRequestPermissionsResult(100, STORAGE, DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.per_positive).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own details page through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());

        // With both permissions granted nothing is asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        LaunchActivity third = launch();
        assertNull(shadowOf(third).getLastRequestedPermission());
        // A launch that requests nothing goes on at once and finishes.
        assertTrue(third.isFinishing());
    }
}
