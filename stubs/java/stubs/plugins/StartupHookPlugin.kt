package stubs.plugins

import android.app.Activity
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.util.APLogger

/**
 * Stand-in for a third-party startup-hook plug-in the app loads but does not hold: logs its pre-UI
 * and UI-ready steps with the activity they ran on, then lets the launch continue.
 */
class StartupHookPlugin : ApplicationLoaderHookUpI {

    override fun executeOnStartup(activity: Activity, callback: () -> Unit) {
        APLogger.info(TAG, "Startup step on ${activity.localClassName}")
        callback()
    }

    override fun executeOnApplicationReady(activity: Activity, callback: () -> Unit) {
        APLogger.info(TAG, "Application ready step on ${activity.localClassName}")
        callback()
    }

    companion object {
        private const val TAG = "StartupHookPlugin"
    }
}
