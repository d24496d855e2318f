/*
 * Every field is mutable and starts null, so a fresh instance has nothing set, including
 * remoteLogUrl, remoteLogKey and targetIp.
 */
package config

/**
 * The X-Ray settings in force, as the plug-in persists and applies them. A null switch counts as
 * off and a null threshold as "off".
 */
class EffectiveSettings {
    var notificationEnabled: Boolean? = null
    var crashReportingEnabled: Boolean? = null
    var shortcutEnabled: Boolean? = null
    var reactDebugEnabled: Boolean? = null
    var timingLogging: Boolean? = null
    var adbLogLevel: LogLevelValue? = null
    var memoryLogLevel: LogLevelValue? = null
    var fileLogLevel: LogLevelValue? = null
    var reactLogLevel: LogLevelValue? = null
    var remoteLogUrl: String? = null
    var remoteLogKey: String? = null
    var targetIp: String? = null
}
