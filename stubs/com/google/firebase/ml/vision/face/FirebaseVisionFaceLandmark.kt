// Stand-in for Firebase ML Kit (served by no registry here): one landmark of a face.
package com.google.firebase.ml.vision.face

import com.google.firebase.ml.vision.common.FirebaseVisionPoint

class FirebaseVisionFaceLandmark(val position: FirebaseVisionPoint) {

    /**
     * Only three types are named, whereas ML Kit also names eyes, cheeks and mouth points.
     */
    companion object {
        const val LEFT_EAR = 1
        const val RIGHT_EAR = 2
        const val NOSE_BASE = 3
    }
}
