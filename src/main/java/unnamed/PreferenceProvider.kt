package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Opens the app's plain preference files by name, in the context given when storage is first used.
 */
class PreferenceProvider(private val context: () -> Context) {
  companion object {
    @JvmStatic
    fun getPreferences(provider: PreferenceProvider, name: String): SharedPreferences =
      provider.context().getSharedPreferences(name, Context.MODE_PRIVATE)
  }
}
