/*
 * Keeps per-format debug flags in two maps, where an unset format reads as enabled and as not
 * loading, and each setter overwrites the previous value.
 */
package com.ixvotix.core.debug;

import java.util.HashMap;
import java.util.Map;

public class AdNetworkDebugSettings {

    public enum AdFormat {
        /**
         * Codes 1 to 3 round-trip through toInt and fromInt.
         */
        InterstitialAd(1), NativeBanner(2), RegularBanner(3);

        private int m_value;

        AdFormat(int value) {
            m_value = value;
        }

        public int toInt() { return m_value; }

        public static AdFormat fromInt(int value) {
            switch (value) {
                case 1:
                    return InterstitialAd;

                case 2:
                    return NativeBanner;

                case 3:
                    return RegularBanner;
            }
            // Any other code, such as 0 or 4, throws IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * A format with no entry counts as enabled.
     */
    private Map<AdFormat, Boolean> m_enabled = new HashMap<>();
    /**
     * A format with no entry reads as not loading.
     */
    private Map<AdFormat, Boolean> m_loading = new HashMap<>();

    public void setFormatEnabled(final AdFormat adFormat, final boolean enabled) {
        m_enabled.put(adFormat, enabled);
    }

    public boolean isFormatEnabled(final AdFormat adFormat) {
        if (m_enabled.containsKey(adFormat)) {
            // containsKey is checked first because the map stores Boolean and only set formats
            // have an entry to unbox.
            return m_enabled.get(adFormat);
        }
        return true;
    }

    public void setFormatLoading(final AdFormat adFormat, final boolean loading) {
        m_loading.put(adFormat, loading);
    }

    public boolean isFormatLoading(final AdFormat adFormat) {
        if (m_loading.containsKey(adFormat)) {
            return m_loading.get(adFormat);
        }
        return false;
    }
}
