package com.ss.fire.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seven.zdb.vivo.R;
import com.ss.fire.SmoSdkApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherShowsItsLayoutWithTheAssetImage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SmoSdkApplication);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        RelativeLayout root = activity.findViewById(R.id.rootView);
        assertEquals(1, root.getChildCount());
        ImageView image = (ImageView) root.getChildAt(0);
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
    }
}
