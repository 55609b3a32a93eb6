// Stand-in for the ad service's banner request (play-services-ads): it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Builds a request with nothing in it, unlike the real builder, which can add keywords and
         * test devices.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
