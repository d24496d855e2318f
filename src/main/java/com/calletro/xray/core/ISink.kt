/*
 * Implementations receive each Event through log.
 */
package com.calletro.xray.core

/** A destination of X-Ray events, added with `logging.Logger.addSink`. */
interface ISink {
    fun log(event: Event)
}
