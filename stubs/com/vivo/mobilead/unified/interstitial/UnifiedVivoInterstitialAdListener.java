/* Stand-in for the vivo ad SDK's interstitial callbacks (see com.vivo.mobilead.manager.VivoAdManager). */
package com.vivo.mobilead.unified.interstitial;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface UnifiedVivoInterstitialAdListener {
    void onAdReady();

    void onAdShow();

    void onAdFailed(VivoAdError error);

    void onAdClose();

    void onAdClick();
}
