/*
 * Describes one track, which Gson serializes under the annotated names; index is transient, so
 * Gson skips it.
 */
package player.tracks

import android.util.Pair
import com.google.gson.annotations.SerializedName

data class TrackInfo(

  @SerializedName("id")
  var id: String,

  @SerializedName("title")
  var title: String?,

  @SerializedName("language")
  val language: String?,

  @SerializedName("type")
  val type: String?,

  @Transient
  var index: Pair<Int, Int>
)
