/*
 * Base for consent coordinators that act as the listener for both consent dialogs and expose
 * accept and decline operations for ads and analytics. It holds only a weak reference to the
 * application context, so getContext returns null once that reference is cleared.
 */
package me.zalbevex.gameutils;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

public abstract class BaseConsentManager implements AdConsentDialogFragment.AdConsentActionListener,
        AnalyticsConsentDialogFragment.AnalyticsConsentListener
{

    private WeakReference<Context> contextRef;

    public BaseConsentManager(Context context)
    {
        contextRef = new WeakReference<>(context.getApplicationContext());
    }
    public Context getContext()
    {
        return (contextRef == null) ? null : contextRef.get();
    }

    public abstract boolean acceptAds();
    public abstract boolean acceptAnalytics();
    public abstract boolean declineAds();
    public abstract boolean declineAnalytics();

    public abstract void attach(FragmentManager manager);
    public abstract void setConsentListener(ConsentListener consentListener);

    public void release()
    {
    }
}
