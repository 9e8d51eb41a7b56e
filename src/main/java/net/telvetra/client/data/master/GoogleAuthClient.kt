/*
 * Gets a Google ID token through Credential Manager, exchanges it with a master server for game
 * login details, and clears saved credential state on request. requestIdToken builds a Sign in
 * with Google request, and getCredential runs it on the main thread under a 90-second timeout.
 * parseIdToken turns the returned credential into a Result, and each exception type becomes its
 * own Result. On failure, a header with the package, signing-cert SHA-1, client id and device is
 * added to the message. The companion's exchange is separate: it posts the token over HTTP on the
 * IO dispatcher and parses the reply.
 */
package net.telvetra.client.data.master

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Obtains a fresh Google ID token via Credential Manager (activity context required).
 */
class GoogleAuthClient(
    private val activity: Activity,
    private val serverClientId: String,
) {
    /**
     * Created once per instance and bound to the activity that shows the account picker.
     */
    private val credentialManager = CredentialManager.create(activity)

    /**
     * Cancelled is produced only for GetCredentialCancellationException; every other error,
     * including a timeout, becomes Failed.
     */
    sealed interface Result {
        data class Ok(val idToken: String) : Result
        data class Cancelled(val message: String = "cancelled") : Result
        data class Failed(val message: String) : Result
    }

    suspend fun requestIdToken(onStatus: (suspend (String) -> Unit)? = null): Result {
        // A blank client id fails at once, before any logging, status callback or picker.
        if (serverClientId.isBlank()) {
            return Result.Failed("Google Sign-In is not configured for this build")
        }
        val diag = buildDiagHeader()
        Log.i(TAG, "requestIdToken\n$diag")
        // The status callback, if given, is called once, just before the picker opens.
        onStatus?.invoke("Opening Google account picker…")

        val signInWithGoogle = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(signInWithGoogle)
            .build()
        val result = getCredential(request, step = "siwg-button")
        // Only Failed is rewritten, with the diagnostic header and hints added; Ok and Cancelled
        // are returned unchanged.
        return when (result) {
            is Result.Failed -> {
                val msg = formatFailure(diag, "siwg=FAIL ${result.message}")
                Log.e(TAG, msg)
                Result.Failed(msg)
            }
            is Result.Ok -> result
            is Result.Cancelled -> result
        }
    }

    private fun formatFailure(diag: String, last: String): String =
        buildString {
            appendLine("Google Sign-In failed")
            appendLine(diag)
            appendLine(last)
            append(
                "Hints: apkSha1 must match Android OAuth client; Web client id as serverClientId; " +
                    "Audience Testing → add this Gmail as Test user; if error 16, remove/re-add Google account.",
            )
        }.trim()

    private fun buildDiagHeader(): String {
        // A failure to read the certificate becomes text such as "sha1-error:…", so the check
        // below then reports DIFFERS.
        val sha1 = runCatching { signingCertSha1() }.getOrElse { "sha1-error:${it.message}" }
        val sha1Match = sha1.equals(EXPECTED_RELEASE_SHA1, ignoreCase = true)
        return buildString {
            appendLine("pkg=${activity.packageName}")
            appendLine("apkSha1=$sha1")
            appendLine(
                "sha1Check=${if (sha1Match) "MATCHES release.keystore" else "DIFFERS from release.keystore ($EXPECTED_RELEASE_SHA1)"}",
            )
            appendLine("serverClientId=$serverClientId")
            appendLine("sdk=${Build.VERSION.SDK_INT} ${Build.MANUFACTURER} ${Build.MODEL}")
        }.trim()
    }

    private fun signingCertSha1(): String {
        val pm = activity.packageManager
        val pkg = activity.packageName
        // From API 28, multiple signers give apkContentsSigners, and a single signer gives its
        // rotation history; older releases use the deprecated signatures array.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            val signing = info.signingInfo ?: error("no signingInfo")
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
                ?: error("no signatures")
        }
        // Only the first certificate is hashed.
        val cert = signatures.firstOrNull() ?: error("empty signatures")
        val digest = MessageDigest.getInstance("SHA-1").digest(cert.toByteArray())
        // Each digest byte is written as two uppercase hex digits, so bytes 0x0A and 0xFF give
        // "0A:FF".
        return digest.joinToString(":") { String.format("%02X", it) }
    }

    /**
     * The catch order matters. TimeoutCancellationException is a CancellationException, so it is
     * caught before the rethrow below. The specific GetCredentialException subtypes come before
     * their parent, so each keeps its own message.
     */
    private suspend fun getCredential(request: GetCredentialRequest, step: String): Result =
        withContext(Dispatchers.Main) {
            try {
                // If the picker stays open past CREDENTIAL_TIMEOUT_MS, the call is cancelled and
                // reported as Failed, not left waiting.
                withTimeout(CREDENTIAL_TIMEOUT_MS) {
                    val response = credentialManager.getCredential(
                        request = request,
                        context = activity,
                    )
                    parseIdToken(response.credential)
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "timeout step=$step after ${CREDENTIAL_TIMEOUT_MS}ms")
                Result.Failed(
                    "Timed out waiting for Google account picker (90s). " +
                        "Force-stop the app and retry, or update Google Play services.",
                )
            } catch (e: GetCredentialCancellationException) {
                val detail = exceptionDetail(e)
                Log.w(TAG, "cancellation step=$step $detail", e)
                Result.Cancelled(detail)
            } catch (e: GetCredentialInterruptedException) {
                Log.w(TAG, "interrupted step=$step", e)
                Result.Failed("interrupted: ${exceptionDetail(e)}")
            } catch (e: NoCredentialException) {
                Log.w(TAG, "NoCredentialException step=$step: ${e.message}")
                Result.Failed("NoCredential: ${exceptionDetail(e)}")
            } catch (e: GoogleIdTokenParsingException) {
                Log.w(TAG, "parse id token failed step=$step", e)
                Result.Failed("parse: ${e.message}")
            } catch (e: GetCredentialException) {
                Log.w(TAG, "getCredential failed step=$step type=${e.type} msg=${e.message}")
                Result.Failed(exceptionDetail(e))
            } catch (e: CancellationException) {
                // Other coroutine cancellation is rethrown so it reaches the caller instead of
                // becoming a Failed result.
                throw e
            } catch (t: Throwable) {
                Log.w(TAG, "Google Sign-In error step=$step", t)
                Result.Failed("${t::class.java.simpleName}: ${t.message}")
            }
        }

    /**
     * Builds a message from the error type, error message, exception message and cause message,
     * dropping blank and repeated parts. For example, type "T" with errorMessage and message both
     * "x" gives "T | x".
     */
    private fun exceptionDetail(e: GetCredentialException): String =
        listOfNotNull(
            e.type,
            e.errorMessage?.toString(),
            e.message,
            e.cause?.message,
        ).filter { it.isNotBlank() }.distinct().joinToString(" | ")

    /**
     * A Google ID token credential is parsed directly, and any parse exception goes up to
     * getCredential's handler. Any other type is still tried, and a parse failure there becomes
     * Failed with that type named.
     */
    private fun parseIdToken(credential: Credential): Result {
        if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken.trim()
            return if (idToken.isEmpty()) Result.Failed("empty id_token") else Result.Ok(idToken)
        }
        return try {
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken.trim()
            if (idToken.isEmpty()) Result.Failed("empty id_token") else Result.Ok(idToken)
        } catch (e: GoogleIdTokenParsingException) {
            Log.w(TAG, "unexpected credential type=${credential.type}", e)
            Result.Failed("unexpected credential type=${credential.type}")
        }
    }

    /**
     * Errors are logged and swallowed, so callers never see an exception from this call.
     */
    suspend fun clearCredentialState() {
        runCatching {
            withContext(Dispatchers.Main) {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            }
        }.onFailure { Log.w(TAG, "clearCredentialState failed: ${it.message}") }
    }

    /** Game credentials the master issued for a Google ID token. */
    data class Issued(val host: String, val port: String, val username: String, val password: String)

    companion object {
        private const val TAG = "GoogleAuthClient"

        /**
         * Exchanges [idToken] at the master's [authUrl] (`POST {"id_token": …}`) for game credentials
         * (`{"host", "port", "username", "password"}`); a refusal (`{"error": …}`) fails with its text.
         */
        suspend fun exchange(authUrl: String, idToken: String): kotlin.Result<Issued> = withContext(Dispatchers.IO) {
            // runCatching turns any thrown error, including a network failure or a missing reply
            // field, into a failed kotlin.Result.
            runCatching {
                val conn = java.net.URL(authUrl).openConnection() as java.net.HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = net.telvetra.client.Config.CONNECT_TIMEOUT_MS
                    conn.readTimeout = net.telvetra.client.Config.READ_TIMEOUT_MS
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(org.json.JSONObject().put("id_token", idToken).toString().toByteArray()) }
                    val code = conn.responseCode
                    // At status 400 or above the body comes from the error stream, and a missing
                    // stream gives an empty string.
                    val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                        ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                    // A body that is not a JSON object, such as an empty string, becomes null and
                    // is then treated as a refusal.
                    val json = runCatching { org.json.JSONObject(body) }.getOrNull()
                    if (code != 200 || json == null || json.has("error")) {
                        // The server's "error" text is used when it is present and not empty.
                        // Otherwise the message states the status: a 502 with no JSON gives
                        // "Google sign-in refused (HTTP 502)".
                        error(json?.optString("error")?.ifEmpty { null } ?: "Google sign-in refused (HTTP $code)")
                    }
                    // A status-200 reply that lacks any of the four fields throws in getString and
                    // so fails the exchange.
                    Issued(json.getString("host"), json.getString("port"), json.getString("username"),
                        json.getString("password"))
                } finally {
                    // The connection is closed whether the exchange succeeds or fails.
                    conn.disconnect()
                }
            }
        }
        /**
         * 90 seconds, matching the figure in the timeout message.
         */
        private const val CREDENTIAL_TIMEOUT_MS = 90_000L
        const val EXPECTED_RELEASE_SHA1 =
            "5F:89:8A:8B:D3:E8:DB:14:EB:BB:23:A0:0E:85:16:B1:50:14:2D:20"

        /**
         * Only clearCredentialState runs on this temporary instance, and it never reads
         * serverClientId, so the placeholder id has no effect.
         */
        suspend fun clearCredentialState(activity: Activity) {
            GoogleAuthClient(activity, "unused").clearCredentialState()
        }
    }
}
