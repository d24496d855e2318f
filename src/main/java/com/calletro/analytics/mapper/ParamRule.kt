/*
 * Mutable data holder pairing an optional flag, false by default, with a nullable source string.
 */
package com.calletro.analytics.mapper

data class ParamRule (
    var optional: Boolean? = false,
    var source: String? = null
)
