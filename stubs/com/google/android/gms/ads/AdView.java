// Stand-in for Google Mobile Ads' banner AdView: a plain grey block labelled "Ad" with the
// banner's height (and whether the request was for non-personalised ads); a load reports success
// to the AdListener, a tap reports the ad opened.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, unlike the real AdView, which is a ViewGroup that holds the ad.
 */
public class AdView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
        setOnClickListener(view -> {
            if (adListener != null) adListener.onAdOpened();
        });
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight(adSize.getHeightInPixels(getContext()));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // A load here always succeeds and never calls onAdFailedToLoad, unlike a real load, which
        // can fail.
        handler.post(() -> {
            setText("Ad " + adUnitId + (request.isNonPersonalized() ? " (non-personalised)" : ""));
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /**
     * Nothing refreshes here, so there is nothing to pause or resume.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
