/*
 * Callback contract for the stages of an ad's life: loaded, shown, clicked, closed, failed and
 * rewarded. Each stage carries an AdInfo describing the ad. AdType names the ad formats, and
 * AdInfo is a mutable holder filled through its setters.
 */
package ad.platform;

/**
 * 广告事件
 */
public interface AdStateListener {

    void onAdLoaded(final AdInfo info);

    void onAdShown(final AdInfo info);

    void onAdClicked(final AdInfo info);

    void onAdClosed(final AdInfo info);

    void onAdFailed(final AdInfo info);

    void onAdRewarded(final AdInfo info);

    enum AdType {
        AD_BANNER,
        AD_NATIVE,
        AD_INTERACTION,
        AD_FULLVIDEO,
        AD_REWARD,
        AD_SPLASH,
    }

    class AdInfo {
        /**
         * The text fields start as empty strings rather than null, so getters return "" until they
         * are set. adType has no default and stays null until setAdType is called.
         */
        private String name = "";
        /**
         * ecpm and priority stay at zero until their setters are called.
         */
        private double ecpm;
        private int priority;
        private String url = "";
        private String icon = "";
        private AdType adType;

        public AdType getAdType() {
            return adType;
        }

        public String getName() {
            return name;
        }

        public double getEcpm() {
            return ecpm;
        }

        public int getPriority() {
            return priority;
        }

        public String getUrl() {
            return url;
        }

        public String getIcon() {
            return icon;
        }

        public void setAdType(AdType adType) {
            this.adType = adType;
        }

        public void setEcpm(double ecpm) {
            this.ecpm = ecpm;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
