package com.calletro.storage

import android.content.Context

/**
 * The backend for secure keys: a SharedPreferences file of its own, private to the app. It is not
 * encrypted, since no crypto library is on the class path.
 */
class SecureSharedPreferencesRepository(context: Context) : SharedPreferencesRepository(context, "secure_storage")
