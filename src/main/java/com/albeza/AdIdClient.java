/*
 * Supplies advertising-ID details as an immutable Info value. getAdvertisingIdInfo ignores the
 * Context and returns an empty ID with limit-ad-tracking enabled; the shown body never throws what
 * it declares.
 */
package com.albeza;

import android.content.Context;

import java.io.IOException;

@SuppressWarnings({"all", "unused", "deprecation"})
public class AdIdClient {
    public static final class Info {
        private final String adId;
        private final boolean limitAdTrackingEnabled;

        @Deprecated
        public Info(String adId, boolean isLatEnabled) {
            this.adId = adId;
            this.limitAdTrackingEnabled = isLatEnabled;
        }

        public String getId() {
            return this.adId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            // Prints the ID in braces and then the flag, e.g. {abc}true; the extra capacity of 7
            // fits both braces and "false".
            return (new StringBuilder(String.valueOf(adId).length() + 7)).append("{").append(adId).append("}").append(limitAdTrackingEnabled).toString();
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException {
        return new AdIdClient.Info("", true);
    }
}
