/*
 * Wraps the ad SDK's adapter listener interfaces so that each callback is counted or traced and
 * then passed on to an outer listener. Each wrapper keeps the outer listener it was given and an
 * owner object through ListenerBase, and uses the owner only for debug traces. The rewarded,
 * interstitial, full video and splash wrappers record show and click counts with QhDottingHelper,
 * and the rewarded one also counts rewards. The loader and banner wrappers only trace. A null
 * outer listener is allowed: callbacks are then still counted or traced but forwarded nowhere.
 */
package com.qh.dot;

import a.a.a.c.h.d;

import android.util.Log;

import com.bytedance.msdk.adapter.TTAbsAdLoaderAdapter;
import com.bytedance.msdk.adapter.listener.ITTAdapterBannerAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterFullVideoAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterInterstitialListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterRewardedAdListener;
import com.bytedance.msdk.adapter.listener.ITTAdapterSplashAdListener;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.reward.TTRewardedAdListener;
import com.bytedance.msdk.base.TTBaseAd;

import java.lang.ref.WeakReference;
import java.util.List;

// 事件桩的包装
public class SnakeDottingListeners {

	private SnakeDottingListeners() {

	}

	// ----------------------------------------------------------------------
	private static class ListenerBase {

		/**
		 * The owner is held through a WeakReference so the wrapper does not keep it reachable;
		 * getOwner returns null once it is collected, and the traces then leave out owner_class.
		 */
		public ListenerBase(Object owner) {

			mOwner = new WeakReference<>(owner);
		}

		protected Object getOwner() {

			return mOwner.get();
		}

		private WeakReference<Object> mOwner;
	}

	// ----------------------------------------------------------------------
	public static class RewardedAdListener extends ListenerBase implements ITTAdapterRewardedAdListener {

		private static final String TAG = "qhsnake_msdk_Reward";
		
		private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;

		/**
		 * In this wrapper, counts are recorded before tracing and forwarding, so an exception
		 * thrown by the outer listener cannot undo a count already made.
		 */
		private TTRewardedAdListener mOuter;

		public RewardedAdListener(Object owner, TTRewardedAdListener inListener) {

			super(owner);

			mOuter = inListener;
		}

		@Override
		public void onRewardClick() {

			QhDottingHelper.recordCount("jili_video_ad", "click");		
			
			trace("onRewardClick", null);

			if (mOuter != null) {

				mOuter.onRewardClick();
			}
		}

		/**
		 * Rewards are counted when verification arrives, separately from the show and click counts
		 * on the same key.
		 */
		@Override
		public void onRewardVerify(RewardItem item) {

			QhDottingHelper.recordCount("jili_video_ad", "reward");
			
			trace("onRewardVerify", item);

			if (mOuter != null) {

				mOuter.onRewardVerify(item);
			}
		}

		/**
		 * Closed, skipped, complete and error callbacks only trace and forward; they record no
		 * counts.
		 */
		@Override
		public void onRewardedAdClosed() {

			trace("onRewardedAdClosed", null);

			if (mOuter != null) {

				mOuter.onRewardedAdClosed();
			}
		}

		@Override
		public void onRewardedAdShow() {
			
			QhDottingHelper.recordCount("jili_video_ad", "show");
			
			trace("onRewardedAdShow", null);

			if (mOuter != null) {

				mOuter.onRewardedAdShow();
			}
		}

		@Override
		public void onSkippedVideo() {

			trace("onSkippedVideo", null);

			if (mOuter != null) {

				mOuter.onSkippedVideo();
			}
		}

		@Override
		public void onVideoComplete() {

			trace("onVideoComplete", null);

			if (mOuter != null) {

				mOuter.onVideoComplete();
			}
		}

		@Override
		public void onVideoError() {

			trace("onVideoError", null);

			if (mOuter != null) {

				mOuter.onVideoError();
			}
		}

		/**
		 * Runs only when DEBUG is set and builds lines such as
		 * "onRewardVerify,info={name=coin,amount=10,},owner_class=...,outer_class=...".
		 * getCanonicalName returns null for anonymous classes, which then prints as "null".
		 * Failures are logged and not rethrown, so forwarding still happens.
		 */
		private void trace(String label, RewardItem info) {

			if (DEBUG) {
				
				try {
	
					String str_info = label + ",info=" + getInfo(info);
	
					Object owner = getOwner();
					if (owner != null) {
	
						str_info += ",owner_class=" + owner.getClass().getCanonicalName();
					}
	
					if (mOuter != null) {
						
						str_info += ",outer_class=" + mOuter.getClass().getCanonicalName();
					}
	
					Log.i(TAG, str_info);
	
				} catch (Throwable e) {
	
					Log.i(TAG, "exception: " + e);
				}
			}
	    }
	    
	    /**
	     * A null item gives "{}"; otherwise every field is followed by a comma, so the closing
	     * brace comes after a trailing comma.
	     */
	    private String getInfo(RewardItem info) {
	    	
	    	StringBuilder info_sb = new StringBuilder();
			info_sb.append("{");

			if (info != null) {
								
				info_sb.append("name=");
				info_sb.append(info.getRewardName());
				info_sb.append(",");

				info_sb.append("amount=");
				info_sb.append(info.getAmount());
				info_sb.append(",");
			}

			info_sb.append("}");
			
			return info_sb.toString();
	    }
	}

	// ----------------------------------------------------------------------
	public static class InterstitialAdListener extends ListenerBase implements ITTAdapterInterstitialListener {

		private static final String TAG = "qhsnake_msdk_Reward";
		
		private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;

		/**
		 * This wrapper forwards first and counts afterwards, so an exception from the outer
		 * listener skips the count. Shows and clicks go under "jili_video_ad", the same key the
		 * rewarded wrapper uses.
		 */
		private ITTAdapterInterstitialListener mOuter;

		public InterstitialAdListener(Object owner, ITTAdapterInterstitialListener inListener) {

			super(owner);

			mOuter = inListener;
		}
		
		/**
		 * Left-application, opened and closed callbacks are only forwarded, with no trace or
		 * count.
		 */
		@Override
		public void onAdLeftApplication() {
			
			if (mOuter != null) {

				mOuter.onAdLeftApplication();
			}
		}

		@Override
		public void onAdOpened() {
			
			if (mOuter != null) {

				mOuter.onAdOpened();
			}
		}

		@Override
		public void onInterstitialAdClick() {
			
			if (mOuter != null) {

				mOuter.onInterstitialAdClick();
			}
			
			if (DEBUG) {
				
				Log.i(TAG, "InterstitialAdListener_onInterstitialAdClick");
			}
			
			QhDottingHelper.recordCount("jili_video_ad", "click");
		}

		@Override
		public void onInterstitialClosed() {
			
			if (mOuter != null) {

				mOuter.onInterstitialClosed();
			}
		}

		@Override
		public void onInterstitialShow() {
			
			if (DEBUG) {
				
				Log.i(TAG, "InterstitialAdListener_onInterstitialShow");
			}
			
			if (mOuter != null) {

				mOuter.onInterstitialShow();
			}
			
			QhDottingHelper.recordCount("jili_video_ad", "show");
		}
	}
	
	// ----------------------------------------------------------------------
	public static class FullVideoAdListener extends ListenerBase implements ITTAdapterFullVideoAdListener {

		private static final String TAG = "qhsnake_msdk_Reward";
		
		private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;

		/**
		 * Uses the same forward-then-count order and the same "jili_video_ad" key as the
		 * interstitial wrapper.
		 */
		private ITTAdapterFullVideoAdListener mOuter;
		
		public FullVideoAdListener(Object owner, ITTAdapterFullVideoAdListener inListener) {
			
			super(owner);

			mOuter = inListener;
		}
		
		@Override
		public void onFullVideoAdClick() {
			
			if (mOuter != null) {

				mOuter.onFullVideoAdClick();
			}
			
			if (DEBUG) {
				
				Log.i(TAG, "FullVideoAdListener_onFullVideoAdClick");
			}
			
			QhDottingHelper.recordCount("jili_video_ad", "click");
		}
		
		@Override
		public void onFullVideoAdClosed() {
			
			if (mOuter != null) {

				mOuter.onFullVideoAdClosed();
			}
		}

		@Override
		public void onFullVideoAdShow() {
			
			if (mOuter != null) {

				mOuter.onFullVideoAdShow();
			}
			
			if (DEBUG) {
				
				Log.i(TAG, "FullVideoAdListener_onFullVideoAdShow");
			}
			
			QhDottingHelper.recordCount("jili_video_ad", "show");
		}

		/**
		 * Skip, complete and error callbacks are only forwarded.
		 */
		@Override
		public void onSkippedVideo() {
			
			if (mOuter != null) {

				mOuter.onSkippedVideo();
			}
		}

		@Override
		public void onVideoComplete() {
			
			if (mOuter != null) {

				mOuter.onVideoComplete();
			}
		}

		@Override
		public void onVideoError() {
			
			if (mOuter != null) {

				mOuter.onVideoError();
			}
		}		
	}
	
	// ----------------------------------------------------------------------
	public static class AdapterLoaderListener extends ListenerBase implements TTAbsAdLoaderAdapter.AdapterLoaderListener {

		private static final String TAG = "qhsnake_msdk_AdapterLL";

		private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;

		/**
		 * Package-private and may stay null; this wrapper records no counts and only traces before
		 * forwarding.
		 */
		TTAbsAdLoaderAdapter.AdapterLoaderListener mOuter = null;
		
		public AdapterLoaderListener(Object owner, TTAbsAdLoaderAdapter.AdapterLoaderListener inListener) {

			super(owner);

			mOuter = inListener;
		}
				
		@Override
		public void onAdFailed(AdError adError, d adInfo) {

			trace("onAdFailed", adInfo);
			
			if (mOuter != null) {

				mOuter.onAdFailed(adError, adInfo);
			}
		}

		@Override
		public void onAdLoaded(TTBaseAd ad, d adInfo) {
			
			// The labels onAdLoaded0 and onAdLoaded1 tell the single-ad and list overloads apart
			// in the log.
			trace("onAdLoaded0", adInfo);
			
			if (mOuter != null) {

				mOuter.onAdLoaded(ad, adInfo);
			}
		}

		@Override
		public void onAdLoaded(List ads, d adInfo) {
			
			trace("onAdLoaded1", adInfo);
			
			if (mOuter != null) {

				mOuter.onAdLoaded(ads, adInfo);
			}
		}
				
		@Override
		public void onAdVideoCache() {

			// No info object exists for this callback, so the trace prints "{}".
			trace("onAdVideoCache", null);
			
			if (mOuter != null) {

				mOuter.onAdVideoCache();
			}
		}
		
		private void trace(String label, d info) {

			if (DEBUG) {
				
				try {
	
					String str_info = label + ",args=" + getInfo(info);
	
					Object owner = getOwner();
					if (owner != null) {
	
						str_info += ",owner_class=" + owner.getClass().getCanonicalName();
					}
	
					if (mOuter != null) {
						
						str_info += ",outer_class=" + mOuter.getClass().getCanonicalName();
					}
	
					Log.i(TAG, str_info);
	
				} catch (Throwable e) {
	
					Log.i(TAG, "exception: " + e);
				}
			}
	    }
		
		/**
		 * Writes five getter results under the labels a to e, in the order shown, or "{}" when
		 * info is null; the labels follow position, not the getter names.
		 */
		private String getInfo(d info) {
									
			StringBuilder str_b = new StringBuilder();
			
			str_b.append("{");
			
			if (info != null) {


				str_b.append("a=");
				str_b.append(info.a());

				str_b.append(",");					
				str_b.append("b=");
				str_b.append(info.d());


				str_b.append(",");					
				str_b.append("c=");
				str_b.append(info.h());

				str_b.append(",");					
				str_b.append("d=");
				str_b.append(info.b());
				
				str_b.append(",");					
				str_b.append("e=");
				str_b.append(info.c());
			}
			
			str_b.append("}");

			return str_b.toString();
		}
	}
	
	// ----------------------------------------------------------------------
	public static class AdapterBannerAdListener extends ListenerBase implements ITTAdapterBannerAdListener {

		private static final String TAG = "qhsnake_msdk_Banner";
		
		private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;

		/**
		 * Banner callbacks are only traced and forwarded; nothing is counted.
		 */
		ITTAdapterBannerAdListener mOuter = null;
		
		public AdapterBannerAdListener(Object owner, ITTAdapterBannerAdListener inListener) {

			super(owner);

			mOuter = inListener;
		}
				
		@Override
		public void onAdClicked() {
			
			trace("onAdClicked");
			
			if (mOuter != null) {

				mOuter.onAdClicked();
			}
		}

		@Override
		public void onAdClosed() {
			
			trace("onAdClosed");
			
			if (mOuter != null) {

				mOuter.onAdClosed();
			}
		}

		@Override
		public void onAdLeftApplication() {
			
			trace("onAdLeftApplication");
			
			if (mOuter != null) {

				mOuter.onAdLeftApplication();
			}
		}

		@Override
		public void onAdOpened() {
			
			trace("onAdOpened");
			
			if (mOuter != null) {

				mOuter.onAdOpened();
			}
		}

		@Override
		public void onAdShow() {
			
			trace("onAdShow");
			
			if (mOuter != null) {

				mOuter.onAdShow();
			}
		}

		/**
		 * Builds the same owner and outer suffixes as the other traces, without an info block, and
		 * logs any failure instead of throwing it.
		 */
		private void trace(String label) {

			if (DEBUG) {
				
				try {
	
					String str_info = label;
	
					Object owner = getOwner();
					if (owner != null) {
	
						str_info += ",owner_class=" + owner.getClass().getCanonicalName();
					}
	
					if (mOuter != null) {
						
						str_info += ",outer_class=" + mOuter.getClass().getCanonicalName();
					}
	
					Log.i(TAG, str_info);
	
				} catch (Throwable e) {
	
					Log.i(TAG, "exception: " + e);
				}
			}
	    }
	}
	
	// ----------------------------------------------------------------------
	public static class SplashAdListener extends ListenerBase implements ITTAdapterSplashAdListener {

		private static final String TAG = "qhsnake_msdk_SplashAdL";

		private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;

		/**
		 * Shows and clicks are counted under "splash_ad" before forwarding; dismiss and skip are
		 * only traced and forwarded.
		 */
		private ITTAdapterSplashAdListener mOuter;

		public SplashAdListener(Object owner, ITTAdapterSplashAdListener inListener) {

			super(owner);

			mOuter = inListener;
		}
		
		@Override
		public void onAdClicked() {

			trace("onAdClicked");
			
			QhDottingHelper.recordCount("splash_ad", "click");

			if (mOuter != null) {

				mOuter.onAdClicked();
			}
		}

		@Override
		public void onAdDismiss() {

			trace("onAdDismiss");
			
			if (mOuter != null) {

				mOuter.onAdDismiss();
			}
		}

		@Override
		public void onAdShow() {

			trace("onAdShow");
			
			QhDottingHelper.recordCount("splash_ad", "show");
			
			if (mOuter != null) {

				mOuter.onAdShow();
			}
		}
		
		@Override
		public void onAdSkip() {

			trace("onAdSkip");

			if (mOuter != null) {

				mOuter.onAdSkip();
			}
		}

		/**
		 * Debug-only trace with the same layout as the banner one; a null owner or outer listener
		 * just drops that suffix.
		 */
		private void trace(String label) {

			if (DEBUG) {

				try {

					String str_info = label;

					Object owner = getOwner();
					if (owner != null) {

						str_info += ",owner_class=" + owner.getClass().getCanonicalName();
					}

					if (mOuter != null) {

						str_info += ",outer_class=" + mOuter.getClass().getCanonicalName();
					}

					Log.i(TAG, str_info);

				} catch (Throwable e) {

					Log.i(TAG, "exception: " + e);
				}
			}
		}
	}
	
}
