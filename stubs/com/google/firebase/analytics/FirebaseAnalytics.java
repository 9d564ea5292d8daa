// Stand-in for Firebase Analytics: keeps the logged events and user properties in memory while
// collection is on; resetting clears them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;
    private final List<Bundle> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        // The setting lasts only for this process, whereas Firebase keeps it across app launches.
        collectionEnabled = enabled;
    }

    public synchronized void resetAnalyticsData() {
        events.clear();
        userProperties.clear();
    }

    /**
     * Each event is kept as a copy of its parameters plus its name under "event".
     */
    public synchronized void logEvent(String name, Bundle params) {
        // Event names and parameters are not checked, whereas Firebase drops events whose names
        // break its naming rules.
        if (!collectionEnabled) return;
        Bundle event = params == null ? new Bundle() : new Bundle(params);
        event.putString("event", name);
        events.add(event);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (collectionEnabled) userProperties.put(name, value);
    }
}
