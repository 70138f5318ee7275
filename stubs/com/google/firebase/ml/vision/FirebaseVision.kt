// Stand-in for Firebase ML Kit (served by no registry here): hands out the face detector of face/.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions

class FirebaseVision private constructor() {

    fun getVisionFaceDetector(options: FirebaseVisionFaceDetectorOptions) = FirebaseVisionFaceDetector(options)

    companion object {
        // Needs no FirebaseApp, unlike ML Kit, whose getInstance needs the default app
        // initialized.
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance() = instance
    }
}
