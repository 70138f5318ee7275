/*
 * Lets the user take a photo with the device's camera app and runs Firebase ML Kit face detection
 * on it. A button click goes through runTimePermission, then _openCamera starts the camera app,
 * and onActivityResult passes the saved photo to StartFaceRecognition. StartFaceRecognition shows
 * the photo and runs the detector asynchronously. Its success listener appends each face's
 * landmarks and probabilities to a text block and calls drawRect to outline the face in green.
 * photoFile links starting the camera to handling its result and is kept across activity
 * recreation, while image_bitmap carries the displayed picture from detection to drawing.
 */
package com.melnenia.firebasefacedetection

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.os.StrictMode.VmPolicy
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionPoint
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark
import com.melnenia.firebasefacedetection.utils.runTimePermission

import java.io.File
import java.io.IOException

class Home : AppCompatActivity()
{
    private val TAG = "LOGHome"

    /**
     * Matched in onActivityResult to recognise the camera app's result.
     */
    val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Passed to runTimePermission as the request code and matched again in
     * onRequestPermissionsResult.
     */
    val REQUEST_IMAGE_CAPTURE_PERMISSION = 3

    var photoFile: File? = null // for using it in StartFaceRecognition as global variable

    /**
     * Holds the bitmap currently shown in the preview; drawRect replaces it with each annotated
     * copy so boxes accumulate.
     */
    var image_bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // the camera app may be in front while this activity is recreated
        photoFile = savedInstanceState?.getString("photoFile")?.let { File(it) }

        // The button listener is only attached here, so the camera flow cannot start before the
        // layout is set.
        onclickListenerForOpenCamera()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores only the path, or null when no photo was started; onCreate turns it back into a
        // File.
        outState.putString("photoFile", photoFile?.path)
    }

    fun onclickListenerForOpenCamera()
    {
        val openCameraButton = findViewById<Button>(R.id.openCameraButton)
        openCameraButton.setOnClickListener(View.OnClickListener {
            val runTimePermission_Open_Camera = runTimePermission(this);
            val permission_result = runTimePermission_Open_Camera.init_permission_request("Camera permission","Camera permissions are required",android.Manifest.permission.CAMERA,REQUEST_IMAGE_CAPTURE_PERMISSION)
            // A result of 1 means the permission was already held; 0 means a dialog or system
            // prompt is pending, and the camera then opens from onRequestPermissionsResult
            // instead.
            if(permission_result == 1)
            {
                _openCamera()
            }
        })
    }

    fun _openCamera()  //accesses os camera app and shows it.
    {
        // The camera app writes the full-size photo to the EXTRA_OUTPUT file, so the returned
        // Intent's data is not used.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go


                //it will create a temporary file with a random name, just for temporary storage
                try {
                    // Assigned before the launch so onActivityResult can read the same file once
                    // the camera app returns.
                    photoFile = createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    photoFile = null
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    //if file is created
                    // relax the vm policy so that a file:// uri can be handed to the camera app
                    val builder = VmPolicy.Builder()
                    // An empty VmPolicy.Builder builds a policy with no detections enabled, which
                    // replaces the process-wide policy for the rest of the app's life.
                    StrictMode.setVmPolicy(builder.build())

                    //Start the activity (camera app) to get a photo
                    val photoURI = Uri.fromFile(photoFile!!) //creates a uri file path from the photo file
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The result arrives in onActivityResult with request code 1.
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }



        }

    }

    @Throws(IOException::class)
    fun createImageFile(): File
    {
        // Create an image file name
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random middle part, giving names like camera123456789.jpg in the
        // app's external Pictures folder, and throws IOException if the file cannot be made.
        return File.createTempFile(
            "camera",  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode)
        {
            REQUEST_IMAGE_CAPTURE_PERMISSION -> {
                // grantResults is empty when the permission prompt is interrupted, so it is
                // checked before indexing; only the first entry matters because one permission is
                // requested.
                if (grantResults.isNotEmpty() && grantResults[0].equals(PackageManager.PERMISSION_GRANTED)) {
                    _openCamera()
                    Log.d(TAG, "granted")

                } else {
                    Log.d(TAG, "not granted")

                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled capture returns a different resultCode and is ignored, leaving the empty
        // temp file in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            StartFaceRecognition(photoFile!!)
        }
    }

    fun StartFaceRecognition(file: File)
    {
        // Decodes the full-resolution JPEG the camera wrote, not a thumbnail.
        image_bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val image_preview = findViewById<ImageView>(R.id.image_preview)
        image_preview.setImageBitmap(image_bitmap) // to show the image that user clicked

        // Min face size is the face width relative to the image width: in a 4000-pixel-wide photo,
        // faces narrower than about 600 pixels are skipped.
        val options = FirebaseVisionFaceDetectorOptions.Builder()
            .setModeType(FirebaseVisionFaceDetectorOptions.ACCURATE_MODE)
            .setLandmarkType(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
            .setClassificationType(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
            .setMinFaceSize(0.15f)
            .setTrackingEnabled(true)
            .build()

        val visionImage = FirebaseVisionImage.fromBitmap(image_bitmap!!)
        // Detection runs asynchronously; the listeners below run later, after this method has
        // returned.
        val detector = FirebaseVision.getInstance().getVisionFaceDetector(options)

        detector.detectInImage(visionImage)
            .addOnSuccessListener(object: OnSuccessListener<List<FirebaseVisionFace>> {
                override fun onSuccess(faces: List<FirebaseVisionFace>) {
                    // Task completed successfully
                    Log.d(TAG,"FACE DETECTED "+faces.size.toString())

                    // An empty list means no faces were found: only the size 0 is logged and
                    // nothing is drawn.
                    for (face in faces) {
                        val bounds = face.boundingBox
                        val rotY = face.headEulerAngleY  // Head is rotated to the right rotY degrees
                        val rotZ = face.headEulerAngleZ  // Head is tilted sideways rotZ degrees


                        //landmarks
                        var position_of_left_ear: FirebaseVisionPoint? = null
                        var position_of_right_ear: FirebaseVisionPoint? = null
                        var position_of_nose_base: FirebaseVisionPoint? = null
                        // The probabilities and tracking id are declared without values and
                        // assigned exactly once in the if/else branches below.
                        val float_smilingProbability : Float?
                        val float_right_eye_open_Probability : Float?

                        val float_left_eye_open_Probability : Float?
                        val int_trackingId : Int?

                        val left_ear = face.getLandmark(FirebaseVisionFaceLandmark.LEFT_EAR)
                        val right_ear = face.getLandmark(FirebaseVisionFaceLandmark.RIGHT_EAR)
                        val nose_base = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE)

                        // Landmarks the model could not locate come back null, and their positions
                        // stay null.
                        if(left_ear != null)
                        {
                            position_of_left_ear = left_ear.position
                        }

                        if(right_ear != null)
                        {
                            position_of_right_ear = right_ear.position
                        }

                        if(nose_base != null)
                        {
                            position_of_nose_base = nose_base.position
                        }

                        // An uncomputed probability is shown as 0.0, so a displayed 0.0 can mean
                        // either a real zero or no estimate.
                        if(face.smilingProbability != FirebaseVisionFace.UNCOMPUTED_PROBABILITY)
                        {
                            float_smilingProbability = face.smilingProbability
                        }
                        else
                        {
                            float_smilingProbability = 0.0f
                        }
                        if(face.rightEyeOpenProbability != FirebaseVisionFace.UNCOMPUTED_PROBABILITY)
                        {
                            float_right_eye_open_Probability = face.rightEyeOpenProbability
                        }
                        else
                        {
                            float_right_eye_open_Probability = 0.0f
                        }
                        if(face.leftEyeOpenProbability != FirebaseVisionFace.UNCOMPUTED_PROBABILITY)
                        {
                            float_left_eye_open_Probability = face.leftEyeOpenProbability
                        }
                        else
                        {
                            float_left_eye_open_Probability = 0.0f
                        }

                        // A face without a tracking id is shown with id 0.
                        if(face.trackingId != FirebaseVisionFace.INVALID_ID)
                        {
                            int_trackingId = face.trackingId
                        }
                        else
                        {
                            int_trackingId = 0
                        }


                        //TO CHECK WHETHER FOLLOWING VARIABLES HAVE GOT PROPER VALUES OR NOT
                        Log.d(TAG,"rotY : "+rotY+" rotZ : "+rotZ+" rightEyeopenProp : "+float_right_eye_open_Probability)

                        //SETTING FOLLOWING VALUES IN INFO BLOCK
                        val info = findViewById<TextView>(R.id.info_block)
                        // Appends rather than replaces, so text from earlier faces and earlier
                        // photos remains. A missing landmark prints as "null"; for the nose,
                        // ?.x.toString() also prints "null".
                        info.append("Tracking Id : "+int_trackingId+"\n"
                                +"Left ear position : "+position_of_left_ear +"\n"
                                +"Right ear position : "+position_of_right_ear+"\n"
                                +"Nose Base position (x axis): "+position_of_nose_base?.x.toString() +"\n"
                                +"Nose Base position (y axis): "+position_of_nose_base?.y.toString() +"\n"
                                +"Nose Base position (z axis): "+position_of_nose_base?.z.toString() +"\n"
                                +"Smiling probability : "+float_smilingProbability+"\n"
                                +"Right eye open probability : "+float_right_eye_open_Probability+"\n"
                                +"Left eye open probability : "+float_left_eye_open_Probability+"\n\n")



                        // Each call copies the bitmap stored by the previous iteration: with two
                        // faces, the second copy shows both rectangles.
                        drawRect(image_bitmap!!,bounds)

                    }

                }
            })
            .addOnFailureListener(
                object: OnFailureListener {
                    // A failure only writes to the log; the preview keeps the undecorated photo.
                    override fun onFailure(exception: Exception) {
                        // Task failed with an exception
                        Log.d(TAG,"FACE NOT DETECTED")
                        Log.d(TAG,exception.toString())
                    }
                })
            .addOnCompleteListener { detector.close() }

    }

    fun drawRect(bitmap: Bitmap,rect: Rect)
    {
        // The decoded bitmap may be immutable, so drawing goes onto a mutable ARGB_8888 copy.
        val editableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true)

        val canvas = Canvas(editableBitmap)
        val rectPaint = Paint()
        rectPaint.style = Paint.Style.STROKE
        rectPaint.color = Color.GREEN
        rectPaint.strokeWidth = 4F
        rectPaint.isAntiAlias = true

        // The rectangle uses the detector's bounding-box coordinates unchanged, which match the
        // bitmap because detection ran on this same bitmap.
        canvas.drawRect(rect, rectPaint)

        val image_preview = findViewById<ImageView>(R.id.image_preview)
        image_preview.setImageBitmap(editableBitmap)
        image_bitmap = editableBitmap
    }

}
