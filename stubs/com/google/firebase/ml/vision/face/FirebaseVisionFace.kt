// Stand-in for Firebase ML Kit (served by no registry here): a face that FirebaseVisionFaceDetector found.
// Nothing served estimates the head's yaw or classifies smiles and open eyes, so those stay unknown.
package com.google.firebase.ml.vision.face

import android.graphics.Rect

class FirebaseVisionFace(
    val boundingBox: Rect,
    val headEulerAngleZ: Float,
    private val landmarks: Map<Int, FirebaseVisionFaceLandmark>,
    val trackingId: Int
) {
    val headEulerAngleY = 0f
    /**
     * Stays -1 even with ALL_CLASSIFICATIONS set, whereas ML Kit then fills in smile and eye-open
     * chances.
     */
    val smilingProbability = UNCOMPUTED_PROBABILITY
    val leftEyeOpenProbability = UNCOMPUTED_PROBABILITY
    val rightEyeOpenProbability = UNCOMPUTED_PROBABILITY

    fun getLandmark(landmarkType: Int) = landmarks[landmarkType]

    companion object {
        const val UNCOMPUTED_PROBABILITY = -1f
        const val INVALID_ID = -1
    }
}
