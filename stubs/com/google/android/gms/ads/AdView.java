// Stand-in for the ad service's banner view (play-services-ads): a plain, empty View that the
// layout inflates. It requests and shows no ad and opens no connection.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View with no children, unlike the real AdView, a ViewGroup that hosts the loaded ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ad size and unit id attributes are ignored here, while the real view reads them from attrs.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad server here: the request is dropped and the banner stays empty. */
    public void loadAd(AdRequest request) {
    }

    /**
     * Does nothing, where the real destroy releases the loaded ad.
     */
    public void destroy() {
    }
}
