/*
 * Implements the game's AdManager on the Google Mobile Ads SDK for two ad types, banners (type 0)
 * and interstitials (type 1). Registration stores an AdView, or starts an interstitial load, under
 * an id from the base class; loadAd, showAd and removeAd then act on the stored object by its
 * type. One AdRequest, rebuilt from the stored consent preference and RemoteParams, is shared by
 * every load. SDK callbacks report through an AdEventListener that may be null. Lifecycle methods
 * pause, resume, reload or drop the registered ads, and a shown interstitial is cleared and
 * reloaded so it is shown once.
 */
package me.zalbevex.solitaire;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.zalbevex.gameutils.AdEventListener;
import me.zalbevex.gameutils.AdManager;
import me.zalbevex.gameutils.Logcat;
import me.zalbevex.gameutils.R;
import me.zalbevex.gameutils.RemoteParams;

public class AdMobManager extends AdManager {
    /**
     * Static, so it is shared by every AdMobManager; recordTimestamp stores the current time here
     * for interstitials instead of passing them to the base class.
     */
    private static long lastInterstitialShownMillis;
    /**
     * Fixed at construction and applied to every banner, so getAdHeight can answer without looking
     * at the ad id.
     */
    private final AdSize adSize;
    /**
     * Replaced on each buildAdRequest call; loadAd and loadInterstitial do nothing while it is
     * null.
     */
    private AdRequest adRequest;
    /**
     * Cached copy of the stored consent preference, compared in setConsent to skip rebuilding when
     * the value is unchanged.
     */
    private boolean consentGranted;
    /**
     * One flag for all interstitial ids: cleared when any load starts or fails and set when one
     * loads, so showInterstitial needs both this flag and stored ad data.
     */
    boolean interstitialReady = false;
    /**
     * Set to null by onResume, so every callback checks it before reporting.
     */
    AdEventListener listener;

    public AdMobManager(final Context context, final AdEventListener listener) {
        super(context);
        this.listener = listener;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Screens at least 2048 pixels tall get a full-width adaptive banner and smaller ones the
        // fixed banner size; getAdHeight reports this size's height.
        if (displayMetrics.heightPixels >= 2048) {
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, AdSize.FULL_WIDTH);
        } else {
            adSize = AdSize.BANNER;
        }

        // The test device list goes through MobileAds.setRequestConfiguration, so it applies to
        // every request the SDK makes in the process, not only this manager's.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(configuration);

        // Runs before any registerAd, so the first banner or interstitial load already has a
        // request to use.
        buildAdRequest(context);

    }

    private void buildAdRequest(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as no consent.
        consentGranted = sharedPreferences.getBoolean(context.getString(R.string.consent_preference_key), false);
        AdRequest.Builder adBuilder = new AdRequest.Builder();

        //Request for personalised ad if enabled
        synchronized (RemoteParams.class) {
            //Consent granted and the user is allowed consent enabled ads
            if(consentGranted && RemoteParams.consentAdsAllowed){
                Logcat.info(AdMobManager.class.getSimpleName(), "Ad consent enabled");
            } else {
                Logcat.error("GooglePlayServices", "User wishes to limit tracking. User tracking disabled");
                //Request non-personalised ads if opted out
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        }
        // Built after the consent branch, so a non-personalised request keeps the npa extras
        // bundle attached.
        adRequest = adBuilder.build();
    }

    //Release an Ad
    private void releaseAd(final int adId, boolean release) {

        //Destroy Banner ad if registered
        if (getType(adId) == 0) {
            // Only banners are destroyed here; an interstitial's stored object is left as is and
            // only loses its id when release is true.
            final AdView adView = (AdView) getData(adId);
            if (adView != null) {
                adView.destroy();
            }
        }

        // With release false the id stays registered in the base class; onResume uses that and
        // clears adIds itself after its loop.
        if (release) {
            super.removeAd(adId);
        }
    }

    final void loadInterstitial(final Context context, final int adId) {
        // Cleared first so showInterstitial refuses the old ad while the new one is loading.
        interstitialReady = false;

        final String unitId;
        // The free flavor uses the unit id fixed below; any other flavor reads
        // interstitial_ad_unit_id from resources.
        if("free".equalsIgnoreCase(context.getString(R.string.build_flavor))){
            unitId = "ca-app-pub-3940256099942544/8691691433";
        } else {
            unitId = context.getString(R.string.interstitial_ad_unit_id);
        }

        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                if(listener != null){
                    listener.onAdLoaded(adId);
                }
                // Storing the ad under its id is what lets showInterstitial find it later.
                setAdData(adId, interstitialAd);
                interstitialReady = true;

                // Dismissal, failure to show and showing all clear the stored ad and start a new
                // load, so one loaded ad is shown at most once.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        if(listener != null){
                            listener.onAdClicked(adId);
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        if(listener != null){
                            listener.onAdClosed(adId);
                        }
                        setAdData(adId, null);
                        loadInterstitial(context, adId);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        if(listener != null){
                            listener.onAdFailed(adId, adError.getCode());
                        }
                        setAdData(adId, null);
                        loadInterstitial(context, adId);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        if(listener != null){
                            listener.onAdOpened(adId);
                        }
                        // Clearing here means the ad cannot be shown twice; a normal show starts a
                        // load now and another when it is dismissed.
                        setAdData(adId, null);
                        loadInterstitial(context, adId);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                if(listener != null){
                    listener.onAdFailed(adId, adError.getCode());
                }
                // No retry follows a failed load; the next attempt comes from loadAd, for example
                // through onStart.
                interstitialReady = false;
            }
        };
        if(adRequest != null) {
            InterstitialAd.load(context, unitId, adRequest, adLoadCallback);
        } else {
            Logcat.warning("AdMobManager", "Ad request is null. Unable to load interstitial.");
        }

    }


    /**
     * Returns true when a ready ad exists, even if the activity is null and nothing is actually
     * shown.
     */
    private boolean showInterstitial(final int adId) {
        if (adId == -1) {
            return false;
        }
        InterstitialAd interstitialAd = (InterstitialAd) getData(adId);

        if (!AdManager.isAdsEnabled()) {
            Logcat.info("Ads", "Ads aren't enabled");
            return false;
        }

        if (interstitialAd != null && interstitialReady) {
            // The context from the base class must be an Activity here, or the cast throws
            // ClassCastException.
            Activity activity = (Activity) getContext();

            //Record ad request time
            recordTimestamp(adId);

            //Did activity die?
            if (activity != null) {
                interstitialAd.show(activity);
            }

            return true;
        }
        return false;
    }


    /**
     * Returns -1 when there is no context or the base class refuses the id, and builds nothing in
     * either case.
     */
    @Override
    public int registerAd(int adType) {
        Context context = getContext();
        if (context == null) {
            return -1;
        }

        int adId = super.registerAd(adType);
        if (adId == -1) {
            return -1;
        }

        //0 is a banner, 1 an interstitial
        if (adType == 0) {
            // The banner is stored here but not loaded; loading happens only when loadAd
            // runs for it.
            final AdView adView = new AdView(context);
            // Stored before it is configured, so the id already maps to this view while its
            // listener is set.
            setAdData(adId, adView);
            adView.setAdSize(adSize);
            // The free flavor uses the fixed unit id below; other flavors read banner_ad_unit_id.
            if("free".equalsIgnoreCase(getContext().getString(R.string.build_flavor))){
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else {
                adView.setAdUnitId(getContext().getString(R.string.banner_ad_unit_id));
            }
            // The fixed resource id lets layout code find the banner view by id.
            adView.setId(R.id.ad_view);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    if (listener != null) {
                        listener.onAdFailed(adId, loadAdError.getCode());
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (listener != null) {
                        listener.onAdLoaded(adId);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if(listener != null){
                        listener.onAdOpened(adId);
                    }
                }
            });
        } else if (adType == 1) {
            // Interstitials start loading at once, and recordTimestamp for type 1 also sets
            // lastInterstitialShownMillis, so registering counts as a show time.
            loadInterstitial(context, adId);
            recordTimestamp(adId);
        }
        return adId;
    }

    //Handling lifecycle changes
    @Override
    public void onCreate(Context context) {
        //resume all ads
        for (Integer adId : adIds) {
            final Object data = getData(adId);
            // The instanceof test also skips ids whose data is null.
            if (getType(adId) == 0 && data instanceof AdView) {
                ((AdView) data).resume();
            }
        }
    }

    //Lifecycle callbacks
    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void onStart(Context context) {
        //Reload all ads
        for (Integer adId : adIds) {
            // loadAd reloads each registered ad: banners call AdView.loadAd and interstitials
            // fetch a fresh ad.
            loadAd(adId);
        }
    }

    /**
     * Drops the listener, destroys every banner and forgets all ids, so ads must be registered
     * again afterwards and their events reach no listener.
     */
    @Override
    public void onResume(Context context) {
        //Remove event listener
        listener = null;

        //Remove all adIds
        for (Integer adId : adIds) {
            // Banners are destroyed without calling super.removeAd; the clear below then empties
            // adIds in one step after the loop.
            releaseAd(adId, false);
        }
        adIds.clear();
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {

        //pause all ads
        for (Integer adId : adIds) {
            final Object data = getData(adId);
            if (getType(adId) == 0 && data instanceof AdView) {
                ((AdView) data).pause();
            }
        }
    }

    @Override
    public void onStop(Context context) {
        // Only logs when ads are off; the request is rebuilt either way.
        if (!AdManager.isAdsEnabled()) {
            Logcat.info("Ads", "Ads aren't enabled");
        }
        // setConsent calls this after a change, so the next loads ask with the stored answer.
        buildAdRequest(context);
    }


    //Notifications
    @Override
    public void loadAd(int adId) {

        // Ids of -1 and a missing request are both ignored.
        if (adId == -1 || adRequest == null) {
            return;
        }

        Object data = getData(adId);

        switch (getType(adId)) {
            case 0:
                // A banner whose data is null, for example one already removed, is skipped.
                if (data != null) {
                    ((AdView) data).loadAd(adRequest);
                }
                break;

            case 1:
                //Preload ad if activity is available.
                Context context = getContext();
                // Without a context the interstitial is not loaded and nothing is reported.
                if (context != null) {
                    loadInterstitial(context, adId);
                }
                break;
        }
    }

    @Override
    public void muteAds() {
        // The base class is told first, then the SDK mutes ad audio for the whole app.
        super.muteAds();
        // The mute applies to all ads in the app until unmuteAds unmutes them.
        MobileAds.setAppMuted(true);
    }

    @Override
    public void setConsent(boolean value) {
        // The base class always gets the new value, even when the cached one already matches and
        // the rest is skipped.
        super.setConsent(value);
        if(value != consentGranted){
            consentGranted = value;
            Context context = getContext();
            if(context != null){
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // This overwrites the value set just above, so the request built by onStop follows
                // the stored preference rather than the argument.
                consentGranted = sharedPreferences.getBoolean(context.getString(R.string.consent_preference_key), false);
                onStop(context);
            }
        }
    }

    @Override
    public void recordTimestamp(int adId) {
        // Type 1 goes to the static field; banners and any other type use the base class
        // timestamp.
        if (getType(adId) == 1) {
            lastInterstitialShownMillis = Calendar.getInstance().getTimeInMillis();
        } else {
            super.recordTimestamp(adId);
        }
    }

    @Override
    public boolean showAd(int adId) {
        // The base class is notified before any check, so it sees -1 and calls made while ads are
        // disabled.
        super.showAd(adId);
        if (adId == -1) {
            return false;
        }

        Object data = getData(adId);

        if (!AdManager.isAdsEnabled()) {
            Logcat.info("Ads", "Ads aren't enabled");
            return false;
        }

        switch (getType(adId)) {
            case 0:
                AdView adView = (AdView) data;
                if (adView != null) {
                    //Show the ad view
                    adView.setVisibility(View.VISIBLE);
                }
                // Reports success even when the banner view is null.
                return true;

            case 1:
                // The interstitial path repeats the -1 and ads-enabled checks and also requires
                // the ready flag.
                return showInterstitial(adId);
        }
        return false;
    }

    @Override
    public void unmuteAds() {
        super.unmuteAds();
        MobileAds.setAppMuted(false);
    }

    @Override
    public void removeAd(final int adId) {
        // Destroys a banner first, then drops the id from the base class.
        releaseAd(adId, true);
    }

    @Override
    public int getAdHeight(int adId) {
        // Ignores adId; returns 0 without a context or with ads disabled. For example, a 50 dp
        // BANNER on a density 2.0 screen gives 100 pixels.
        return getContext() != null && AdManager.isAdsEnabled()?
                adSize.getHeightInPixels(getContext()) : 0;
    }
}
