package model

/**
 * The app sent with a bucket activation; the property names are the JSON keys.
 */
data class AppInfo(
    val bundle_identifier: String?,
    val bundle_version_name: String?,
    val bundle_version_number: String?
)
