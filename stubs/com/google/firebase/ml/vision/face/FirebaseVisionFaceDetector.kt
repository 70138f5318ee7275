// Stand-in for Firebase ML Kit (served by no registry here): finds faces for real with OpenIMAJ, a Haar
// cascade whose smallest face is the options' share of the image width, and FKE's facial keypoints.
package com.google.firebase.ml.vision.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionPoint
import org.openimaj.image.FImage
import org.openimaj.image.processing.face.detection.HaarCascadeDetector
import org.openimaj.image.processing.face.detection.keypoints.FKEFaceDetector
import org.openimaj.image.processing.face.detection.keypoints.FacialKeypoint.FacialKeypointType
import org.openimaj.image.processing.face.detection.keypoints.KEDetectedFace
import java.io.Closeable

class FirebaseVisionFaceDetector(private val options: FirebaseVisionFaceDetectorOptions) : Closeable {

    /**
     * Each face found gets the next number across every call of this detector, for example 1 and 2
     * and then 3. The same face never keeps its id between images, as ML Kit's tracking would keep
     * it.
     */
    private var lastTrackingId = 0

    /**
     * Runs on the calling thread and returns an already finished Task, whereas ML Kit detects in
     * the background.
     */
    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionFace>> =
        try {
            Tasks.forResult(detect(image.bitmap))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    // each detection makes its own OpenIMAJ detectors, so nothing is held between calls
    override fun close() {}

    private fun detect(bitmap: Bitmap): List<FirebaseVisionFace> {
        val width = bitmap.width
        val pixels = IntArray(width * bitmap.height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
        val grey = Array(bitmap.height) { y ->
            FloatArray(width) { x ->
                val c = pixels[y * width + x]
                (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f
            }
        }
        val haar = HaarCascadeDetector((options.minFaceSize * width).toInt())
        return FKEFaceDetector(haar).detectFaces(FImage(grey)).map { toFace(it) }
    }

    private fun toFace(found: KEDetectedFace): FirebaseVisionFace {
        val bounds = found.bounds
        // keypoints stand relative to the face box; LEFT is the image's left
        fun midpoint(a: FacialKeypointType, b: FacialKeypointType): FirebaseVisionPoint {
            val p = found.getKeypoint(a).position
            val q = found.getKeypoint(b).position
            return FirebaseVisionPoint(bounds.x + (p.x + q.x) / 2, bounds.y + (p.y + q.y) / 2, null)
        }
        val leftEye = midpoint(FacialKeypointType.EYE_LEFT_LEFT, FacialKeypointType.EYE_LEFT_RIGHT)
        val rightEye = midpoint(FacialKeypointType.EYE_RIGHT_LEFT, FacialKeypointType.EYE_RIGHT_RIGHT)
        val roll = Math.toDegrees(Math.atan2((rightEye.y - leftEye.y).toDouble(), (rightEye.x - leftEye.x).toDouble()))
        // With ALL_LANDMARKS only NOSE_BASE is filled in, so getLandmark gives null for the eyes,
        // ears, cheeks and mouth that ML Kit reports.
        val landmarks = if (options.landmarkType == FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
            mapOf(FirebaseVisionFaceLandmark.NOSE_BASE to FirebaseVisionFaceLandmark(
                midpoint(FacialKeypointType.NOSE_LEFT, FacialKeypointType.NOSE_RIGHT)))
        else emptyMap()
        return FirebaseVisionFace(
            Rect(bounds.x.toInt(), bounds.y.toInt(), (bounds.x + bounds.width).toInt(), (bounds.y + bounds.height).toInt()),
            roll.toFloat(),
            landmarks,
            if (options.trackingEnabled) ++lastTrackingId else FirebaseVisionFace.INVALID_ID)
    }
}
