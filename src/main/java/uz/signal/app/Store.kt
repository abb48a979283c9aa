/*
 * Keeps the app's server address, login session and signal state in one private SharedPreferences
 * file. Each value is a property that reads and writes straight through to that file. init must
 * run before any property is touched, because every accessor uses the lateinit sp. Writes go
 * through apply, so they are queued rather than committed before the setter returns. clearSession
 * drops the login and answer fields but keeps the server URL, last test id and ringing flag.
 */
package uz.signal.app

import android.content.Context
import android.content.SharedPreferences

/** Oddiy SharedPreferences — sessiya va holat uchun. */
object Store {
    private const val PREFS = "signal_prefs"
    private const val KEY_URL = "server_url"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_NAME = "name"
    private const val KEY_IS_SUDO = "is_sudo"
    private const val KEY_SUBMITTED = "submitted"
    private const val KEY_SUBMITTED_VALUE = "submitted_value"
    private const val KEY_LAST_TEST_ID = "last_test_id"
    private const val KEY_RINGING = "ringing"

    /**
     * Set only by init; reading any property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // Repeat calls are ignored. The application context is used so this singleton never holds
        // on to an activity.
        if (!::sp.isInitialized) {
            sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    var serverUrl: String
        get() = sp.getString(KEY_URL, "") ?: ""
        set(v) = sp.edit().putString(KEY_URL, v.trim().trimEnd('/')).apply()

    var token: String?
        get() = sp.getString(KEY_TOKEN, null)
        set(v) = if (v == null) sp.edit().remove(KEY_TOKEN).apply()
        else sp.edit().putString(KEY_TOKEN, v).apply()

    var username: String?
        get() = sp.getString(KEY_USERNAME, null)
        set(v) = if (v == null) sp.edit().remove(KEY_USERNAME).apply()
        else sp.edit().putString(KEY_USERNAME, v).apply()

    var name: String?
        get() = sp.getString(KEY_NAME, null)
        set(v) = if (v == null) sp.edit().remove(KEY_NAME).apply()
        else sp.edit().putString(KEY_NAME, v).apply()

    var isSudo: Boolean
        get() = sp.getBoolean(KEY_IS_SUDO, false)
        set(v) = sp.edit().putBoolean(KEY_IS_SUDO, v).apply()

    var submitted: Boolean
        get() = sp.getBoolean(KEY_SUBMITTED, false)
        set(v) = sp.edit().putBoolean(KEY_SUBMITTED, v).apply()

    var submittedValue: Int
        get() = sp.getInt(KEY_SUBMITTED_VALUE, 0)
        set(v) = sp.edit().putInt(KEY_SUBMITTED_VALUE, v).apply()

    var lastTestId: Long
        get() = sp.getLong(KEY_LAST_TEST_ID, 0L)
        set(v) = sp.edit().putLong(KEY_LAST_TEST_ID, v).apply()

    var ringing: Boolean
        get() = sp.getBoolean(KEY_RINGING, false)
        set(v) = sp.edit().putBoolean(KEY_RINGING, v).apply()

    fun clearSession() {
        sp.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_NAME)
            .remove(KEY_IS_SUDO)
            .remove(KEY_SUBMITTED)
            .remove(KEY_SUBMITTED_VALUE)
            .apply()
    }
}
