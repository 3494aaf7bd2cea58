/* Stand-in for the vivo ad SDK's ad request params (see com.vivo.mobilead.manager.VivoAdManager). */
package com.vivo.mobilead.unified.base;

public class AdParams {
    public String posId;
    public int refreshIntervalSeconds;
    public int videoPolicy;
    public int nativeExpressWidth;
    public int nativeExpressHeight;

    public static class Builder {
        private final AdParams params = new AdParams();

        public Builder(String posId) {
            params.posId = posId;
        }

        public Builder setRefreshIntervalSeconds(int seconds) {
            params.refreshIntervalSeconds = seconds;
            return this;
        }

        public Builder setVideoPolicy(int policy) {
            params.videoPolicy = policy;
            return this;
        }

        public Builder setNativeExpressWidth(int width) {
            params.nativeExpressWidth = width;
            return this;
        }

        public Builder setNativeExpressHegiht(int height) {
            params.nativeExpressHeight = height;
            return this;
        }

        public AdParams build() {
            return params;
        }
    }
}
