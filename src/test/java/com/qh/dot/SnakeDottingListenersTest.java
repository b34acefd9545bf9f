/*
 * Drives the wrappers that sit between the ad SDK and the app's own listeners. Each wrapper is
 * built with an owner and an app listener and forwards every callback to that listener; some
 * wrappers also log the callback or report it as a counted event to the loopback server.
 * appListener builds a dynamic proxy that records each method name in calls, so the forwarding
 * order can be compared, and it can throw from every method to show whether counting happens
 * before or after forwarding. Rewarded and splash wrappers count first, interstitial and
 * full-video wrappers forward first, loader and banner wrappers only trace, and a null app
 * listener still lets counting happen.
 */
package com.qh.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import a.a.a.c.h.d;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterBannerAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterFullVideoAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterInterstitialListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterSplashAdListener;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.reward.TTRewardedAdListener;
import com.bytedance.msdk.base.TTBaseAd;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad listener wrappers, called as the ad SDK calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class SnakeDottingListenersTest {

    /**
     * The method names the proxies saw, in call order. JUnit builds a new instance for each test,
     * so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * A plain Object, so the traced owner_class reads java.lang.Object.
     */
    private final Object owner = new Object();

    @Before
    public void start() throws Exception {
        Loopback.server();
        SnakeDotting.Application_OnCreate(RuntimeEnvironment.getApplication());
        // Drops the events sent during start-up, so only the wrappers' events remain.
        Loopback.clear();
    }

    /** A listener of the app's that notes each callback, or throws from each when failing. */
    private <T> T appListener(Class<T> type, boolean failing) {
        // Every method returns null, which suits only void callbacks such as the ones driven here.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (failing) {
                throw new IllegalStateException("app listener failed");
            }
            return null;
        }));
    }

    @Test
    public void rewardedCountsClickRewardShowThenForwardsAll() throws Exception {
        SnakeDottingListeners.RewardedAdListener wrapper =
                new SnakeDottingListeners.RewardedAdListener(owner, appListener(TTRewardedAdListener.class, false));
        // A reward named coin with amount 10. Because the amount is a float, the trace prints it
        // as 10.0.
        RewardItem coins = new RewardItem() {
            public String getRewardName() {
                return "coin";
            }

            public float getAmount() {
                return 10;
            }
        };
        wrapper.onRewardClick();
        wrapper.onRewardVerify(coins);
        wrapper.onRewardedAdShow();
        wrapper.onRewardedAdClosed();
        wrapper.onSkippedVideo();
        wrapper.onVideoComplete();
        wrapper.onVideoError();

        // Every callback reached the app listener exactly once, in the order it was called.
        assertEquals(List.of("onRewardClick", "onRewardVerify", "onRewardedAdShow", "onRewardedAdClosed",
                "onSkippedVideo", "onVideoComplete", "onVideoError"), calls);
        // Only click, reward verification and show are counted. Closed, skipped, complete and
        // error send nothing.
        Loopback.event("jili_video_ad", "click", "1");
        Loopback.event("jili_video_ad", "reward", "1");
        Loopback.event("jili_video_ad", "show", "1");
        Loopback.assertNoMoreEvents();
        assertTrue(ShadowLog.getLogsForTag("qhsnake_msdk_Reward").stream()
                .anyMatch(log -> log.msg.startsWith("onRewardVerify,info={name=coin,amount=10.0,}")));
    }

    @Test
    public void rewardedAndSplashCountBeforeAFailingListener() throws Exception {
        SnakeDottingListeners.RewardedAdListener rewarded =
                new SnakeDottingListeners.RewardedAdListener(owner, appListener(TTRewardedAdListener.class, true));
        SnakeDottingListeners.SplashAdListener splash =
                new SnakeDottingListeners.SplashAdListener(owner, appListener(ITTAdapterSplashAdListener.class, true));
        // Each of these calls throws, yet the events below are still expected, which shows that
        // these two wrappers count before they forward.
        expectFailure(rewarded::onRewardClick);
        expectFailure(splash::onAdShow);
        expectFailure(splash::onAdClicked);

        Loopback.event("jili_video_ad", "click", "1");
        Loopback.event("splash_ad", "show", "1");
        Loopback.event("splash_ad", "click", "1");
    }

    @Test
    public void interstitialAndFullVideoForwardThenCount() throws Exception {
        SnakeDottingListeners.InterstitialAdListener interstitial = new SnakeDottingListeners.InterstitialAdListener(
                owner, appListener(ITTAdapterInterstitialListener.class, false));
        SnakeDottingListeners.FullVideoAdListener fullVideo = new SnakeDottingListeners.FullVideoAdListener(
                owner, appListener(ITTAdapterFullVideoAdListener.class, false));
        interstitial.onInterstitialShow();
        interstitial.onInterstitialAdClick();
        interstitial.onInterstitialClosed();
        interstitial.onAdOpened();
        interstitial.onAdLeftApplication();
        fullVideo.onFullVideoAdShow();
        fullVideo.onFullVideoAdClick();
        fullVideo.onFullVideoAdClosed();
        fullVideo.onSkippedVideo();
        fullVideo.onVideoComplete();
        fullVideo.onVideoError();

        assertEquals(List.of("onInterstitialShow", "onInterstitialAdClick", "onInterstitialClosed", "onAdOpened",
                "onAdLeftApplication", "onFullVideoAdShow", "onFullVideoAdClick", "onFullVideoAdClosed",
                "onSkippedVideo", "onVideoComplete", "onVideoError"), calls);
        // Show and click are counted for both the interstitial and the full-video wrapper, and
        // both report under jili_video_ad. Closed, opened, left-application and the video
        // callbacks add nothing.
        Loopback.event("jili_video_ad", "show", "1");
        Loopback.event("jili_video_ad", "click", "1");
        Loopback.event("jili_video_ad", "show", "1");
        Loopback.event("jili_video_ad", "click", "1");

        // Forwarding comes first: a failing app listener leaves the count out.
        SnakeDottingListeners.InterstitialAdListener failing = new SnakeDottingListeners.InterstitialAdListener(
                owner, appListener(ITTAdapterInterstitialListener.class, true));
        expectFailure(failing::onInterstitialAdClick);
        Loopback.assertNoMoreEvents();
    }

    @Test
    public void loaderAndBannerTraceAndForwardWithoutCounts() throws Exception {
        SnakeDottingListeners.AdapterLoaderListener loader = new SnakeDottingListeners.AdapterLoaderListener(
                owner, appListener(TTAbsAdLoaderAdapter.AdapterLoaderListener.class, false));
        SnakeDottingListeners.AdapterBannerAdListener banner = new SnakeDottingListeners.AdapterBannerAdListener(
                owner, appListener(ITTAdapterBannerAdListener.class, false));
        // The expected trace lists these five strings as a=A, b=D, c=H, d=B, e=C, which is not the
        // order in which they are passed.
        d info = new d("A", "B", "C", "D", "H");
        loader.onAdLoaded(new TTBaseAd(), info);
        // The list form of onAdLoaded, given an empty list and null info. It traces as onAdLoaded1
        // with empty args, while the single-ad form traces as onAdLoaded0.
        loader.onAdLoaded(Collections.emptyList(), null);
        loader.onAdFailed(new AdError(), info);
        loader.onAdVideoCache();
        banner.onAdShow();
        banner.onAdClicked();
        banner.onAdOpened();
        banner.onAdLeftApplication();
        banner.onAdClosed();

        assertEquals(List.of("onAdLoaded", "onAdLoaded", "onAdFailed", "onAdVideoCache", "onAdShow", "onAdClicked",
                "onAdOpened", "onAdLeftApplication", "onAdClosed"), calls);
        // Loader trace lines carry the callback name, its args and the owner's class name.
        assertTrue(ShadowLog.getLogsForTag("qhsnake_msdk_AdapterLL").stream()
                .anyMatch(log -> log.msg.startsWith("onAdLoaded0,args={a=A,b=D,c=H,d=B,e=C},owner_class=java.lang.Object")));
        assertTrue(ShadowLog.getLogsForTag("qhsnake_msdk_AdapterLL").stream()
                .anyMatch(log -> log.msg.startsWith("onAdLoaded1,args={}")));
        assertTrue(ShadowLog.getLogsForTag("qhsnake_msdk_Banner").stream()
                .anyMatch(log -> log.msg.startsWith("onAdShow,owner_class=java.lang.Object")));
        // Neither the loader nor the banner wrapper sends any event.
        Loopback.assertNoMoreEvents();
    }

    @Test
    public void wrappersWithoutAppListenerStillCount() throws Exception {
        // With a null app listener nothing throws, and counting still happens.
        new SnakeDottingListeners.RewardedAdListener(owner, null).onRewardedAdShow();
        new SnakeDottingListeners.InterstitialAdListener(owner, null).onInterstitialShow();
        new SnakeDottingListeners.FullVideoAdListener(owner, null).onFullVideoAdClick();
        new SnakeDottingListeners.SplashAdListener(owner, null).onAdShow();
        // The loader and banner calls send nothing, so six calls yield the four events below.
        new SnakeDottingListeners.AdapterLoaderListener(owner, null).onAdVideoCache();
        new SnakeDottingListeners.AdapterBannerAdListener(owner, null).onAdClosed();

        Loopback.event("jili_video_ad", "show", "1");
        Loopback.event("jili_video_ad", "show", "1");
        Loopback.event("jili_video_ad", "click", "1");
        Loopback.event("splash_ad", "show", "1");
        Loopback.assertNoMoreEvents();
    }

    /**
     * Only IllegalStateException is caught, which is the type the failing proxy throws. Because it
     * is unchecked, the proxy passes it through unwrapped. A callback that returns normally fails
     * the test.
     */
    private static void expectFailure(Runnable callback) {
        try {
            callback.run();
            fail("the app listener's failure should reach the caller");
        } catch (IllegalStateException expected) {
        }
    }
}
