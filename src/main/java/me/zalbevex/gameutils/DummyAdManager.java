/*
 * A no-op ad manager: it passes a null context, so getContext returns null and setConsent never
 * reads preferences, and every lifecycle callback is empty. Registering ads still works through
 * the base class.
 */
package me.zalbevex.gameutils;

import android.content.Context;

public final class DummyAdManager extends AdManager
{

    protected DummyAdManager()
    {
        super(null);
    }

    @Override
    public void onCreate(Context context)
    {

    }

    @Override
    public void onStart(Context context)
    {

    }

    @Override
    public void onResume(Context context)
    {

    }

    @Override
    public void onPause(Context context)
    {

    }

    @Override
    public void onStop(Context context)
    {

    }

    @Override
    public void onDestroy(Context context)
    {

    }
}
