package com.brisatec.appshare.apkshare.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/*
    Manages Ad work
 */
public class AdManager extends AdListener {
    /**
     * Sends a banner request to the given AdView; destroyAd does nothing until loadAd has been called
     * at least once.
     */
    private AdView adView;
    boolean loaded;
    public AdManager(Context context, AdView ad) {
        super();
        adView = ad;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    public void destroyAd()
    {
        // Calls through only after loadAd has run.
        if(loaded) {
            adView.destroy();
        }
    }

    public void loadAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        loaded = true;
    }
}
