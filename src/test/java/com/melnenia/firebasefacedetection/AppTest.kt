/*
 * Checks in Robolectric how the first page leads to Home, and how Home's camera button behaves
 * under each permission state. Every test sets the state it needs on the shadow application or
 * package manager before home() builds a fresh Home, then clicks through openCamera(). The result
 * is read back from the shadow activity: a started ACTION_IMAGE_CAPTURE with request code 1, a
 * CAMERA request with code 3, or a MaterialDialog. RunApp plays the camera app and the user's
 * answer to the prompt.
 */
package com.melnenia.firebasefacedetection

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val camera = android.Manifest.permission.CAMERA

    private fun home() = Robolectric.buildActivity(Home::class.java).setup().get()

    private fun Home.openCamera() = findViewById<Button>(R.id.openCameraButton).performClick()

    /**
     * Peeks rather than takes, so the pending capture is still there for a later
     * nextStartedActivityForResult; if nothing was started the peek gives null, and so false.
     */
    private fun Home.cameraOpened() =
        shadowOf(this).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE

    @Test
    fun nextStartsHomeOnTopOfTheFirstPage() {
        val firstPage = Robolectric.buildActivity(first_page::class.java).setup().get()
        firstPage.findViewById<Button>(R.id.next_button).performClick()

        assertEquals(Home::class.java.name, shadowOf(firstPage).nextStartedActivity.component!!.className)
        // Home opens on top of the first page, which is not finished, so Back returns to it.
        assertFalse(firstPage.isFinishing)
    }

    @Test
    fun withThePermissionHeldOpenCameraAsksTheCameraAppForANewPhotoFile() {
        shadowOf(app).grantPermissions(camera)
        val home = home()
        home.openCamera()
        // With no activity answering ACTION_IMAGE_CAPTURE the click starts nothing, so this check
        // must come before installCameraApp.
        assertFalse("no camera app, nothing to start", home.cameraOpened())

        RunApp.installCameraApp()
        home.openCamera()
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The photo file must already exist before the camera app writes to it, named camera…jpg
        // and placed in the app's external Pictures folder.
        val photo = File(started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        assertTrue(photo.isFile && photo.name.startsWith("camera") && photo.name.endsWith(".jpg"))
        assertEquals(home.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.parentFile)

        // Each click must make a new file, so one photo never lands on another.
        home.openCamera()
        assertNotEquals(photo.path, shadowOf(home).nextStartedActivityForResult.intent
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path)
    }

    @Test
    fun withoutThePermissionCameraIsAskedForAndOpensOnlyWhenGranted() {
        RunApp.installCameraApp()
        val home = home()
        home.openCamera()
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(3, request.requestCode)
        assertArrayEquals(arrayOf(camera), request.requestedPermissions)
        assertFalse(home.cameraOpened())

        // A denial and an empty result, as when the prompt is interrupted, must both leave the
        // camera closed.
        home.onRequestPermissionsResult(3, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_DENIED))
        home.onRequestPermissionsResult(3, arrayOf(), intArrayOf())
        assertFalse(home.cameraOpened())

        RunApp.allowPermissions(home)
        assertTrue(home.cameraOpened())
        assertEquals(1, shadowOf(home).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun whenARationaleIsDueADialogExplainsAndItsButtonsCancelOrAsk() {
        // Makes shouldShowRequestPermissionRationale true for CAMERA, so the click shows the
        // dialog instead of asking at once.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        val home = home()
        home.openCamera()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Camera permission", dialog.titleView.text.toString())
        assertEquals("Camera permissions are required", dialog.contentView!!.text.toString())

        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(dialog.isShowing)
        // The negative button only closes the dialog; no request reaches the system.
        assertNull(shadowOf(home).lastRequestedPermission)

        home.openCamera()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(3, shadowOf(home).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(camera), shadowOf(home).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun thePackageDeclaresThePermissionThatManifestNames() {
        // Manifest here is the app's generated class, not android.Manifest; getPermissionInfo
        // throws NameNotFoundException if no installed package declares that permission.
        val declared = app.packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0)
        assertEquals(Manifest.permission.C2D_MESSAGE, declared.name)
    }
}
