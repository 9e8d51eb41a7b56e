/*
 * Pincode seed and state from the server; both getters compare state with PincodeLoginState codes.
 */
package net.telvetra.client.model

/** サーバーから受け取った pincode のチャレンジ。 */
data class PincodeChallenge(
    val seed: Long,
    val state: Int,
) {
    /**
     * OK, RESTRICT and any unknown code give false.
     */
    val needsInput: Boolean
        get() = state == PincodeLoginState.ASK
            || state == PincodeLoginState.NOTSET
            || state == PincodeLoginState.EXPIRED
            || state == PincodeLoginState.WRONG

    val isCreate: Boolean
        get() = state == PincodeLoginState.NOTSET || state == PincodeLoginState.EXPIRED
}
