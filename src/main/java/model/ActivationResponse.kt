package model

/**
 * Answer to a bucket activation: where the remote log goes and the key it takes.
 */
data class ActivationResponse(val remote_log_url: String?, val remote_log_key: String?)
