/*
 * Checks the overlay window's own behaviour under Robolectric with no server involved. Each test
 * starts the service through Overlay.start, acts on views of the single window the WindowManager
 * shadow holds by sending raw touches, clicks or broadcasts, and reads the outcome back from that
 * window's layout params, its views, the floating_window prefs and the service's shadow. Several
 * tests chain steps on one window, so a later assert depends on the position or size an earlier
 * step left.
 */
package com.prinorex.app

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.util.Base64
import com.prinorex.app.Overlay.app
import com.prinorex.app.Overlay.idle
import com.prinorex.app.Overlay.params
import com.prinorex.app.Overlay.prefs
import com.prinorex.app.Overlay.start
import com.prinorex.app.Overlay.touch
import com.prinorex.app.Overlay.view
import com.prinorex.app.Overlay.windows
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class FloatingWindowServiceTest {

    @Test
    fun startGoesForegroundStoresTheTokenAndShowsTheWindowOnce() {
        val controller = start(token = "token-1")
        val service = controller.get()
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("floating_coach")
        assertEquals("回响", channel.name)
        // 1001 is the id the foreground notification must be posted under.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("回响运行中", notification.extras.getString("android.text"))
        // Tapping the notification has to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("token-1", prefs("flutter_secure").getString("auth_token", null))
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type)
        // The window's start position is x 18, y 150, with a height of 280.
        assertEquals(listOf(18, 150, 280), listOf(params().x, params().y, params().height))
        assertTrue(FloatingWindowService.isRunning)

        // A second start, with an empty token, reuses the window, moves it home and keeps the login.
        touch(view(R.id.layout_drag_handle), ACTION_DOWN)
        // Moving by (40, 40) from the DOWN at (0, 0) is past the dead zone, so the window has left
        // its start position before the second start command.
        touch(view(R.id.layout_drag_handle), ACTION_MOVE, 40f, 40f)
        // startId 2 marks this as a second onStartCommand on the same service instance.
        controller.withIntent(Intent(app, FloatingWindowService::class.java).putExtra("token", "")).startCommand(0, 2)
        assertEquals(1, windows().size)
        assertEquals(listOf(18, 150), listOf(params().x, params().y))
        assertEquals("token-1", prefs("flutter_secure").getString("auth_token", null))
    }

    @Test
    fun windowMovesResizesMinimizesAndExpands() {
        start()
        val handle = view<View>(R.id.layout_drag_handle)
        touch(handle, ACTION_DOWN, 100f, 100f)
        touch(handle, ACTION_MOVE, 104f, 95f) // inside the 5px dead zone: a tap, not a drag
        assertEquals(listOf(18, 150), listOf(params().x, params().y))
        // From the DOWN at (100, 100), the move to (130, 140) is a delta of 30 and 40, so the
        // start (18, 150) becomes (48, 190); the UP leaves it there.
        touch(handle, ACTION_MOVE, 130f, 140f)
        touch(handle, ACTION_UP, 130f, 140f)
        assertEquals(listOf(48, 190), listOf(params().x, params().y))

        val content = view<View>(R.id.layout_content)
        // A touch on the content area resizes rather than moves: DOWN at (0, 0), then a move of
        // (-1000, 1000), which the service clamps.
        touch(content, ACTION_DOWN)
        touch(content, ACTION_MOVE, -1000f, 1000f) // clamped to 200dp wide, 700dp high
        // Robolectric's default density of 1 makes the clamped dp values equal the pixels
        // asserted.
        assertEquals(listOf(200, 700), listOf(params().width, params().height))

        val toggle = view<Button>(R.id.btn_minimize)
        touch(toggle, ACTION_DOWN)
        touch(toggle, ACTION_UP) // the UP of the press that minimized does not expand again
        val screen = Overlay.windowManager.currentWindowMetrics.bounds.width()
        // Minimized, the window is 48 by 48 and x is the screen width minus 56, that is the 48 of
        // width plus 8 of margin.
        assertEquals(listOf(48, 48, screen - 56), listOf(params().width, params().height, params().x))
        // Placed as WindowManager places it, by the window's gravity, the button keeps 8px to the right edge.
        val frame = Rect().also { Gravity.apply(params().gravity, 48, 48, Rect(0, 0, screen, screen), params().x, params().y, it) }
        assertEquals(screen - 8, frame.right)
        assertEquals(View.GONE, view<View>(R.id.layout_controls).visibility)
        assertEquals(View.GONE, view<View>(R.id.btn_close).visibility)
        assertEquals("\uD83D\uDCAC", toggle.text)

        touch(toggle, ACTION_DOWN)
        // The minimized button follows the finger: x goes from screen − 56 to screen − 156 and y
        // from 190 to 250.
        touch(toggle, ACTION_MOVE, -100f, 60f)
        assertEquals(listOf(screen - 156, 250), listOf(params().x, params().y))
        touch(toggle, ACTION_UP, -100f, 60f) // a drag snaps back to the right edge
        assertEquals(listOf(screen - 56, 250), listOf(params().x, params().y))
        // A drag leaves the window minimized, at 48 wide.
        assertEquals(48, params().width)

        touch(toggle, ACTION_DOWN)
        touch(toggle, ACTION_UP) // a tap expands to the saved size
        // The 200 by 700 size left by the resize above comes back, not the start size.
        assertEquals(listOf(200, 700), listOf(params().width, params().height))
        assertEquals(View.VISIBLE, view<View>(R.id.layout_controls).visibility)
        assertEquals("−", toggle.text)
    }

    @Test
    fun closeStopsTheServiceAndRemovesTheWindow() {
        val controller = start()
        prefs().edit().putString("pending_images", "abc").commit()
        // Like the analyze button, close acts on the DOWN alone.
        touch(view(R.id.btn_close), ACTION_DOWN)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy() // what Android does after stopSelf
        // After destroy no window, running flag, registered receiver or pending image may remain.
        assertTrue(windows().isEmpty())
        assertFalse(FloatingWindowService.isRunning)
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertNull(prefs().getString("pending_images", null))
    }

    @Test
    fun inputPastesClearsAndKeepsTheDraft() {
        val controller = start()
        val input = view<EditText>(R.id.edit_input)
        val clear = view<Button>(R.id.btn_clear)
        // The clear button shows only while the input holds text.
        assertEquals(View.GONE, clear.visibility)
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("chat", "她：在吗"))
        // The long click must open a PopupMenu whose four items are checked in order; pasting goes
        // through its click listener with android.R.id.paste.
        input.performLongClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("粘贴", "复制", "剪切", "全选"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(android.R.id.paste))
        assertEquals("她：在吗", input.text.toString())
        assertEquals(View.VISIBLE, clear.visibility)

        idle(499)
        assertNull(prefs().getString("saved_input", null))
        idle(1) // saved 500 ms after the last change
        assertEquals("她：在吗", prefs().getString("saved_input", null))

        controller.destroy()
        // A fresh service has to restore saved_input into the input.
        start()
        assertEquals("她：在吗", view<EditText>(R.id.edit_input).text.toString())
        // Clear answers a click, not a touch DOWN.
        view<Button>(R.id.btn_clear).performClick()
        assertEquals("", view<EditText>(R.id.edit_input).text.toString())
        assertEquals(View.GONE, view<Button>(R.id.btn_clear).visibility)
    }

    @Test
    fun targetIsPickedFromTheDropdownAndShowsItsAvatar() {
        start()
        // A real PNG from the app's resources, so avatar_data holds bytes that decode to an image.
        val avatar = Base64.encodeToString(File("src/main/res/drawable/bg_minimized.png").readBytes(), Base64.DEFAULT)
        val target = JSONObject().put("id", "t1").put("name", "小美").put("avatar_data", avatar)
            .put("platform", "微信").put("relation_stage", 2).put("stage_label", "暧昧")
        prefs().edit().putString("targets", JSONArray().put(target).toString()).commit()
        // Targets written after start show up only once REFRESH_TARGETS is broadcast and idle
        // delivers it.
        app.sendBroadcast(Intent("com.coach.REFRESH_TARGETS").setPackage(app.packageName))
        idle()
        val button = view<Button>(R.id.btn_target)
        // No target is selected while last_target_id is unset.
        assertEquals("对象：不指定 ⇄", button.text)

        button.performClick()
        val popup = shadowOf(app).latestListPopupWindow
        // Entry 0 is the no-target choice, followed by the stored targets.
        assertEquals(listOf("不指定目标", "小美"), (0 until popup.listView!!.adapter.count).map { popup.listView!!.adapter.getItem(it) })
        popup.performItemClick(1)
        assertEquals("对象：小美 ⇄", button.text)
        // The chosen id is stored, which AnalyzeTest shows selecting the target for the request.
        assertEquals("t1", prefs().getString("last_target_id", null))
        assertEquals(View.VISIBLE, view<ImageView>(R.id.img_avatar).visibility)

        button.performClick()
        shadowOf(app).latestListPopupWindow.performItemClick(0)
        assertEquals("对象：不指定 ⇄", button.text)
        // Choosing no target stores an empty string rather than removing the key.
        assertEquals("", prefs().getString("last_target_id", null))
        assertEquals(View.GONE, view<ImageView>(R.id.img_avatar).visibility)
    }

    @Test
    fun aStoredTargetThatIsNoLongerListedIsDropped() {
        // last_target_id names an id absent from targets, so the start falls back to no target.
        prefs().edit().putString("targets", JSONArray().put(JSONObject().put("id", "t1").put("name", "小美")).toString())
            .putString("last_target_id", "gone").commit()
        start()
        assertEquals("对象：不指定 ⇄", view<Button>(R.id.btn_target).text)
    }
}
