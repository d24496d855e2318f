/*
 * Lets a plug-in ask an activity for permissions and get the result through a listener.
 */
package com.calletro.app

/**
 * An activity that asks for permissions on a plug-in's behalf and hands the answer to its listener.
 */
interface IPermissionAwareActivity {
    fun requestPermissions(permissions: Array<out String>, requestCode: Int, listener: IPermissionListener)

    /**
     * The returned Boolean tells the activity whether to keep the listener for later results.
     */
    fun interface IPermissionListener {
        /** Returns true when the listener is done and can be dropped. */
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
