package com.calletro.quickbrickplayerplugin.playerexo

import androidx.lifecycle.MutableLiveData
import com.calletro.quickbrickplayerplugin.api.IPlayer
import androidx.lifecycle.ViewModel

/**
 * Allows "singleton" behavior but ensures the player is released once the instance is cleared.
 */
internal class SharedPlayerViewModel : ViewModel() {
  companion object {
    /**
     * A single instance is shared by all callers. Access goes through the synchronized companion
     * methods.
     */
    private var instance: SharedPlayerViewModel? = null

    @JvmStatic
    @Synchronized
    fun getOrCreate(): SharedPlayerViewModel {
      if (instance == null) {
        instance = SharedPlayerViewModel()
      }
      return instance!!
    }

    @Synchronized
    fun releaseInstance() {
      instance?.also { model ->
        val player = model.playerLiveData.value
        // The LiveData is cleared before release, so observers such as PlayerService see null and
        // stop. setValue must run on the main thread.
        model.playerLiveData.value = null
        player?.release()
      }
      instance = null
    }
  }

  val playerLiveData = MutableLiveData<IPlayer?>()
  private var holders = 0

  /** Acquires a reference to the shared player. */
  @Synchronized
  fun acquire() {
    holders++
  }

  /** Releases a reference; the last release clears the model and its player. */
  @Synchronized
  fun release() {
    if (--holders <= 0) onCleared()
  }

  override fun onCleared() {
    super.onCleared()

    // Overriding onCleared() also drops the shared instance and releases its player.
    releaseInstance()
  }
}
