/*
 * Drives the floating window's analyze flow end to end against a local HTTP server that each test
 * scripts through answer, while calls records every request it receives. A test seeds prefs,
 * starts the service with that server's URL, types into the input and presses the analyze button.
 * awaitReplies then pumps the main looper until the button is enabled again, which the tests take
 * as the end of the round trip. The assertions compare the request's path, header and body with
 * what was set up, and the replies column's texts with the server's JSON.
 */
package com.prinorex.app

import android.content.ClipboardManager
import android.content.Intent
import android.view.MotionEvent.ACTION_DOWN
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.prinorex.app.Overlay.app
import com.prinorex.app.Overlay.awaitUntil
import com.prinorex.app.Overlay.idle
import com.prinorex.app.Overlay.prefs
import com.prinorex.app.Overlay.start
import com.prinorex.app.Overlay.texts
import com.prinorex.app.Overlay.touch
import com.prinorex.app.Overlay.view
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyzeTest {

    private class Call(val path: String, val authorization: String?, val body: JSONObject)

    /** The app's server as each test scripts it, on a free port of 127.0.0.1. */
    private val calls = mutableListOf<Call>()
    /**
     * Until a test sets it, every request gets a 500 with an empty JSON object; the lambda runs on
     * the server's thread, not the test's.
     */
    private var answer: (Call) -> Pair<Int, String> = { 500 to "{}" }
    /**
     * Port 0 lets the system choose a free port, read back through server.address below; the
     * server starts when the test instance is built, and JUnit builds one instance per test, so
     * each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val call = Call(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"),
                JSONObject(exchange.requestBody.readBytes().decodeToString()))
            // The handler runs on the server's thread while the test thread reads calls, so the
            // addition is locked.
            synchronized(calls) { calls += call }
            val (code, body) = answer(call)
            val bytes = body.toByteArray()
            // The length sent is the UTF-8 byte count, not the string length, because the bodies
            // hold Chinese text of several bytes per character.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val serverUrl = "http://127.0.0.1:${server.address.port}/api/v1"

    /**
     * Stopping with no delay frees the port after every test.
     */
    @After
    fun stopServer() = server.stop(0)

    /**
     * One full answer under data; the cards asserted below show the service stripping the curly
     * quotes and the trailing parenthetical from strategy_a, and the 【策略】 line from strategy_c.
     */
    private val result = JSONObject().put("data", JSONObject()
        .put("strategy_a", "“好呀，几点？”（语气轻松）").put("strategy_b", "今晚不行，明天可以")
        .put("strategy_c", "【策略】幽默\n你猜").put("strategy_d", "我想见你")
        .put("semantic_analysis", "她在约你").put("signal_analysis", "积极").put("dynamic_analysis", "升温")
        .put("strategy_analysis", "顺势答应").put("recommended_action", "答应并定时间")).toString()

    /**
     * The button is pressed with a bare ACTION_DOWN and no UP or click follows, so the service has
     * to act on the press itself.
     */
    private fun analyze(text: String) {
        view<EditText>(R.id.edit_input).setText(text)
        touch(view(R.id.btn_analyze), ACTION_DOWN)
    }

    /** Images as the picker leaves them: in prefs, then the broadcast. */
    private fun pendImages(raw: String) {
        prefs().edit().putString("pending_images", raw).commit()
        app.sendBroadcast(Intent("com.coach.IMAGE_PICKED").setPackage(app.packageName))
        // The broadcast is queued on the main looper, so idle is what delivers it to the service.
        idle()
    }

    /**
     * Fails with "timed out" after Overlay's ten-second deadline if the button stays disabled.
     */
    private fun awaitReplies() = awaitUntil { view<Button>(R.id.btn_analyze).isEnabled }

    /**
     * Texts of the visible views under the replies column in child order, with a view's hint used
     * where its text is empty.
     */
    private fun replies() = texts(view<LinearLayout>(R.id.layout_replies))

    @Test
    fun analyzeSendsTheChatAndShowsTheCards() {
        // The stored target has a stage_label but no relation_stage, yet the request below must
        // carry relation_stage 1; last_target_id selects it without any tap on the dropdown.
        prefs().edit().putString("targets", JSONArray().put(JSONObject().put("id", "t1").put("name", "小美")
            .put("platform", "微信").put("stage_label", "暧昧")).toString()).putString("last_target_id", "t1").commit()
        answer = { 200 to result }
        start(serverUrl, "token-1")
        // One pending piece, which must arrive as images[0] and be gone from prefs once the
        // analysis succeeds.
        pendImages("aW1n")
        analyze("她：今晚有空吗？")
        awaitReplies()

        // single also proves that exactly one request went out, with no retry.
        val call = calls.single()
        assertEquals(listOf("/api/v1/coach/analyze", "Bearer token-1"), listOf(call.path, call.authorization))
        assertEquals(listOf("她：今晚有空吗？", "full", "t1", "小美", 1, "aW1n"), listOf(call.body.getString("text"),
            call.body.getString("mode"), call.body.getString("target_id"), call.body.getJSONObject("target_context").getString("name"),
            call.body.getJSONObject("target_context").getInt("relation_stage"), call.body.getJSONArray("images").getString(0)))
        // Expected order: a heading, then for each strategy its label, a copy button and the
        // cleaned reply, then five analysis sections, each an icon title and its text, and a
        // closing tip.
        assertEquals(listOf("话术推荐", "【A·高情商】", "复制", "好呀，几点？", "【B·边界】", "复制", "今晚不行，明天可以",
            "【C·幽默】", "复制", "你猜", "【D·直击】", "复制", "我想见你",
            "📊 语义解码", "她在约你", "📡 信号评估", "积极", "🔄 关系动态", "升温", "🎯 策略分析", "顺势答应",
            "👉 行动建议", "答应并定时间", "\uD83D\uDCA1 发送前改成你的语气、结合实际情况再用，效果更好"), replies())
        // After success the input is cleared; the error test below shows that a failure keeps it.
        assertEquals("", view<EditText>(R.id.edit_input).text.toString())
        assertNull(prefs().getString("pending_images", null))

        // Child 0 of the replies column is the heading and child 1 is card A, whose first row
        // holds the label and, at index 1, the copy button.
        val card = view<LinearLayout>(R.id.layout_replies).getChildAt(1) as LinearLayout
        val copy = (card.getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        copy.performClick()
        assertEquals("好呀，几点？", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("✓已复制", copy.text)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheAnalysisSentAgain() {
        // The refresh token is read from the FlutterSharedPreferences file, while the new pair is
        // written to flutter_secure, as the asserts below show.
        prefs("FlutterSharedPreferences").edit().putString("refresh_token", "refresh-1").commit()
        // Any request not carrying token-2 gets a 401, so the first analyze fails, the refresh
        // with refresh-1 returns token-2, and the repeated analyze succeeds: three calls in that
        // order.
        answer = { call ->
            when {
                call.path.endsWith("/auth/refresh") && call.body.optString("refresh_token") == "refresh-1" ->
                    200 to """{"data":{"access_token":"token-2","refresh_token":"refresh-2"}}"""
                call.authorization == "Bearer token-2" -> 200 to result
                else -> 401 to """{"detail":"令牌已过期"}"""
            }
        }
        start(serverUrl, "token-1")
        analyze("她：在吗")
        awaitReplies()
        assertEquals(listOf("/api/v1/coach/analyze", "/api/v1/auth/refresh", "/api/v1/coach/analyze"), calls.map { it.path })
        assertEquals("token-2", prefs("flutter_secure").getString("auth_token", null))
        assertEquals("refresh-2", prefs("flutter_secure").getString("refresh_token", null))
        assertEquals("话术推荐", replies().first())
    }

    @Test
    fun emptyInputShowsTheTipAndSendsNothing() {
        start(serverUrl)
        // Whitespace alone counts as empty, so the tip shows and no request goes out.
        analyze("  ")
        assertEquals(listOf("请先粘贴聊天内容，再点击生成回复"), replies())
        assertEquals("请粘贴内容", view<Button>(R.id.btn_analyze).text)
        // Within 1500 ms of looper time the button's label is back to normal.
        idle(1500)
        assertEquals("生成回复", view<Button>(R.id.btn_analyze).text)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun imagesOverTheTotalLimitAreDroppedAndNothingSent() {
        start(serverUrl)
        // Two pieces of 700,000 characters each, 1,400,000 in all, are shown as 1.4MB; both are
        // dropped, and with the input empty as well nothing is sent.
        pendImages("A".repeat(700_000) + "\n---IMG---\n" + "B".repeat(700_000))
        analyze("")
        assertEquals(listOf("⚠️ 图片过大（1.4MB）\n请压缩图片后重试，建议小于1MB"), replies())
        assertNull(prefs().getString("pending_images", null))
        assertTrue(calls.isEmpty())
    }

    @Test
    fun serverErrorsAreShownAsTheCodesMessagesAndTheInputKept() {
        // The server's detail is mapped to a longer message for the user, and the input is kept so
        // the same chat can be sent again.
        answer = { 400 to """{"detail":"免费次数已用完"}""" }
        start(serverUrl)
        analyze("她：在吗")
        awaitReplies()
        assertEquals(listOf("⚠️ 今日免费次数已用完。开通会员每日不限次使用，请在APP内「我的 → 升级会员」开通"), replies())
        assertEquals("她：在吗", view<EditText>(R.id.edit_input).text.toString())

        // A 401 with no refresh token to trade asks for a new login.
        answer = { 401 to """{"detail":"Invalid Token"}""" }
        // The button is enabled again after the failed call, so a second press sends a new
        // request.
        touch(view(R.id.btn_analyze), ACTION_DOWN)
        awaitReplies()
        assertEquals(listOf("⚠️ 登录已过期，请重新打开回响APP刷新登录"), replies())
    }
}
