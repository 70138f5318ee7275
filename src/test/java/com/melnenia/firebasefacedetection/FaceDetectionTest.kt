/*
 * Feeds made-up photos through Home's capture result and checks what the preview and info block
 * show. Before each test CAMERA is granted, a camera app is installed, Home is built and its
 * camera button clicked. This leaves a capture waiting for take(), which saves the photo as PNG
 * and hands it to RunApp.takePhoto. photo() pastes the one face resource onto grey at chosen left
 * edges, so each face's count, place and share of the width are known in advance.
 */
package com.melnenia.firebasefacedetection

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceDetectionTest {

    // one upright face, about 94 px wide at (68..162, 67..161)
    private val face = BitmapFactory.decodeStream(javaClass.getResourceAsStream("/face.jpg"))
    /**
     * Kept as a field so a test can recreate the same Home after the click.
     */
    private val controller = Robolectric.buildActivity(Home::class.java)
    private lateinit var home: Home

    @Before
    fun openCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        RunApp.installCameraApp()
        home = controller.setup().get()
        home.findViewById<Button>(R.id.openCameraButton).performClick()
    }

    /** A grey photo of the given width with the face drawn at each left edge given. */
    private fun photo(width: Int, vararg faceLefts: Int): Bitmap {
        // As tall as the face image, so a face drawn at y 0 fits whole; it is clipped where a left
        // edge leaves less room than the face image is wide.
        val photo = Bitmap.createBitmap(width, face.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(photo)
        canvas.drawColor(Color.LTGRAY)
        faceLefts.forEach { canvas.drawBitmap(face, it.toFloat(), 0f, null) }
        return photo
    }

    private fun take(photo: Bitmap) {
        val file = File.createTempFile("photo", ".png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        RunApp.takePhoto(home, file)
    }

    private fun preview() = (home.findViewById<ImageView>(R.id.image_preview).drawable as BitmapDrawable?)?.bitmap

    private fun info() = home.findViewById<TextView>(R.id.info_block).text.toString()

    @Test
    fun eachFaceIsListedAndBoxedInGreen() {
        take(photo(480, 0, 240))

        val info = info()
        assertEquals(listOf("1", "2"), Regex("Tracking Id : (\\d+)").findAll(info).map { it.groupValues[1] }.toList())
        // Pairs each nose's x and y lines and sorts them by x, so index 0 is the face drawn at 0.
        val noses = Regex("x axis\\): ([\\d.]+)\\n.*y axis\\): ([\\d.]+)").findAll(info)
            .map { it.groupValues[1].toFloat() to it.groupValues[2].toFloat() }.sortedBy { it.first }.toList()
        assertEquals(2, noses.size)
        val preview = preview()!!
        for ((i, left) in listOf(0, 240).withIndex()) {
            val (x, y) = noses[i]
            // The face spans 68..162, so for the face at 240 the nose must sit within x 330..380
            // and y 100..150.
            assertTrue("nose at $x,$y", x in left + 90f..left + 140f && y in 100f..150f)

            // The Rect starts inverted so that the first union takes that pixel; the scan stays
            // within this face's 240 px half.
            val box = Rect(Int.MAX_VALUE, Int.MAX_VALUE, -1, -1)
            for (px in left until left + 240) for (py in 0 until preview.height) {
                if (preview.getPixel(px, py) == Color.GREEN) box.union(px, py)
            }
            assertTrue("box $box round the face", box.left < left + 68 && box.right > left + 162 && box.top < 67 && box.bottom > 161)
            // The face's middle keeps its own colour, so the green box goes round the face, not
            // over it.
            assertEquals(face.getPixel(115, 114), preview.getPixel(left + 115, 114))
        }
    }

    @Test
    fun aPhotoWithoutFacesShowsPlainAndLeavesTheInfoBlock() {
        val photo = photo(480)
        take(photo)

        assertTrue(preview()!!.sameAs(photo))
        assertEquals("", info())
    }

    @Test
    fun aFaceNarrowerThanFifteenPercentOfTheWidthIsSkipped() {
        // 15% of 1000 px is 150 px, which is above the face's 94 px; at 480 px it is 72 px, so the
        // faces in the other tests are found.
        val photo = photo(1000, 0)
        take(photo)

        assertTrue(preview()!!.sameAs(photo))
        assertEquals("", info())
    }

    @Test
    fun aPhotoTakenWhileHomeIsRecreatedIsStillProcessed() {
        // Home is rebuilt while the capture is out, so the result must reach the new instance.
        home = controller.recreate().get()
        take(photo(480, 0))

        assertTrue(info().startsWith("Tracking Id : 1"))
    }

    @Test
    fun aCancelledCaptureChangesNothing() {
        val capture = shadowOf(home).nextStartedActivityForResult.intent
        shadowOf(home).receiveResult(capture, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(preview())
        assertEquals("", info())
    }
}
