/*
 * Runs the whole image round trip against a running service. pick() touches the images button,
 * builds ImagePickerActivity from the intent that was recorded, registers the image bytes under a
 * fresh content URI and feeds the picker's own request a result; idle then delivers the
 * IMAGE_PICKED broadcast to the service. The tests read the thumbnails, the images button's count,
 * the window's width and pending_images in prefs.
 */
package com.prinorex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.MotionEvent.ACTION_DOWN
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.prinorex.app.Overlay.app
import com.prinorex.app.Overlay.idle
import com.prinorex.app.Overlay.params
import com.prinorex.app.Overlay.prefs
import com.prinorex.app.Overlay.start
import com.prinorex.app.Overlay.touch
import com.prinorex.app.Overlay.view
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImagePickerActivityTest {

    private val png = File("src/main/res/drawable/bg_minimized.png").readBytes()

    /** Touches the images button and answers the picker it starts; returns the picker. */
    private fun pick(resultCode: Int, image: ByteArray = png): Activity {
        touch(view(R.id.btn_images), ACTION_DOWN)
        // Robolectric records the start instead of running the activity, so the activity is built
        // from that intent below.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ImagePickerActivity::class.java.name, started.component!!.className)
        // The lookup's default is true, so the assert proves that the service passes multi as
        // false.
        assertFalse(started.getBooleanExtra("multi", true))
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, started).create().get()
        val request = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(request.action, request.type))
        // nanoTime gives each pick its own URI, so a second registration cannot collide with the
        // first.
        val uri = Uri.parse("content://media/external/images/${System.nanoTime()}")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        shadowOf(picker).receiveResult(request, resultCode, Intent().setData(uri))
        idle()
        return picker
    }

    private fun thumbnails() = view<LinearLayout>(R.id.layout_images)

    @Test
    fun pickedImageShowsAsThumbnailInTheExpandedWindow() {
        start()
        val picker = pick(Activity.RESULT_OK)
        assertTrue(picker.isFinishing)
        assertEquals(1, thumbnails().childCount)
        assertTrue((thumbnails().getChildAt(0) as ViewGroup).getChildAt(0) is ImageView)
        assertEquals("\uD83D\uDCF7 1", view<Button>(R.id.btn_images).text)
        assertEquals(280, params().width) // expanded again from the minimized button
    }

    @Test
    fun cancelledPickWritesAndSendsNothing() {
        start()
        val picker = pick(Activity.RESULT_CANCELED)
        assertTrue(picker.isFinishing)
        assertNull(prefs().getString("pending_images", null))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertEquals(48, params().width) // still minimized
    }

    @Test
    fun secondPickKeepsTheFirstAndCrossRemovesOne() {
        start()
        pick(Activity.RESULT_OK)
        // One extra byte makes the second image's Base64 differ from the first.
        pick(Activity.RESULT_OK, png + byteArrayOf(0))
        assertEquals(2, thumbnails().childCount)
        val frame = thumbnails().getChildAt(0) as ViewGroup
        // The last child of a thumbnail frame is its remove cross; removing the first leaves only
        // the second image's Base64 in prefs.
        frame.getChildAt(frame.childCount - 1).performClick()
        assertEquals(1, thumbnails().childCount)
        assertEquals("\uD83D\uDCF7 1", view<Button>(R.id.btn_images).text)
        assertEquals(Base64.encodeToString(png + byteArrayOf(0), Base64.DEFAULT),
            prefs().getString("pending_images", null))
    }

    @Test
    fun imageOverTheLimitIsDroppedWithAToast() {
        start()
        // A pending piece of 1,300,001 characters is filtered out with the toast, leaving one
        // thumbnail.
        prefs().edit().putString("pending_images", "A".repeat(1_300_001)).commit()
        pick(Activity.RESULT_OK)
        assertEquals(1, thumbnails().childCount)
        assertEquals("图片过大(>1MB)，已自动过滤", ShadowToast.getTextOfLatestToast())
    }
}
