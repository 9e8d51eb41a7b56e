/*
 * Closed set of login outcomes, so a when over it covers every case without else; only Error has
 * an optional cause.
 */
package net.telvetra.client.model

sealed class LoginResult {
    data class Success(val session: SessionInfo) : LoginResult()
    data class Refused(val code: Long, val message: String) : LoginResult()
    /**
     * Gepard からの情報メッセージ。
     */
    data class GepardInfo(val infoType: Int, val message: String) : LoginResult()
    data class Error(val message: String, val cause: Throwable? = null) : LoginResult()
}
