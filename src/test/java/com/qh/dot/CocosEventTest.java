/*
 * Feeds the game script's JSON events into SnakeDotting.onCocosEvent and checks the events that
 * reach the stub server at "/d/bus", in order and with their attributes. It also checks the JSON
 * observer and the log hook through the lines that ShadowLog recorded under their tags. Each test
 * starts the app and then clears what the start sent, so only its own events count.
 */
package com.qh.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game script's events, the JSON observer and the log hooks.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosEventTest {

    @Before
    public void start() throws Exception {
        Loopback.server();
        // Application_OnCreate sets up the helper for each test; clear() then waits for and drops
        // anything the start sent.
        SnakeDotting.Application_OnCreate(RuntimeEnvironment.getApplication());
        Loopback.clear();
    }

    @Test
    public void adScenesCountShowsAndClicks() throws Exception {
        // Each pair is a scene_id and the event id that its show and click are reported under.
        String[][] scenes = {{"3", "free_fuhuo_video_ad"}, {"6", "lixian_video_ad"}, {"9", "jiabei_video_ad"},
                {"14", "unlocked_video_ad"}, {"15", "result_video_ad"}, {"24", "card_video_ad"}};
        for (String[] scene : scenes) {
            // command_key 4 reports a show and 5 a click, each with a count of "1".
            SnakeDotting.onCocosEvent("{\"command_key\":4,\"scene_id\":\"" + scene[0] + "\"}");
            Loopback.event(scene[1], "show", "1");
            SnakeDotting.onCocosEvent("{\"command_key\":5,\"scene_id\":\"" + scene[0] + "\"}");
            Loopback.event(scene[1], "click", "1");
        }
        // Numbers given as text and text given as numbers read the same.
        SnakeDotting.onCocosEvent("{\"command_key\":\"5\",\"scene_id\":9}");
        Loopback.event("jiabei_video_ad", "click", "1");

        // command_key 6 reports rest_video_ad only for scene 3; scene 9 with 6, an unknown scene
        // 99 and command 7 send nothing.
        SnakeDotting.onCocosEvent("{\"command_key\":6,\"scene_id\":\"3\"}");
        Loopback.event("rest_video_ad", "show", "1");
        SnakeDotting.onCocosEvent("{\"command_key\":6,\"scene_id\":\"9\"}");
        SnakeDotting.onCocosEvent("{\"command_key\":4,\"scene_id\":\"99\"}");
        SnakeDotting.onCocosEvent("{\"command_key\":7,\"scene_id\":\"3\"}");
        Loopback.assertNoMoreEvents();
    }

    @Test
    public void gameStartCountsTheRunningStartCount() throws Exception {
        SnakeDotting.onCocosEvent("{\"command_key\":8,\"track_type\":\"start\"}");
        // The first count depends on starts counted before this test; only the step of one is
        // asserted.
        Map<String, String> first = Loopback.next("/d/bus");
        assertEquals("start_game", first.get("event_id"));
        int n = Integer.parseInt(new JSONObject(first.get("event_attrs")).getString("click"));
        SnakeDotting.onCocosEvent("{\"command_key\":8,\"track_type\":\"start\"}");
        Loopback.event("start_game", "click", String.valueOf(n + 1));
        // An "end" track sends nothing.
        SnakeDotting.onCocosEvent("{\"command_key\":8,\"track_type\":\"end\"}");
        Loopback.assertNoMoreEvents();
    }

    @Test
    public void eggVideoShowWaitsForCommand51AndClickCountsAtOnce() throws Exception {
        // Shows for scenes 27 and 10 send nothing until command 51 arrives.
        SnakeDotting.onCocosEvent("{\"command_key\":4,\"scene_id\":\"27\"}");
        SnakeDotting.onCocosEvent("{\"command_key\":4,\"scene_id\":\"10\"}");
        Loopback.assertNoMoreEvents();

        SnakeDotting.onCocosEvent("{\"command_key\":51}");
        Loopback.event("free_egg_video_ad", "show", "1");
        // A second 51 with no new show sends nothing, while clicks for either scene report at once
        // under one event id.
        SnakeDotting.onCocosEvent("{\"command_key\":51}");
        SnakeDotting.onCocosEvent("{\"command_key\":5,\"scene_id\":\"27\"}");
        Loopback.event("free_egg_video_ad", "click", "1");
        SnakeDotting.onCocosEvent("{\"command_key\":5,\"scene_id\":\"10\"}");
        Loopback.event("free_egg_video_ad", "click", "1");
        Loopback.assertNoMoreEvents();
    }

    @Test
    public void malformedEventsAreDropped() throws Exception {
        // Text that isn't JSON, null, a missing command_key and a non-numeric command_key all send
        // nothing.
        SnakeDotting.onCocosEvent("not json");
        SnakeDotting.onCocosEvent(null);
        SnakeDotting.onCocosEvent("{\"scene_id\":\"3\"}");
        SnakeDotting.onCocosEvent("{\"command_key\":\"4a\",\"scene_id\":\"3\"}");
        Loopback.assertNoMoreEvents();
    }

    @Test
    public void jsonObserverTracesIndex0AndHandsIndex1On() throws Exception {
        JSONObject object = new JSONObject().put("appId", "1101");
        SnakeDotting.onJsonObserver(object, 0);
        SnakeDotting.onJsonObserver(object, 1);
        SnakeDotting.onJsonObserver(null, 1);
        SnakeDotting.onJsonObserver(object, 2);

        // Index 0 is only traced under its own tag, index 1 goes to SnakeAdHookers, and a null
        // object or index 2 leave no line.
        assertEquals(List.of(object.toString()), messages("qhsnake_json_0"));
        assertEquals(List.of("onGdtInit 1: " + object), messages("qhsnake_gdt"));
    }

    @Test
    public void adbaseLogHookDropsEmptyTagOrMessage() {
        SnakeDotting.onSnakeLogTraceAdbase("load", "ok");
        SnakeDotting.onSnakeLogTraceAdbase("", "lost");
        SnakeDotting.onSnakeLogTraceAdbase("load", null);

        // The tag gets the "qhsnake_csj_" prefix; an empty tag or a null message logs nothing.
        assertEquals(List.of("ok"), messages("qhsnake_csj_load"));
        assertTrue(messages("qhsnake_csj_").isEmpty());
    }

    private static List<String> messages(String tag) {
        // Log lines with empty messages are left out before comparing.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).filter(m -> !TextUtils.isEmpty(m))
                .collect(Collectors.toList());
    }
}
