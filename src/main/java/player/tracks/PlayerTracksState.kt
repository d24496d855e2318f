/*
 * Holds the audio, text and video track lists with the current selection for each.
 */
package player.tracks

data class PlayerTracksState(
  var listAudio: List<TrackInfo>,
  var listText: List<TrackInfo>,
  var listVideo: List<TrackInfo>,
  var audioSelection: Int,
  var textSelection: Int,
  var videoSelection: Int
)
