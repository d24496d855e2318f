package model

/**
 * Body of the bucket_activations request.
 */
data class ActivateBucketBody(val bucket_activation: BucketActivation)
