/*
 * Severity rises in declaration order, so comparing level values compares severity, and reordering
 * the entries would change what stored levels mean.
 */
package com.calletro.xray.core

/** Event levels by ascending severity; [level] is the ordinal, which the settings spinners rely on. */
@Suppress("EnumEntryName")
enum class LogLevel {
    verbose, debug, info, warning, error;

    val level: Int get() = ordinal
}
