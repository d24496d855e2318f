package config

import com.calletro.xray.core.LogLevel

/**
 * A sink threshold as stored in the settings: a level, or no level for "off".
 */
data class LogLevelValue(val level: LogLevel? = null)
