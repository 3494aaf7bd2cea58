/*
 * Lazily created singleton that supplies automatic ad settings: a cd value, a probability and a
 * list of ad ids. It falls back to a built-in default of cd 180, prob 50 and ads [2, 3].
 */
package com.ss.fire.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControlHelper {
    /**
     * An inner, non-static class, so each instance needs a ControlHelper; the constructor copies
     * the given ids into its own list.
     */
    public class TNAutoAdItem {
        public int cd = 0;
        public int prob = 0;
        public List<Integer> ads = new ArrayList<>();

        public TNAutoAdItem(int _cd, int _prob, List<Integer> _ads) {
            cd = _cd;
            prob = _prob;
            ads.addAll(_ads);
        }
    }

    public static ControlHelper instance = null;
    public TNAutoAdItem defaultAdItem;

    public TNAutoAdItem autoAdItem = null;
    public int currentAdIndex = -1;

    public boolean enabled = true;

    public ControlHelper() {
        List<Integer> defaultAds = Arrays.asList(2, 3);
        defaultAdItem = new TNAutoAdItem(180, 50, defaultAds);
    }

    /**
     * Creates the instance on the first call under a class lock, checking again inside the lock.
     */
    public static ControlHelper getInstance() {
        if (instance == null) {
            synchronized (ControlHelper.class) {
                if (instance == null) {
                    instance = new ControlHelper();
                }
            }
        }
        return instance;
    }

    /**
     * A configured item is used only if it has at least two ads; null, one ad or none falls back
     * to the default.
     */
    public TNAutoAdItem getAdItem() {
        if (autoAdItem != null && autoAdItem.ads != null && autoAdItem.ads.size() >= 2) {
            return autoAdItem;
        }
        return defaultAdItem;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
