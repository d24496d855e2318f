/*
 * Records the launch time once and forwards all startup reports to the same publisher.
 */
package timing

import startup.StartupTracker

/** Times the launch: [markLaunch] starts it and reports app_launched; milestones go to [StartupTracker]. */
object LaunchTimer {
    /**
     * Volatile so that readers on other threads see the value from markLaunch; startTime returns 0
     * until markLaunch has run.
     */
    @Volatile
    private var launchedAt = 0L

    @JvmStatic
    fun markLaunch() {
        launchedAt = System.currentTimeMillis()
        StartupTracker.report("app_launched", null, launchedAt)
    }

    @JvmStatic
    fun startTime(): Long = launchedAt

    @JvmStatic
    fun report(name: String, params: Map<String, String>, timestamp: Long) =
        StartupTracker.report(name, params, timestamp)
}
