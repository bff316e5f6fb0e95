/*
 * Test helpers that play the host app and Android around FloatingWindowService. start launches the
 * service with the host's extras, and the other helpers find the overlay window in the
 * WindowManager shadow, read its params and views, send raw touches and run the main looper. None
 * of them hold state; each reads the current Robolectric application, so they see whatever the
 * test's start left.
 */
package com.prinorex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The host's part and Android's, as tests and the start example play them. */
object Overlay {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prefs(name: String = "floating_window") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Starts the service the way the host app does, with the extras it passes. */
    fun start(serverUrl: String = "http://127.0.0.1:9/api/v1", token: String = "token-1"): ServiceController<FloatingWindowService> {
        val intent = Intent(app, FloatingWindowService::class.java)
            .putExtra("token", token).putExtra("serverUrl", serverUrl).putExtra("mode", "full")
        // startCommand(0, 1) runs onStartCommand with startId 1; the returned controller can send
        // further commands, as the service test does with startId 2.
        return Robolectric.buildService(FloatingWindowService::class.java, intent).create().startCommand(0, 1)
    }

    val windowManager: WindowManager get() = app.getSystemService(WindowManager::class.java)

    /** The overlay window's root, as WindowManager holds it. */
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    /**
     * The view holding layout_header is the overlay; any other added view is skipped, and first
     * throws when none is found.
     */
    fun window(): View = windows().first { it.findViewById<View>(R.id.layout_header) != null }

    fun params() = window().layoutParams as WindowManager.LayoutParams

    fun <T : View> view(id: Int): T = window().findViewById(id)

    fun idle(millis: Long = 0) {
        // Advances the paused main looper's clock by millis and runs whatever falls due; 0 runs
        // only what is ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Sends one touch to a view, at screen coordinates x, y. */
    fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f): Boolean {
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        // The pooled event is recycled once dispatch returns.
        return view.dispatchTouchEvent(event).also { event.recycle() }
    }

    /** Runs the main looper until the condition holds: the service's network work runs on a thread. */
    fun awaitUntil(condition: () -> Boolean) {
        // Wall-clock seconds, because the server thread's work does not run on the looper and only
        // real sleeps give it time between idles.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /** The texts the window shows, in order. */
    fun texts(view: View = window()): List<String> = when {
        // Hidden subtrees contribute nothing, which is how gone controls drop out of the asserted
        // lists.
        view.visibility != View.VISIBLE -> emptyList()
        view is android.widget.TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString() ?: "" })
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
