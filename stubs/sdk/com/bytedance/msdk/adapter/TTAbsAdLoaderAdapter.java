/*
 * Stand-in for the ad SDK that calls the wrappers in com.qh.dot.SnakeDottingListeners; it loads and shows no ads.
 * Only the members that the wrappers name. Compiled with the code as a provided dependency, left out of the jar.
 */
package com.bytedance.msdk.adapter;

import a.a.a.c.h.d;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.base.TTBaseAd;

import java.util.List;

public abstract class TTAbsAdLoaderAdapter {

    public interface AdapterLoaderListener {

        void onAdFailed(AdError adError, d adInfo);

        void onAdLoaded(TTBaseAd ad, d adInfo);

        void onAdLoaded(List ads, d adInfo);

        void onAdVideoCache();
    }
}
