// Stand-in for Google Mobile Ads' AdActivity, the full-screen activity an interstitial is shown
// in: a block labelled "Interstitial ad"; tapping it reports a click and closes it, and closing it
// (tap or back) reports the dismissal. Being an activity, it pauses the game screen and resumes
// it when it closes, as a real interstitial does.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    /** The callback of the interstitial being shown; handed over by InterstitialAd.show. */
    public static FullScreenContentCallback callback;
    private FullScreenContentCallback shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback arrives through a static field set by this stub's InterstitialAd.show; the
        // real activity has no such field.
        shown = callback;
        callback = null;
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.DKGRAY);
        label.setTextColor(Color.WHITE);
        label.setText("Interstitial ad " + getIntent().getStringExtra("adUnitId"));
        label.setOnClickListener(view -> {
            if (shown != null) shown.onAdClicked();
            finish();
        });
        setContentView(label);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && shown != null) shown.onAdDismissedFullScreenContent();
    }
}
