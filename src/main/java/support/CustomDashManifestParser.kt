package support

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser

/**
 * The DASH manifest parser the player installs for DASH sources.
 */
class CustomDashManifestParser : DashManifestParser()
