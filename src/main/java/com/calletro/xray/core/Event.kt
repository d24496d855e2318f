package com.calletro.xray.core

/**
 * One X-Ray log event. [level] is a [LogLevel.level]; [data] and [context] hold plain values only,
 * so the event serializes to JSON as it is (a throwable is kept as its stack trace text).
 */
class Event(
    val category: String,
    val subsystem: String,
    val message: String,
    val level: Int,
    val data: Map<String, Any>?,
    val context: Map<String, Any>?
)
