// Stand-in for Firebase ML Kit (served by no registry here): the settings of a face detector.
package com.google.firebase.ml.vision.face

class FirebaseVisionFaceDetectorOptions private constructor(
    val modeType: Int,
    val landmarkType: Int,
    val classificationType: Int,
    val minFaceSize: Float,
    val trackingEnabled: Boolean
) {
    class Builder {
        private var modeType = 1
        private var landmarkType = 1
        private var classificationType = 1
        private var minFaceSize = 0.1f
        private var trackingEnabled = false

        fun setModeType(modeType: Int) = apply { this.modeType = modeType }
        fun setLandmarkType(landmarkType: Int) = apply { this.landmarkType = landmarkType }
        fun setClassificationType(classificationType: Int) = apply { this.classificationType = classificationType }
        fun setMinFaceSize(minFaceSize: Float) = apply { this.minFaceSize = minFaceSize }
        fun setTrackingEnabled(trackingEnabled: Boolean) = apply { this.trackingEnabled = trackingEnabled }

        fun build() = FirebaseVisionFaceDetectorOptions(modeType, landmarkType, classificationType, minFaceSize, trackingEnabled)
    }

    /**
     * Only the level-2 constants exist here; ML Kit also names the defaults FAST_MODE,
     * NO_LANDMARKS and NO_CLASSIFICATIONS, all 1.
     */
    companion object {
        const val ACCURATE_MODE = 2
        const val ALL_LANDMARKS = 2
        const val ALL_CLASSIFICATIONS = 2
    }
}
