// Stand-in for the Google Mobile Ads AdRequest (play-services-ads, which no registry here
// serves): a plain request object built by its Builder, carrying nothing. No ad is ever loaded
// with it.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
