// Stand-in for Google Play services' ad id client, which is not rebuilt here: it refuses the
// main thread as the real client does, and elsewhere gives a random id made once per process
// with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PROCESS_ID = UUID.randomUUID().toString();

    /**
     * Unlike Play services, this declares and throws no availability or I/O exceptions.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("The ad id was asked for on the main thread, which this client refuses");
        }
        return new Info(PROCESS_ID, false);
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
