/*
 * Plays the app through once, end to end, on a real photo. It prints each screen as it reaches it
 * and saves the final preview to target/preview.png. The order matters: the camera app is
 * installed before the camera button is clicked, the permission is answered only if Home asked for
 * it, and takePhoto needs the capture that the click started. The companion functions are shared
 * with AppTest and FaceDetectionTest.
 */
package com.melnenia.firebasefacedetection

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: runs the app in Robolectric from its launch intent and plays the user, the system
 * permission prompt (the user allows) and the camera app (it saves the photo given as -Dphoto=PATH).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        // A missing property gives File(""), which is no file, so the run stops here with a hint.
        val photo = File(System.getProperty("photo") ?: "")
        if (!photo.isFile || !photo.canRead()) {
            throw IllegalArgumentException("No readable photo at '$photo': give one as -Dphoto=PATH")
        }
        val app = RuntimeEnvironment.getApplication()
        // The class to start comes from the manifest's launcher entry, so the run follows whatever
        // the manifest launches; the !! fails if none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val start = Class.forName(launch.component!!.className) as Class<Activity>
        val firstPage = Robolectric.buildActivity(start, launch).setup().get()
        println("Screen: ${start.simpleName}")

        firstPage.findViewById<Button>(R.id.next_button).performClick()
        // Home is built from the very intent the first page started, so any extras it carries
        // arrive.
        val home = Robolectric.buildActivity(Home::class.java, shadowOf(firstPage).nextStartedActivity).setup().get()
        println("Screen: Home")

        installCameraApp()
        home.findViewById<Button>(R.id.openCameraButton).performClick()
        if (shadowOf(home).lastRequestedPermission != null) {
            println("Screen: permission prompt, the user allows")
            allowPermissions(home)
        }
        println("Screen: camera app, it saves $photo")
        takePhoto(home, photo)

        println("Screen: Home\nInfo block:\n" + home.findViewById<TextView>(R.id.info_block).text)
        val preview = (home.findViewById<ImageView>(R.id.image_preview).drawable as BitmapDrawable).bitmap
        // The path is relative to the working directory, and writing fails if no target folder
        // exists there.
        File("target/preview.png").outputStream().use { preview.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Preview written to target/preview.png")
    }

    companion object {
        /** Installs an activity that answers ACTION_IMAGE_CAPTURE, as a camera app does. */
        fun installCameraApp() {
            val camera = ComponentName("camera.app", "camera.app.Capture")
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // Calling this again, as the tests do, adds no second activity.
            packageManager.addActivityIfNotPresent(camera)
            // CATEGORY_DEFAULT is needed because startActivity adds it to implicit intents, and
            // only filters that list it match.
            packageManager.addIntentFilterForActivity(camera,
                IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }

        /** The system prompt: the user allows what the activity asked for last. */
        fun allowPermissions(activity: Activity) {
            val request = shadowOf(activity).lastRequestedPermission
            // The permission is granted on the application first, so a permission check made in
            // the callback already passes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }

        /** The camera app: saves photo into the EXTRA_OUTPUT file of the capture asked for and returns RESULT_OK. */
        fun takePhoto(activity: Activity, photo: File) {
            // Takes the pending capture off the shadow's list, so each call needs a fresh click of
            // the camera button.
            val capture = shadowOf(activity).nextStartedActivityForResult.intent
            photo.copyTo(File(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!), overwrite = true)
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
            // Runs the work Home posted to the main looper, so the preview and info block are
            // filled when this returns.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
