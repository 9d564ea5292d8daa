/*
 * Runs the two-step consent flow and applies the answers to the ad and analytics managers. attach
 * records the FragmentManager and shows the ad dialog, or the analytics dialog when there is no ad
 * manager. Answering the ad dialog saves the choice, updates AdManager and swaps in the analytics
 * dialog, whose answer is then saved and applied. Preferences go to the default SharedPreferences
 * of the application context. Dialog changes are skipped once the FragmentManager has saved its
 * state or been collected, and after release the accept and decline methods return false without
 * acting.
 */
package me.zalbevex.gameutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

public class ConsentManager extends BaseConsentManager
{

    /**
     * Either manager may be null; attach and the accept and decline methods check for that, and
     * release sets both to null.
     */
    protected AdManager adManager;
    protected AnalyticsManager analyticsManager;
    /**
     * Weak, so this object does not keep the host's FragmentManager reachable; each handler checks
     * get() for null.
     */
    private WeakReference<FragmentManager> fragmentManagerRef;

    public ConsentManager(Context context, AdManager adManager,
                          AnalyticsManager analyticsManager)
    {
        super(context);

        this.adManager = adManager;
        this.analyticsManager = analyticsManager;
    }

    @Override
    public void setConsentListener(ConsentListener consentListener)
    {

    }

    /**
     * Applies both declines to the managers without writing either preference.
     */
    public void onOptOut()
    {
        declineAds();
        declineAnalytics();
    }

    public boolean acceptAds()
    {
        if (adManager == null)
            return false;
        adManager.setConsent(true);
        return true;
    }

    /**
     * Saves true under R.string.consent_preference_key, which AdManager.setConsent reads. It then
     * adds the analytics dialog under the "analytics consent" tag.
     */
    @Override
    public void onAdsAccepted() {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (context == null)
            return;

        // Written before acceptAds because AdManager.setConsent re-reads this key on a change and
        // would otherwise replace the true with the older stored value.
        prefs.edit()
                .putBoolean(
                        context.getString(R.string.consent_preference_key),
                        true
                )
                .apply();
        acceptAds();

        // attach must have run first, since fragmentManagerRef is assigned only there.
        FragmentManager fragmentManager = fragmentManagerRef.get();
        // commit throws IllegalStateException after the state is saved, so the dialog swap is
        // skipped then; the preference and the consent are already applied by this point.
        if (fragmentManager == null || fragmentManager.isStateSaved())
            return;
        // Removing the ad dialog and adding the analytics one in one transaction swaps them in a
        // single commit.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment consent = fragmentManager.findFragmentByTag(
                "ad consent"
        );
        if (consent != null)
            transaction.remove(consent);
        transaction.add(
                AnalyticsConsentDialogFragment.newInstance(),
                "analytics consent"
        )
                .commit();
    }

    @Override
    public void onAdsInfo() {

    }

    /**
     * After this, acceptAds, declineAds, acceptAnalytics and declineAnalytics each return false
     * and do nothing.
     */
    public void release()
    {
        super.release();

        analyticsManager = null;
        adManager = null;
    }

    public boolean acceptAnalytics()
    {
        if (analyticsManager == null)
            return false;
        analyticsManager.enableCollection();
        return true;
    }

    /**
     * Saves false under R.string.analytics_consent_key, then acts on the fragment tagged
     * "analytics consent".
     */
    @Override
    public void onDeclineAnalytics()
    {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (context == null)
            return;

        declineAnalytics();
        prefs.edit()
                .putBoolean(
                        context.getString(R.string.analytics_consent_key),
                        false
                )
                .apply();

        FragmentManager fragmentManager = fragmentManagerRef.get();
        if (fragmentManager == null || fragmentManager.isStateSaved())
            return;
        // Only removes the dialog; no further dialog follows the analytics answer.
        Fragment consent = fragmentManager.findFragmentByTag("analytics consent");
        if (consent != null)
            fragmentManager.beginTransaction().remove(consent).commit();
    }

    @Override
    public void onAdsDeclined() {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (context == null)
            return;

        // Written before declineAds for the same reason as in onAdsAccepted: setConsent(false)
        // re-reads this key and would otherwise keep an older stored true.
        prefs.edit()
                .putBoolean(
                        context.getString(R.string.consent_preference_key),
                        false
                )
                .apply();
        declineAds();

        FragmentManager fragmentManager = fragmentManagerRef.get();
        if (fragmentManager == null || fragmentManager.isStateSaved())
            return;
        // Same swap as in onAdsAccepted, so declining ads still leads on to the analytics
        // question.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment consent = fragmentManager.findFragmentByTag(
                "ad consent"
        );
        if (consent != null)
            transaction.remove(consent);
        transaction.add(
                AnalyticsConsentDialogFragment.newInstance(),
                "analytics consent"
        )
                .commit();
    }

    @Override
    public void onDismiss() {

    }

    public boolean declineAds()
    {
        if (adManager == null)
            return false;
        adManager.setConsent(false);
        return true;
    }

    public boolean declineAnalytics()
    {
        if (analyticsManager == null)
            return false;
        analyticsManager.disableCollection();
        return true;
    }

    /**
     * Saves true under R.string.analytics_consent_key, then acts on the fragment tagged
     * "analytics consent".
     */
    @Override
    public void onAgreeAnalytics()
    {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (context == null)
            return;

        acceptAnalytics();
        prefs.edit()
                .putBoolean(
                        context.getString(R.string.analytics_consent_key),
                        true
                )
                .apply();

        FragmentManager fragmentManager = fragmentManagerRef.get();
        if (fragmentManager == null || fragmentManager.isStateSaved())
            return;
        Fragment consent = fragmentManager.findFragmentByTag("analytics consent");
        if (consent != null)
            fragmentManager.beginTransaction().remove(consent).commit();
    }

    public void attach(FragmentManager fragmentManager)
    {
        final Context context = getContext();
        // When the context is gone this returns before storing the FragmentManager, so
        // fragmentManagerRef keeps its previous value.
        if (context == null)
            return;

        fragmentManagerRef = new WeakReference<>(
                fragmentManager
        );
        DialogFragment consent = null;
        String tag = null;
        // Ad consent is asked first; the analytics dialog is shown directly only when there is no
        // ad manager. With neither manager, consent stays null and nothing is added.
        if (adManager != null)
        {
            consent = AdConsentDialogFragment.newInstance();
            tag = "ad consent";
        }
        else if (analyticsManager != null)
        {
            consent = AnalyticsConsentDialogFragment.newInstance();
            tag = "analytics consent";
        }

        // Adding after the state is saved would throw, so a call at that point records the manager
        // but shows nothing.
        if (!fragmentManager.isStateSaved())
        {
            Fragment adConsent = fragmentManager.findFragmentByTag(
                    "ad consent"
            );
            Fragment analyticsConsent = fragmentManager.findFragmentByTag(
                    "analytics consent"
            );
            // If either tag is present, a consent dialog has already been added, for example by an
            // earlier attach, so no second one is added.
            if (adConsent == null &&
                    analyticsConsent == null && consent != null)
            {
                fragmentManager
                        .beginTransaction()
                        .add(consent, tag)
                        .commit();
            }
        }
    }
}
