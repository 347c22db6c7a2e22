// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served): no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoading() {
        return false;
    }

    /** Finds no ad: the view stays empty. */
    public void loadAd(AdRequest request) {}
}
