/*
 * Starts the service once, with two stored targets, against the server URL and token given as
 * system properties. It then lets the main looper settle and prints whether the service is running
 * and every visible text of the window.
 */
package com.prinorex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the host app's part under Robolectric, which is Android here. Run it with
 * `mvn -q test -Dtest=StartExample -DserverUrl=...` (see README); surefire's own run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // Without -DserverUrl it points at port 8000 on this machine.
        val serverUrl = System.getProperty("serverUrl", "http://127.0.0.1:8000/api/v1")
        // The host keeps the user's targets where the service reads them.
        val targets = JSONArray()
            .put(JSONObject().put("id", "t1").put("name", "小美").put("platform", "微信").put("relation_stage", 2).put("stage_label", "暧昧"))
            .put(JSONObject().put("id", "t2").put("name", "阿杰").put("platform", "QQ").put("relation_stage", 1).put("stage_label", "初识"))
        Overlay.prefs().edit().putString("targets", targets.toString()).commit()
        // Without -Dtoken the access token is demo-access.
        Overlay.start(serverUrl, System.getProperty("token", "demo-access"))
        Overlay.idle()
        println("FloatingWindowService started against $serverUrl, running: ${FloatingWindowService.isRunning}")
        println("The overlay window shows: " + Overlay.texts().joinToString(" | "))
    }
}
