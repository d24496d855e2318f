package model

/**
 * Asks the provisioning API to activate the remote log bucket that [pin_code] names for this app.
 */
data class BucketActivation(val zapp_version_id: String?, val app_info: AppInfo, val pin_code: String)
