/*
 * Wraps a FirebaseAnalytics instance for event logging and user properties behind the
 * AnalyticsManager lifecycle callbacks. onStop fetches the instance for the given context, applies
 * the consent flag read from RemoteParams under its class lock, and records that context. onResume
 * with that same context clears both again. Until onStop has run, and while collection is
 * disabled, logging and property calls only write a log line. getAnalyticsId returns the shared
 * trackingId only while collection is enabled.
 */
package me.zalbevex.googleclientservices;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import me.zalbevex.gameutils.AnalyticsManager;
import me.zalbevex.gameutils.Logcat;
import me.zalbevex.gameutils.RemoteParams;

public class FirebaseAnalyticsManager extends AnalyticsManager {
    /**
     * Starts true and changes only in enableCollection and disableCollection; it gates logging and
     * the analytics id even when analytics is set.
     */
    private boolean enabled = true;
    private FirebaseAnalytics analytics;
    /**
     * Held weakly, so this manager does not keep the context reachable.
     */
    private WeakReference<Context> contextRef;

    private FirebaseAnalyticsManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private void clearState() {
        contextRef.clear();
        analytics = null;
    }

    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onStart(Context context) {
        onStartInternal();
    }

    @Override
    public void onResume(Context context) {
        // Only the context last recorded by onStop, or passed to create, triggers the reset; any
        // other context leaves the state untouched.
        if (contextRef == null || context != contextRef.get()) return;
        clearState();
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void onStop(Context context) {
        // Fetched before the consent call below, which reaches Firebase only when analytics is
        // non-null.
        analytics = FirebaseAnalytics.getInstance(context);
        boolean analyticsConsent;
        synchronized (RemoteParams.class) {
            analyticsConsent = RemoteParams.analyticsConsent;
        }
        if (analyticsConsent) {
            enableCollection();
        } else {
            disableCollection();
        }
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onDestroy(Context context) {
        onStopInternal();
    }

    @Override
    public void disableCollection() {
        enabled = false;
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(false);
            // Disabling also clears the analytics data already collected on the device; enabling
            // later does not bring it back.
            analytics.resetAnalyticsData();
        }
    }

    @Override
    public void enableCollection() {
        enabled = true;
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(true);
        }
    }

    @Override
    public String getAnalyticsId() {
        synchronized (AnalyticsManager.class) {
            // Read under AnalyticsManager.class, the lock GoogleConsentManager holds when it nulls
            // trackingId, so null can come back even while collection is enabled.
            return enabled ? trackingId : null;
        }
    }

    @Override
    public void logEventWithParams(String eventName, Bundle bundle) {
        if (analytics == null || !enabled) {
            Logcat.info("logEvent", "Analytics is null!");
        } else {
            analytics.logEvent(eventName, bundle);
        }
    }

    @Override
    public void setUserProperty(String key, String value) {
        if (analytics == null || !enabled) {
            Logcat.info("setUserProperty", "Analytics is null!");
        } else {
            analytics.setUserProperty(key, value);
        }
    }

    public static FirebaseAnalyticsManager create(Context context) {
        return new FirebaseAnalyticsManager(context);
    }

    private void onStartInternal() {
    }

    private void onStopInternal() {

    }
}
