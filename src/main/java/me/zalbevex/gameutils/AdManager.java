/*
 * Base class for ad backends that keeps a registry of ads keyed by integer id, each with a type,
 * opaque data and a timestamp. registerAd takes ids from a counter shared by all instances and
 * returns -1 while ads are disabled; the lookup and removal methods treat -1 as no ad. Subclasses
 * override showAd, loadAd, getAdHeight and the mute hooks, whose base versions do nothing or
 * return 0 or false. Consent is held per instance and checked against the stored preference in
 * setConsent.
 */
package me.zalbevex.gameutils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AdManager implements LifecycleListener
{
    /**
     * Static, so disableAds or enableAds changes registerAd for every manager at once.
     */
    protected static boolean adsEnabled = true;
    private final WeakReference<Context> contextRef;
    /**
     * Shared by all instances and advanced only under the AdManager class lock, so ids count up
     * from 1 and a removed id is not handed out again.
     */
    private static int nextId = 1;
    protected boolean adsConsent = true;

    protected final SparseArray<Ad> ads;
    /**
     * Keeps registration order beside ads; registerAd and removeAd always update both together.
     */
    protected final List<Integer> adIds;

    public AdManager(Context context)
    {
        contextRef = new WeakReference<>(context);
        ads = new SparseArray<>();
        adIds = new ArrayList<>();
    }

    public static boolean isAdsEnabled()
    {
        return adsEnabled;
    }

    public static void disableAds()
    {
        adsEnabled = false;
    }

    public static void enableAds()
    {
        adsEnabled = true;
    }

    public int registerAd(int type)
    {
        if (!isAdsEnabled())
        {
            Logcat.info(
                    "Ads",
                    "Ads aren't enabled"
            );
            return -1;
        }

        final Ad ad = new Ad();
        final int id;
        synchronized (AdManager.class)
        {
            id = nextId++;
        }
        ad.type = type;
        ad.data = null;
        ads.append(id, ad);
        adIds.add(id);
        return id;
    }

    public int getAdHeight(int id)
    {
        return 0;
    }

    public void removeAd(int id)
    {
        if (id == -1)
            return;
        ads.delete(id);
        // The Integer cast selects List.remove(Object). A plain int would remove by index instead,
        // so id 7 would drop the eighth entry.
        adIds.remove((Integer) id);
    }

    protected void setAdData(int id, Object data)
    {
        if (id == -1)
            return;
        ads.get(id).data = data;
    }

    public Object getData(int id)
    {
        if (id == -1)
            return null;
        Ad ad = ads.get(id);
        if (ad == null)
            return null;
        return ad.data;
    }

    public int getType(int id)
    {
        if (id == -1)
            return -1;
        Ad ad = ads.get(id);
        if (ad == null)
            return -1;
        return ad.type;
    }

    public void setConsent(boolean adsConsent)
    {
        // Only a change does any work: with adsConsent true, setConsent(true) returns at once. On
        // a change, a missing key reads as false, and a stored true wins over a request, so
        // setConsent(false) while the key holds true leaves adsConsent true.
        if (adsConsent != this.adsConsent)
        {
            this.adsConsent = adsConsent;
            Context c = getContext();
            // the stored preference overrides the requested value when a context is available
            if (c != null)
                this.adsConsent = PreferenceManager.
                        getDefaultSharedPreferences(c).
                        getBoolean(
                                c.getString(R.string.consent_preference_key),
                                false
                        );
        }
    }

    public boolean showAd(int id)
    {
        return false;
    }

    public void unmuteAds()
    {
    }

    public void muteAds()
    {
    }

    public void loadAd(int id)
    {
    }

    public void recordTimestamp(int id)
    {
        if (id == -1)
            return;
        Ad ad = ads.get(id);
        if (ad != null)
            ad.timestamp = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onResume(Context context)
    {

    }

    public Context getContext()
    {
        return contextRef.get();
    }

    /**
     * Mutable record: registerAd sets type and clears data, and timestamp stays 0 until
     * recordTimestamp runs.
     */
    protected static class Ad
    {
        public int type;
        public Object data;
        public long timestamp;
    }
}
