/*
 * Runs one image pick per launch: onCreate asks the system picker for images, single or multiple
 * by the launching intent's "multi" extra, and onActivityResult turns each readable URI into
 * Base64 before closing. A cancelled pick, or one where no image can be read, leaves prefs
 * untouched and sends no broadcast.
 */
package com.prinorex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log

/**
 * Started by FloatingWindowService's images button. Asks Android for images, appends each one as
 * Base64 to prefs floating_window/pending_images and broadcasts IMAGE_PICKED to this app, whose
 * service then shows the thumbnails. It has no screen of its own.
 */
class ImagePickerActivity : Activity() {

    companion object {
        private const val REQUEST_PICK = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the pick is already under way; its result still arrives here.
        if (savedInstanceState != null) return
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getBooleanExtra("multi", false))
        }
        startActivityForResult(pick, REQUEST_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            val clip = data.clipData
            // A multi-select result carries its URIs in clipData, while a single pick has only
            // data; listOfNotNull turns a missing one into an empty list.
            val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri }
                else listOfNotNull(data.data)
            // Unreadable URIs drop out here, so one failed read does not lose the others.
            val images = uris.mapNotNull { readBase64(it) }
            if (images.isNotEmpty()) {
                val prefs = getSharedPreferences("floating_window", Context.MODE_PRIVATE)
                // Pieces already pending stay; the service splits on the same separator.
                val pieces = listOfNotNull(prefs.getString("pending_images", null)?.takeIf { it.isNotEmpty() }) + images
                // commit, not apply: the service reads the prefs as soon as the broadcast arrives.
                prefs.edit().putString("pending_images", pieces.joinToString("\n---IMG---\n")).commit()
                sendBroadcast(Intent("com.coach.IMAGE_PICKED").setPackage(packageName))
            }
        }
        // Reached on every result, cancel included, so the activity closes whatever the outcome.
        finish()
    }

    /**
     * Base64.DEFAULT wraps its output with line breaks; a null stream or any exception gives null,
     * which the caller skips.
     */
    private fun readBase64(uri: Uri): String? = try {
        contentResolver.openInputStream(uri)?.use { Base64.encodeToString(it.readBytes(), Base64.DEFAULT) }
    } catch (e: Exception) {
        Log.e("ImagePicker", "cannot read $uri: ${e.message}")
        null
    }
}
