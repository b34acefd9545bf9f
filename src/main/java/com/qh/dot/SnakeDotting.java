/*
 * Turns game and ad events into analytics counts through QhDottingHelper and tracks how long the
 * app runs. The game's JSON events arrive through onCocosEvent, are parsed on the caller's thread,
 * and are then handled on the work handler, where the command and scene fields pick the count to
 * record. The first main activity launch starts a minute timer on the same handler. That timer
 * reports the minutes saved by the previous run, then saves this run's total every minute. Errors
 * are swallowed everywhere, and logging appears only when DEBUG is set.
 */
package com.qh.dot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SnakeDotting {

	// ----------------------------------------------------------------------

	private static final String TAG = "qhsnake_";
	
	/**
	 * Gates every Log call in this class; when it is false, the class only records counts.
	 */
	private static final Boolean DEBUG = SnakeDottingEnv.DEBUG;
	
	/**
	 * Minutes elapsed in this process, raised once per timer tick on the work handler; a value of
	 * zero marks the first pass of updateRunMinuteTime.
	 */
	private static int sRunCount = 0;
	
	/**
	 * Running number of game starts, sent as the value with each start_game click, so the Nth
	 * start reports N.
	 */
	private static int sStartGameCount = 0;
	
	/**
	 * Set by a show event (command 4) for scene 27 or 10 and consumed by the next command 51,
	 * which then records the free egg show.
	 */
	private static AtomicBoolean s_free_egg_video_ad = new AtomicBoolean(false);
	
	/**
	 * Set by the first main activity launch, so that only one minute timer runs in the process.
	 */
	private static AtomicBoolean s_run_minute_timer = new AtomicBoolean(false);
	
	// ----------------------------------------------------------------------

	public static void doAppHooks(Context ctx) {

	}

	/**
	 * The helper is initialised with the app type before its own Application_OnCreate is called,
	 * both on the caller's thread.
	 */
	public static void Application_OnCreate(Context ctx) {

		QhDottingHelper.initInstance(ctx, DottingEnv.APP_TYPE);
		QhDottingHelper.Application_OnCreate(ctx, "YOUR_DOTTING_APP_ID");
	}

	/**
	 * Counts every launch, but compareAndSet lets only the first caller in the process start the
	 * minute timer; later launches return after counting, and any failure is swallowed so the
	 * launch itself is unaffected.
	 */
	public static void onMainActivityLaunched(Activity a) {

		try {

			final Context ctx = a.getApplicationContext();
					
			QhDottingHelper.recordCount("main_activity", "count");			
			if (!s_run_minute_timer.compareAndSet(false, true)) {

				return;
			}
			// A zero delay still moves the first timer pass onto the work handler, where every
			// later tick also runs.
			QhDottingHelper.getWorkHander().postDelayed(new Runnable() {
										
				@Override
				public void run() {

					updateRunMinuteTime(ctx);
				}
			}, 0);			
			
		} catch (Throwable e) {

			// ignore
		}
	}	

	/**
	 * Logs only when DEBUG is set and both tag and text are non-empty; for example, tag "load"
	 * logs under "qhsnake_csj_load".
	 */
	public static void onSnakeLogTraceAdbase(String tag, String str) {
		
		try {
			
			if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(str)) {
				
				return;
			}
			
			if (DEBUG) {
				
				Log.i(TAG + "csj_" + tag, str);
			}
			
		} catch (Throwable e) {

			if (DEBUG) {
				
				Log.i(TAG, "onSnakeLogTraceAdbase exception: " + e);
			}
		}
	}
	
	public static void onSnakeLogTrace(String tag, String str) {
		
	}
	
	public static void onSnakeLogTraceCSJ(String tag, String msg) {
		
		
	}
	
	/**
	 * Null objects return at once; index 0 only logs the JSON in debug, index 1 hands it to
	 * SnakeAdHookers.onGdtInit, and any other index is ignored.
	 */
	public static void onJsonObserver(JSONObject object, int index) {
		
		if (object == null) {
			
			return;
		}
		
		try {

			if (index == 0) {
				
				if (DEBUG) {

					Log.i(TAG + "json_" + index, object.toString());
				}
				
				
			} else if (index == 1) {
				
				SnakeAdHookers.onGdtInit(object, index);
				return;
			}
			
		} catch (Throwable e) {
			
			if (DEBUG) {

				Log.i(TAG, "onJsonObserver exception: " + e);
			}
		}
	}
	
	public static void onCocosEvent(String info) {

		try {

			if (DEBUG) {

				Log.i(TAG, "onCocosEvent call: " + info);
			}

			// Malformed text throws here, is caught below, and nothing is posted.
			final JSONObject j_root = new JSONObject(info);

			QhDottingHelper.getWorkHander().post(new Runnable() {
										
				@Override
				public void run() {

					onCocosEventAsync(j_root);
				}
			});

		} catch (Throwable e) {

			if (DEBUG) {

				Log.i(TAG, "onCocosEvent exception: " + e);
			}
		}
	}

	/**
	 * Counts depend on the command and scene pair: 8 with track_type "start" counts a game start,
	 * 4 a video ad show, 5 a click, and 6 with scene 3 a rest ad show. Unknown commands or scenes
	 * record nothing; for example, {"command_key":"5","scene_id":"24"} records a card_video_ad
	 * click.
	 */
	private static void onCocosEventAsync(JSONObject j_root) {

		try {

			// command_key selects the event kind, scene_id the ad placement
			int cmd_key = getJsonInt(j_root, "command_key", -1);
			// Missing keys default to empty strings, so the equals checks below never see null.
			String track_type = getJsonString(j_root, "track_type", "");
			String scene_id = getJsonString(j_root, "scene_id", "");

			if (cmd_key == 8) {
							
				if (track_type.equals("start")) {
					
					QhDottingHelper.recordCount("start_game", "click",  ++sStartGameCount);
				}
				
			} else if (cmd_key == 4) {

				if (scene_id.equals("3")) {

					QhDottingHelper.recordCount("free_fuhuo_video_ad", "show");

				} else if (scene_id.equals("6")) {
				
					QhDottingHelper.recordCount("lixian_video_ad", "show");
					
				} else if (scene_id.equals("9")) {

					QhDottingHelper.recordCount("jiabei_video_ad", "show");

				} else if (scene_id.equals("14")) {

					QhDottingHelper.recordCount("unlocked_video_ad", "show");

				} else if (scene_id.equals("15")) {

					QhDottingHelper.recordCount("result_video_ad", "show");

				} else if (scene_id.equals("24")) {
					
					QhDottingHelper.recordCount("card_video_ad", "show");
					
				} else if (scene_id.equals("27")) {
										
					// For scenes 27 and 10 the show is not counted yet; the flag defers the count
					// until command 51 arrives.
					s_free_egg_video_ad.set(true);
					
				} else if (scene_id.equals("10")) {
										
					s_free_egg_video_ad.set(true);					
				}
				
			} else if (cmd_key == 5) {
				
				if (scene_id.equals("3")) {

					QhDottingHelper.recordCount("free_fuhuo_video_ad", "click");

				} else if (scene_id.equals("6")) {

					QhDottingHelper.recordCount("lixian_video_ad", "click");
					
				} else if (scene_id.equals("9")) {

					QhDottingHelper.recordCount("jiabei_video_ad", "click");

				} else if (scene_id.equals("14")) {

					QhDottingHelper.recordCount("unlocked_video_ad", "click");

				} else if (scene_id.equals("15")) {

					QhDottingHelper.recordCount("result_video_ad", "click");

				} else if (scene_id.equals("24")) {
					
					QhDottingHelper.recordCount("card_video_ad", "click");
					
				} else if (scene_id.equals("27")) {
					
					QhDottingHelper.recordCount("free_egg_video_ad", "click");
										
				} else if (scene_id.equals("10")) {
										
					QhDottingHelper.recordCount("free_egg_video_ad", "click");
				}
				
			} else if (cmd_key == 6) {

				if (scene_id.equals("3")) {

					QhDottingHelper.recordCount("rest_video_ad", "show");
				}
				
			} else if (cmd_key == 51) {

				// Clearing the flag means a second 51 without a new command 4 records nothing.
				if (s_free_egg_video_ad.get()) {
					
					QhDottingHelper.recordCount("free_egg_video_ad", "show");
					
					s_free_egg_video_ad.set(false);
				}					
			}

		} catch (Throwable e) {

			if (DEBUG) {

				Log.i(TAG, "onCocosEventAsync exception: " + e);
			}
		}
	}
	
	/**
	 * Returns the field as a string, or inDef when the key is absent or the lookup fails; no error
	 * reaches the caller.
	 */
	private static String getJsonString(JSONObject jl, String l_name, String inDef) throws Throwable {

		String ret = inDef;

		try {

			ret = jl.getString(l_name);

		} catch (Throwable e) {

		}

		return ret;
	}

	/**
	 * Reads the field with getString and parses it in base 10, so both 8 and "8" give 8, while
	 * "8.5", "abc" or a missing key give inDef.
	 */
	private static int getJsonInt(JSONObject jl, String l_name, int inDef) throws Throwable {

		int ret = inDef;

		try {

			String str = jl.getString(l_name);
			ret = Integer.parseInt(str, 10);

		} catch (Throwable e) {

		}

		return ret;
	}
	
	// Reports the minutes stored by the previous run, then stores this run's minutes once per minute
	private static void updateRunMinuteTime(final Context ctx) {

		try {

			// On the first pass only, minutes left in preferences by the previous process are sent
			// as game_time and reset to zero so they are reported once, and the start_game show is
			// recorded once per process.
			if (sRunCount == 0) {
			
				SharedPreferences l_sp = ctx.getSharedPreferences("qhcl_dotting_prefs", Context.MODE_PRIVATE);
	
				int l_game_minute_count = l_sp.getInt("run_minute_count", 0);
	
				if (DEBUG) {
	
					Log.i(TAG, "updateRunMinuteTime 0 sRunCount: " + sRunCount);
				}
	
				if (l_game_minute_count > 0) {
	
					QhDottingHelper.recordCount("game_time", "time", l_game_minute_count);
	
					SharedPreferences.Editor editor = l_sp.edit();
					editor.putInt("run_minute_count", 0);
					editor.commit();
				}
	
				QhDottingHelper.recordCount("start_game", "show");
			}
			
			// Each tick adds one minute and commits the total before rescheduling itself; because
			// sRunCount is then above zero, later passes skip the report block. For example, a
			// process that ends after three ticks leaves 3 stored, which the next run reports.
			QhDottingHelper.getWorkHander().postDelayed(new Runnable() {

				@Override
				public void run() {

					sRunCount++;

					SharedPreferences.Editor editor = ctx.getSharedPreferences("qhcl_dotting_prefs", Context.MODE_PRIVATE).edit();
					editor.putInt("run_minute_count", sRunCount);
					editor.commit();

					updateRunMinuteTime(ctx);

					if (DEBUG) {

						Log.i(TAG, "updateRunMinuteTime 1 sRunCount: " + sRunCount);
					}
				}
			}, 1000 * 60);
						
		} catch (Throwable e) {

			if (DEBUG) {

				Log.i(TAG, "updateRunMinuteTime exception: " + e);
			}
		}
	}
	
}
