package com.zalnodex.crud_contactos

import android.content.Context

/**
 * Keeps the session (token and email) and the server address in SharedPreferences, so both
 * survive a restart. A session exists while a token is saved.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "sesion_contactos"
        private const val KEY_TOKEN = "token"
        private const val KEY_EMAIL = "email"
        private const val KEY_BASE_URL = "base_url"
        // Returned by getBaseUrl while no address is saved.
        private const val DEFAULT_BASE_URL = "https://api.example/"
    }

    fun saveAuth(token: String, email: String) {
        // apply writes in the background, but later reads through these prefs already see the new
        // values.
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_EMAIL, email).apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getUserEmail(): String? = prefs.getString(KEY_EMAIL, null)

    /**
     * An empty token counts as no session, as a missing one does.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    /**
     * The server address is not part of the session, so it stays after logout.
     */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_EMAIL).apply()
    }

    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL

    fun saveBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url).apply()
    }
}
