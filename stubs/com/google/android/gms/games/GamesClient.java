// Stand-in for Play Games' GamesClient: the view that Play Games popups would be shown over.
package com.google.android.gms.games;

import android.view.View;

import java.lang.ref.WeakReference;

public class GamesClient {
    private WeakReference<View> popupView;

    public void setViewForPopups(View view) {
        // The view is only remembered and nothing is drawn over it, unlike Play Games' popups.
        popupView = new WeakReference<>(view);
    }
}
