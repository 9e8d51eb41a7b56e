/*
 * Keeps the server host and port and, while remember is on, the username, password and
 * four-character PIN in an encrypted preferences file. If the encrypted file cannot be created, it
 * falls back to a plain private preferences file. save always writes host and port but keeps
 * credentials only under the remember flag, and load returns them only under that flag too. A
 * one-shot account-picker flag links the sign-in paths: logoutGoogleSession sets it, while
 * consumeForceGoogleAccountPicker and saveGoogleIssued clear it.
 */
package net.telvetra.client.data

import android.content.Context
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class CredentialStore(context: Context) {
    /**
     * Snapshot returned by load; host and port are null when never saved, while the three
     * credential fields are empty strings whenever remember is off.
     */
    data class Saved(
        val host: String?,
        val port: String?,
        val username: String,
        val password: String,
        val pincode: String,
        val remember: Boolean,
    )

    /**
     * Any exception while building the master key or the encrypted file selects the plain file
     * instead; the two files have different names, so values written to one are not seen through
     * the other.
     */
    private val prefs = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            ENCRYPTED_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse {
        context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE)
    }

    fun load(): Saved {
        val remember = prefs.getBoolean(KEY_REMEMBER, false)
        return Saved(
            host = prefs.getString(KEY_HOST, null),
            port = prefs.getString(KEY_PORT, null),
            username = if (remember) prefs.getString(KEY_USER, "").orEmpty() else "",
            password = if (remember) prefs.getString(KEY_PASS, "").orEmpty() else "",
            pincode = if (remember) prefs.getString(KEY_PIN, "").orEmpty() else "",
            remember = remember,
        )
    }

    /**
     * Written with apply, so the call returns before the values reach disk.
     */
    fun save(host: String, port: String, username: String, password: String, pincode: String = "", remember: Boolean) {
        prefs.edit(commit = false) {
            putString(KEY_HOST, host)
            putString(KEY_PORT, port)
            putBoolean(KEY_REMEMBER, remember)
            if (remember) {
                putString(KEY_USER, username)
                putString(KEY_PASS, password)
                // Only a PIN of exactly four characters is kept; for example "123" or the empty
                // default removes any stored PIN.
                if (pincode.length == 4) putString(KEY_PIN, pincode) else remove(KEY_PIN)
            } else {
                remove(KEY_USER)
                remove(KEY_PASS)
                remove(KEY_PIN)
            }
        }
    }

    /** Clears the stored username, password and PIN and turns off remember. */
    fun clearCredentials() {
        // Committed synchronously so the removal is on disk before the caller continues.
        prefs.edit(commit = true) {
            remove(KEY_USER)
            remove(KEY_PASS)
            remove(KEY_PIN)
            putBoolean(KEY_REMEMBER, false)
        }
    }

    fun hasRememberedLogin(): Boolean {
        // The PIN is not checked here; a non-blank username and password with remember on are
        // enough.
        val saved = load()
        return saved.remember &&
            saved.username.isNotBlank() &&
            saved.password.isNotBlank()
    }

    /**
     * Save credentials issued after Google sign-in, keeping the stored PIN, and clear the
     * forced account picker flag.
     */
    fun saveGoogleIssued(host: String, port: String, username: String, password: String) {
        // Passing the current PIN back keeps it, because save would otherwise remove it when given
        // the empty default.
        val pin = load().pincode
        save(host, port, username, password, pincode = pin, remember = true)
        // A separate synchronous edit on the same preferences object, run after save's
        // asynchronous one.
        prefs.edit(commit = true) {
            putBoolean(KEY_FORCE_GOOGLE_PICKER, false)
        }
    }

    /** Clear in-app session so the next Google Login uses the account picker. Keeps server/port. */
    fun logoutGoogleSession() {
        prefs.edit(commit = true) {
            remove(KEY_USER)
            remove(KEY_PASS)
            remove(KEY_PIN)
            putBoolean(KEY_REMEMBER, false)
            putBoolean(KEY_FORCE_GOOGLE_PICKER, true)
        }
    }

    fun consumeForceGoogleAccountPicker(): Boolean {
        // Returns true at most once per logout, since the flag is cleared before reporting it.
        if (!prefs.getBoolean(KEY_FORCE_GOOGLE_PICKER, false)) return false
        prefs.edit(commit = true) { putBoolean(KEY_FORCE_GOOGLE_PICKER, false) }
        return true
    }

    companion object {
        private const val ENCRYPTED_PREFS = "telvetra_credentials_enc"
        private const val FALLBACK_PREFS = "telvetra_credentials"
        private const val KEY_FORCE_GOOGLE_PICKER = "force_google_picker"
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_USER = "username"
        private const val KEY_PASS = "password"
        private const val KEY_PIN = "pincode"
        private const val KEY_REMEMBER = "remember"
    }
}
