/*
 * Callbacks that follow the Android activity lifecycle, each given the current Context; AdManager,
 * AnalyticsManager and GameApiClientManager implement it.
 */
package me.zalbevex.gameutils;

import android.content.Context;

public interface LifecycleListener
{
    public abstract void onCreate(Context context);
    public abstract void onStart(Context context);
    public abstract void onResume(Context context);
    public abstract void onPause(Context context);
    public abstract void onStop(Context context);
    public abstract void onDestroy(Context context);
}
