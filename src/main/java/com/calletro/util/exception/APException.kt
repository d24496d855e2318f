/*
 * APConnectionException extends APException, so a handler that catches APException also catches
 * connection failures.
 */
package com.calletro.util.exception

/** The app's checked failure; [APConnectionException] marks a download that failed. */
open class APException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    Exception(message, cause) {

    class APConnectionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
        APException(message, cause)
}
