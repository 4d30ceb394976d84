/*
 * Process-wide holder of the signed-in session, backed by a private SharedPreferences file reached
 * through the application context. Each property reads its key on every access, defaulting to an
 * empty string or 0, and each setter writes with apply. save stores all fields and the parsed
 * expiry in one edit, isSignedIn needs a non-blank token and no expiry, and clear or clearToken
 * end the session. Instances are obtained through get, which creates one lazily under a lock.
 */
package com.solveria.edu

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The signed-in session, kept in app preferences between runs.
 */
class Session private constructor(context: Context) {

    /**
     * Built from the application context, so the shared instance keeps no Activity reference.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("solveria_session", Context.MODE_PRIVATE)

    /**
     * With a stored expiry E in milliseconds, this turns false once the clock reaches E minus
     * 60000, a minute early; with no stored expiry, a non-blank token is enough.
     */
    val isSignedIn: Boolean get() = token.isNotBlank() && !isExpired

    var school: String
        get() = prefs.getString(KEY_SCHOOL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SCHOOL, v).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    var userName: String
        get() = prefs.getString(KEY_USER, "") ?: ""
        set(v) = prefs.edit().putString(KEY_USER, v).apply()

    var role: String
        get() = prefs.getString(KEY_ROLE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ROLE, v).apply()

    var schoolName: String
        get() = prefs.getString(KEY_SCHOOL_NAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SCHOOL_NAME, v).apply()

    /**
     * A value of 0 means no expiry is known, which isExpired treats as never expiring.
     */
    private var expiresAt: Long
        get() = prefs.getLong(KEY_EXPIRES, 0L)
        set(v) = prefs.edit().putLong(KEY_EXPIRES, v).apply()

    /** True from one minute before the stored expiry; never when no expiry is stored. */
    val isExpired: Boolean
        get() = expiresAt > 0 && System.currentTimeMillis() >= expiresAt - 60_000

    fun save(
        schoolCode: String, tokenValue: String, schoolNameValue: String,
        userNameValue: String, roleValue: String, expiresAtIso: String,
    ) {
        // An expiry that fails to parse is stored as 0, so that session never counts as expired.
        val expiry = parseIsoMillis(expiresAtIso)
        // One editor for all keys, so they are applied together rather than one by one.
        prefs.edit()
            .putString(KEY_SCHOOL, schoolCode)
            .putString(KEY_TOKEN, tokenValue)
            .putString(KEY_SCHOOL_NAME, schoolNameValue)
            .putString(KEY_USER, userNameValue)
            .putString(KEY_ROLE, roleValue)
            .putLong(KEY_EXPIRES, expiry)
            .apply()
    }

    /** Removes the token and its expiry, keeping the rest. */
    fun clearToken() {
        // After this isSignedIn is false, while school, names and role stay for the next sign-in.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_EXPIRES).apply()
    }

    fun clear() = prefs.edit().clear().apply()

    /** Manufacturer and model of this device. */
    val deviceLabel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Accepts only the exact pattern with a literal Z and no fractional seconds; anything else, or
     * a parse error, yields 0. A new formatter per call means no SimpleDateFormat is shared
     * between threads.
     */
    private fun parseIsoMillis(iso: String): Long = try {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // The literal Z is not read as a zone, so UTC is set explicitly.
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.parse(iso)?.time ?: 0L
    } catch (_: Exception) { 0L }

    companion object {
        private const val KEY_SCHOOL = "school"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_ROLE = "role"
        private const val KEY_SCHOOL_NAME = "school_name"
        private const val KEY_EXPIRES = "expires_at"

        /**
         * Volatile makes the instance written under the lock visible to threads that read it
         * without locking.
         */
        @Volatile private var instance: Session? = null

        /**
         * Double-checked locking: the first call creates the instance, and later calls return it
         * and ignore their context.
         */
        fun get(context: Context): Session =
            instance ?: synchronized(this) {
                instance ?: Session(context).also { instance = it }
            }
    }
}
