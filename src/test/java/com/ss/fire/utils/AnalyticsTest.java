/*
 * Checks that statistics init reads the OAID once per process and stores it, and that page events
 * reach the analytics agent with the event ids and maps the tracker builds.
 */
package com.ss.fire.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void oaidIsReadOnceAndStoredAndPageEventsReachUmeng() {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the once-per-process flag so that this init reads the id.
        AdStatisticsHelper.initialized = false;
        // The device-id helper answers with ANDROID_ID as the OAID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AdStatisticsHelper.init(app);
        assertEquals("a1b2c3", AdStatisticsHelper.oaid);
        assertEquals("a1b2c3", AppDataPrefs.getValue(app, "oaid", ""));

        // Read once per process: a second init does not ask again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff");
        AdStatisticsHelper.init(app);
        assertEquals("a1b2c3", AdStatisticsHelper.oaid);

        MobclickAgent.log.clear();
        // The tracker needs its context set before any event is sent.
        PageEventTracker.setContext(app);
        PageEventTracker.trackSdkInit();
        PageEventTracker.trackInterVideoAdPageShow();
        // Each entry is "<eventId>=<map>": SdkInit goes under "page", and InterVideoAdPageShow
        // under reward_ad_page_show, each with its name as both key and value.
        assertEquals("[page={SdkInit=SdkInit}, reward_ad_page_show={InterVideoAdPageShow=InterVideoAdPageShow}]",
                MobclickAgent.log.toString());
    }
}
