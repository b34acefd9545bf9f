/*
 * Receives the objects that SnakeDotting.onJsonObserver passes on and traces them under one log
 * tag.
 */
package com.qh.dot;

import com.qh.utils.ReverseUtils;

import org.json.JSONObject;

public class SnakeAdHookers {

	/**
	 * CocosEventTest reads this tag back and expects "onGdtInit <index>: " followed by the object.
	 */
	private static final String TAG = "qhsnake_gdt";

	/**
	 * Traces the object handed on by SnakeDotting.onJsonObserver; ReverseUtils logs only in debug
	 * builds.
	 */
	public static void onGdtInit(JSONObject object, int index) {

		ReverseUtils.traceSplitLog(TAG, "onGdtInit " + index + ": ", object.toString());
	}
}
