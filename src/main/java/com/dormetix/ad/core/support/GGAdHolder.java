/*
 * Groups two views of a native ad used for rendering: GGAppInstallAdHolder adds rating, star
 * rating, store, price and an icon, while GGContentAdHolder adds a logo and an advertiser name.
 * Both expose title, text, call-to-action, main image and the ViewGroup that shows the ad, and
 * registerView takes the view elements the caller built.
 */
package com.dormetix.ad.core.support;

import android.view.ViewGroup;

import com.dormetix.ad.google.nativead.GGNativeAdAdapter;

public class GGAdHolder {

    /**
     * Holder app ad
     */
    public static interface GGAppInstallAdHolder {

        public CharSequence getTitle();

        public CharSequence getText();

        public float getRate();

        public CharSequence getCallToAction();

        public GGNativeAdAdapter.Image getImage();

        public GGNativeAdAdapter.Image getIcon();

        public CharSequence getStore();

        public CharSequence getPrice();

        public float getStarRating();

        public ViewGroup getAdView();

        public void registerView(GGNativeAdAdapter.AdViewElements elements);
    }

    /**
     * Holder content ad
     */
    public static interface GGContentAdHolder {

        public CharSequence getTitle();

        public CharSequence getText();

        public CharSequence getCallToAction();

        public GGNativeAdAdapter.Image getImage();

        public GGNativeAdAdapter.Image getLogo();

        public CharSequence getAdvertiser();

        public ViewGroup getAdView();

        public void registerView(GGNativeAdAdapter.AdViewElements elements);
    }
}
