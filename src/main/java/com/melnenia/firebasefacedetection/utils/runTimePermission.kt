/*
 * Checks one runtime permission and returns 1 only when it is already granted. Otherwise it
 * returns 0 after either showing a rationale dialog or asking the system directly. The system's
 * answer goes to the calling Activity's onRequestPermissionsResult with the given request code.
 * The context must be an Activity because it is cast to one. init_permission_request stores
 * REQUEST_CODE, which requestPermission needs, so it must be called first.
 */
package com.melnenia.firebasefacedetection.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class runTimePermission(context: Context) {

    private var given_context  = context

    fun init_permission_request(title: String,content: String,requests: String,request_code: Int): Int
    {

        REQUEST_CODE = request_code

        if (ContextCompat.checkSelfPermission(given_context, requests) != PackageManager.PERMISSION_GRANTED)
        {   //if permission not granted

            // This is true only after the user has denied the permission once and not chosen to be
            // asked no more.
            if (ActivityCompat.shouldShowRequestPermissionRationale(given_context as Activity, requests))
            {  //should show rationale if user decides to deny permission

                createDialog(title,content,requests)
            }
            else
            {
                requestPermission(requests)
            }

            // 0 does not mean denied, only that the answer will come later or not at all.
            return 0
        }

        return 1
    }

    fun createDialog(title: String,content: String,requests: String)
    {
        // With autoDismiss(false), a button press does not close the dialog by itself; only the
        // Cancel callback closes it.
        MaterialDialog.Builder(given_context)
            .title(title)
            .content(content)
            .negativeText("Cancel")
            .onNegative(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    dialog.cancel()
                }
            })
            .positiveText("Give Permissions")
            .onPositive(object: MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    requestPermission(requests)
                }

            })
            .autoDismiss(false)
            .show()
    }

    fun requestPermission(requests: String)
    {
        // Reads REQUEST_CODE set earlier by init_permission_request, whether called directly or
        // from the dialog's positive button.
        ActivityCompat.requestPermissions(given_context as Activity, arrayOf(requests), REQUEST_CODE!!)
    }

    /**
     * Stays null until init_permission_request runs.
     */
    var REQUEST_CODE : Int? = null;
}
