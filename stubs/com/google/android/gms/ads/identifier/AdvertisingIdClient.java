// Stand-in for the advertising id client of Google Play services: one random advertising id per
// process, with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static Info info;

    /**
     * This returns at once on any thread, while the real call blocks and throws when made on the
     * main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (info == null) info = new Info(UUID.randomUUID().toString(), false);
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
