// Stand-in for Firebase ML Kit (served by no registry here): a point in the image's pixels.
package com.google.firebase.ml.vision.common

class FirebaseVisionPoint(val x: Float, val y: Float, val z: Float?)
